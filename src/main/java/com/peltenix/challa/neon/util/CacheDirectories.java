/*
 * Returns the app's cache directory through AppContext, so AppContext.init must have run first.
 */
package com.peltenix.challa.neon.util;

import java.io.File;

/**
 * Cache locations of the app.
 */
public class CacheDirectories {

    /**
     * The app's internal cache directory.
     */
    public static File getCacheDirectory() {
        return AppContext.getContext().getCacheDir();
    }
}
