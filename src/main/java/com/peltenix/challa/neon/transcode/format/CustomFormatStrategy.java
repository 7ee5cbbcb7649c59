/*
 * Asks MediaFormatFactory for an AVC output fitted within 720x480: a 1920x1080 input gives scale
 * 0.375 and 720x405, rounded down to 720x400. The null audio format means the audio is copied.
 */
package com.peltenix.challa.neon.transcode.format;

import android.media.MediaFormat;

/**
 * A standard-definition size (within 720x480) for encoders that cannot take the input's size.
 * Audio is copied.
 */
class CustomFormatStrategy implements FormatStrategy {

    @Override
    public MediaFormat createVideoFormat(MediaFormat inputFormat) {
        final int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        return MediaFormatFactory.createVideoFormat(width, height, 720, 480);
    }

    @Override
    public MediaFormat createAudioFormat(MediaFormat inputFormat) {
        return null;
    }
}
