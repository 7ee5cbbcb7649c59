/*
 * Gives the files directory path through AppContext, so AppContext.init must have run first.
 */
package com.peltenix.challa.neon.util;

/**
 * Working locations for intermediate video files.
 */
public class FileUtil {

    /**
     * The directory the trimmer writes temp.mp4 into: the app's files directory.
     */
    public static String getWorkDirectory() {
        return AppContext.getContext().getFilesDir().getAbsolutePath();
    }
}
