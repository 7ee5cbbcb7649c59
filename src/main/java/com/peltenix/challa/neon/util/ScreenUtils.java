/*
 * Reads the screen width in pixels from the system display metrics, with no Context needed.
 */
package com.peltenix.challa.neon.util;

import android.content.res.Resources;

/**
 * Screen size without a Context, for static initialisers.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
