/*
 * A listener that overrides onSuccess or onFailure without calling the default loses the forward
 * to onTrimFinished or onTrimCancelled; onFinished does nothing unless overridden.
 */
package com.peltenix.challa.neon.videotrim;

/**
 * Events of the trim screen. VideoTrimmerView calls the first three; VideoTrimUtil.trimVideo calls
 * the last three, which by default pass the result on to the first ones.
 */
public interface TrimListener {

    void onTrimStarted();

    void onTrimFinished(String path);

    void onTrimCancelled();

    /** The cut file was written to path. */
    default void onSuccess(String path) {
        onTrimFinished(path);
    }

    /** The cut failed; no clip came out, so it ends as a cancel does. */
    default void onFailure() {
        onTrimCancelled();
    }

    /** Follows onSuccess or onFailure of the same cut. */
    default void onFinished() {
    }
}
