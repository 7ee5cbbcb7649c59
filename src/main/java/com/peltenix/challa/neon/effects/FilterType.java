/*
 * Lists filter choices as bare constants in blank-line groups, with IMAGE_ADJUST declared last
 * after the named filters.
 */
package com.peltenix.challa.neon.effects;

/**
 * The constants carry no fields, so any use of ordinal() or values() indices depends on this
 * declaration order, and inserting a constant mid-list shifts every later ordinal.
 */
public enum FilterType {
    FILTER_NONE,
    FILTER_H_YP,
    FILTER_H_GB,
    FILTER_W_YP,
    FILTER_W_YR,
    FILTER_W_BV,
    FILTER_W_BM,
    FILTER_H_R,
    FILTER_H_BM,
    FILTER_H_PP,
    FILTER_H_PG,
    FILTER_W_P,

    FILTER_P_OR,
    FILTER_P_BR,
    FILTER_P_BL,
    FILTER_P_GB,
    FILTER_P_NV,
    FILTER_P_PP,
    FILTER_P_WG1,
    FILTER_P_WG2,
    FILTER_P_CG1,
    FILTER_P_CG2,
    FILTER_P_BK,

    FILTER_P1,
    FILTER_P2,
    FILTER_P3,
    FILTER_GB,
    FILTER_OR,
    FILTER_DBK,
    FILTER_DPP,
    FILTER_DID,

    FILTER_V_PK,
    FILTER_V_GB,
    FILTER_V_OR,
    FILTER_V_BK,
    FILTER_V_PP,
    FILTER_V_ID,

    FILTER_HAVANA,
            FILTER_TOKYOMOON,
            FILTER_TWIGHLIGHT,
            FILTER_LUNA,
            FILTER_DAYBREAK,
            FILTER_OLDBLUE,
            FILTER_SAHARA,
            FILTER_PINKPOOL,
            FILTER_PURPLISH,
            FILTER_ONEIRISM,

    IMAGE_ADJUST
}
