/*
 * Produces the same encoder format as AvcFormatStrategy for the input video, then asks for the AVC
 * Baseline profile. createAudioFormat returns null, which Transcoder takes as copying the audio
 * unchanged.
 */
package com.peltenix.challa.neon.transcode.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * The input size, as AvcFormatStrategy gives it, with the AVC Baseline profile asked of the
 * encoder. Audio is copied.
 */
class BasicFormatStrategy implements FormatStrategy {

    @Override
    public MediaFormat createVideoFormat(MediaFormat inputFormat) {
        MediaFormat format = new AvcFormatStrategy().createVideoFormat(inputFormat);
        // An encoder that rejects the profile fails to configure, and the caller tries the next
        // strategy.
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        return format;
    }

    @Override
    public MediaFormat createAudioFormat(MediaFormat inputFormat) {
        return null;
    }
}
