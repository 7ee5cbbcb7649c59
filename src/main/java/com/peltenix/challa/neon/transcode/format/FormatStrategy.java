package com.peltenix.challa.neon.transcode.format;

import android.media.MediaFormat;

/**
 * A strategy that creates the output video and audio formats.
 *
 */
public interface FormatStrategy {

    /**
     * Create video format.
     *
     * @param inputFormat format of input video.
     * @return format of output video
     */
    MediaFormat createVideoFormat(MediaFormat inputFormat);

    /**
     * Create audio format.
     *
     * @param inputFormat format of input audio.
     * @return format of output audio, or null
     */
    MediaFormat createAudioFormat(MediaFormat inputFormat);
}
