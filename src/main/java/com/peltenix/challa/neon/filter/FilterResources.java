package com.peltenix.challa.neon.filter;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.effects.FilterType;

import java.util.EnumMap;

/**
 * The thumbnail drawable and the label colour of each filter, as resource ids.
 */
public class FilterResources {

    private static final EnumMap<FilterType, int[]> RESOURCES = new EnumMap<>(FilterType.class);

    static {
        put(FilterType.FILTER_NONE, R.drawable.filter_none, R.color.filter_none);
        put(FilterType.FILTER_H_YP, R.drawable.filter_h_yp, R.color.filter_h_yp);
        put(FilterType.FILTER_H_GB, R.drawable.filter_h_gb, R.color.filter_h_gb);
        put(FilterType.FILTER_W_YP, R.drawable.filter_w_yp, R.color.filter_w_yp);
        put(FilterType.FILTER_W_YR, R.drawable.filter_w_yr, R.color.filter_w_yr);
        put(FilterType.FILTER_W_BV, R.drawable.filter_w_bv, R.color.filter_w_bv);
        put(FilterType.FILTER_W_BM, R.drawable.filter_w_bm, R.color.filter_w_bm);
        put(FilterType.FILTER_H_R, R.drawable.filter_h_r, R.color.filter_h_r);
        put(FilterType.FILTER_H_BM, R.drawable.filter_h_bm, R.color.filter_h_bm);
        put(FilterType.FILTER_H_PP, R.drawable.filter_h_pp, R.color.filter_h_pp);
        put(FilterType.FILTER_H_PG, R.drawable.filter_h_pg, R.color.filter_h_pg);
        put(FilterType.FILTER_W_P, R.drawable.filter_w_p, R.color.filter_w_p);
        put(FilterType.FILTER_P_OR, R.drawable.filter_p_or, R.color.filter_p_or);
        put(FilterType.FILTER_P_BR, R.drawable.filter_p_br, R.color.filter_p_br);
        put(FilterType.FILTER_P_BL, R.drawable.filter_p_bl, R.color.filter_p_bl);
        put(FilterType.FILTER_P_GB, R.drawable.filter_p_gb, R.color.filter_p_gb);
        put(FilterType.FILTER_P_NV, R.drawable.filter_p_nv, R.color.filter_p_nv);
        put(FilterType.FILTER_P_PP, R.drawable.filter_p_pp, R.color.filter_p_pp);
        put(FilterType.FILTER_P_WG1, R.drawable.filter_p_wg1, R.color.filter_p_wg1);
        put(FilterType.FILTER_P_WG2, R.drawable.filter_p_wg2, R.color.filter_p_wg2);
        put(FilterType.FILTER_P_CG1, R.drawable.filter_p_cg1, R.color.filter_p_cg1);
        put(FilterType.FILTER_P_CG2, R.drawable.filter_p_cg2, R.color.filter_p_cg2);
        put(FilterType.FILTER_P_BK, R.drawable.filter_p_bk, R.color.filter_p_bk);
        put(FilterType.FILTER_P1, R.drawable.filter_p1, R.color.filter_p1);
        put(FilterType.FILTER_P2, R.drawable.filter_p2, R.color.filter_p2);
        put(FilterType.FILTER_P3, R.drawable.filter_p3, R.color.filter_p3);
        put(FilterType.FILTER_GB, R.drawable.filter_gb, R.color.filter_gb);
        put(FilterType.FILTER_OR, R.drawable.filter_or, R.color.filter_or);
        put(FilterType.FILTER_DBK, R.drawable.filter_dbk, R.color.filter_dbk);
        put(FilterType.FILTER_DPP, R.drawable.filter_dpp, R.color.filter_dpp);
        put(FilterType.FILTER_DID, R.drawable.filter_did, R.color.filter_did);
        put(FilterType.FILTER_V_PK, R.drawable.filter_v_pk, R.color.filter_v_pk);
        put(FilterType.FILTER_V_GB, R.drawable.filter_v_gb, R.color.filter_v_gb);
        put(FilterType.FILTER_V_OR, R.drawable.filter_v_or, R.color.filter_v_or);
        put(FilterType.FILTER_V_BK, R.drawable.filter_v_bk, R.color.filter_v_bk);
        put(FilterType.FILTER_V_PP, R.drawable.filter_v_pp, R.color.filter_v_pp);
        put(FilterType.FILTER_V_ID, R.drawable.filter_v_id, R.color.filter_v_id);
        put(FilterType.FILTER_HAVANA, R.drawable.filter_havana, R.color.filter_havana);
        put(FilterType.FILTER_TOKYOMOON, R.drawable.filter_tokyomoon, R.color.filter_tokyomoon);
        put(FilterType.FILTER_TWIGHLIGHT, R.drawable.filter_twighlight, R.color.filter_twighlight);
        put(FilterType.FILTER_LUNA, R.drawable.filter_luna, R.color.filter_luna);
        put(FilterType.FILTER_DAYBREAK, R.drawable.filter_daybreak, R.color.filter_daybreak);
        put(FilterType.FILTER_OLDBLUE, R.drawable.filter_oldblue, R.color.filter_oldblue);
        put(FilterType.FILTER_SAHARA, R.drawable.filter_sahara, R.color.filter_sahara);
        put(FilterType.FILTER_PINKPOOL, R.drawable.filter_pinkpool, R.color.filter_pinkpool);
        put(FilterType.FILTER_PURPLISH, R.drawable.filter_purplish, R.color.filter_purplish);
        put(FilterType.FILTER_ONEIRISM, R.drawable.filter_oneirism, R.color.filter_oneirism);
        put(FilterType.IMAGE_ADJUST, R.drawable.filter_image_adjust, R.color.filter_image_adjust);
    }

    private static void put(FilterType type, int drawable, int color) {
        RESOURCES.put(type, new int[]{drawable, color});
    }

    public static int getFilterDrawable(FilterType type) {
        return RESOURCES.get(type)[0];
    }

    public static int getFilterColor(FilterType type) {
        return RESOURCES.get(type)[1];
    }
}
