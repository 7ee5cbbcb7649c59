/*
 * Builds a time-stamped PNG path inside a "cropped" folder of the app's files directory, creating
 * the folder first.
 */
package com.peltenix.challa.neon.util;

import android.content.Context;

import java.io.File;

/**
 * Names the PNG file a cropped or resized picture is saved to before it becomes a video.
 */
public class CroppedImageFile {

    /**
     * A new, not yet existing PNG file under the app's files directory, or null when the folder
     * cannot be made.
     */
    public static File getFile(Context context) {
        File dir = new File(context.getFilesDir(), "cropped");
        // An existing folder skips mkdirs; a failed mkdirs is logged and gives null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.log("cannot create " + dir.getAbsolutePath());
            return null;
        }
        return new File(dir, "cropped_" + System.currentTimeMillis() + ".png");
    }
}
