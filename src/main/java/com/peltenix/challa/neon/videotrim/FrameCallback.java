/*
 * Callback whose onFrame gets a frame and its paired value, types chosen per use.
 */
package com.peltenix.challa.neon.videotrim;

/**
 * Receives frames produced off the main thread, each with a value that goes with it.
 */
public interface FrameCallback<T, U> {

    void onFrame(T frame, U value);
}
