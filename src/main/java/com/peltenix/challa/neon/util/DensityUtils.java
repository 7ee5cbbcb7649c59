/*
 * Converts dp to pixels with the system display density, so it works before any Context exists.
 */
package com.peltenix.challa.neon.util;

import android.content.res.Resources;

/**
 * dp to pixel conversion without a Context, for static initialisers.
 */
public class DensityUtils {

    /**
     * Rounds to the nearest pixel: 35 dp at density 3 gives 105.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
