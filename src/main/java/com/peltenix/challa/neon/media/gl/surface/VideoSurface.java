/*
 * Declares an overlay that draws itself onto a Canvas for each video frame at a microsecond
 * timestamp, and reports the pixel size, padding offset and rotation used to place it.
 */
package com.peltenix.challa.neon.media.gl.surface;

import android.graphics.Canvas;

/**
 * Something that draws an overlay for each frame of a video being rendered: the size it draws at,
 * where that sits over the video, and the video's rotation.
 */
public interface VideoSurface {

    /**
     * Draws the overlay as it is at tUs (microseconds from the start). Called off the UI thread.
     */
    void renderFrame(Canvas canvas, long tUs);

    /**
     * The video's rotation in degrees.
     */
    int getVideoRotation();

    int getViewWidth();

    int getViewHeight();

    int getViewPaddingLeft();

    int getViewPaddingTop();
}
