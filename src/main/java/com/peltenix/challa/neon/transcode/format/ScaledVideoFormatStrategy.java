/*
 * Video-only strategy that leaves output sizing entirely to MediaFormatFactory and never requests
 * an audio output format.
 */
package com.peltenix.challa.neon.transcode.format;

import android.media.MediaFormat;

class ScaledVideoFormatStrategy implements FormatStrategy {

    @Override
    public MediaFormat createVideoFormat(MediaFormat inputFormat) {
        final int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Output width and height are decided by the factory from the input size; this method
        // reads them back but does not change them.
        final MediaFormat outputFormat = MediaFormatFactory.createVideoFormat(width, height);
        final int outWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int outHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        String.format("inputFormat: %dx%d => outputFormat: %dx%d", width, height, outWidth, outHeight);
        return outputFormat;
    }

    @Override
    public MediaFormat createAudioFormat(MediaFormat inputFormat) {
        // A null return means this strategy produces no audio format.
        return null;
    }
}
