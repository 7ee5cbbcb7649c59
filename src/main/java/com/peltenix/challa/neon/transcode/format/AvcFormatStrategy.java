/*
 * Builds H.264 output formats from an input track's format. Video size is the input size times a
 * scale factor, with orientation kept; the bitrate is fixed for four standard sizes and otherwise
 * estimated from pixel count. AAC-LC audio at the input sample rate is produced only when both an
 * audio bitrate and a channel count were given.
 */
package com.peltenix.challa.neon.transcode.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

class AvcFormatStrategy implements FormatStrategy {
    private final int scale;
    private final int videoBitrate;
    private final int audioBitrate;
    private final int audioChannelCount;

    /**
     * Uses scale 1 and sets both audio values to -1, so createAudioFormat returns null.
     */
    public AvcFormatStrategy() {
        this(1, 1024 * 1024 * 4, -1, -1);
    }

    public AvcFormatStrategy(int scale, int videoBitrate, int audioBitrate, int audioChannelCount) {
        this.scale = scale;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.audioChannelCount = audioChannelCount;
    }

    @Override
    public MediaFormat createVideoFormat(MediaFormat inputFormat) {
        final int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // Both sides are scaled before the checks below, so those checks compare output sizes. For
        // example, 1080x1920 at scale 1 gives longer 1920 and shorter 1080.
        int longer = scale * (width >= height ? width : height);
        int shorter = scale * (width < height ? width : height);

        int outWidth;
        int outHeight;

        if (width >= height) {
            outWidth = longer;
            outHeight = shorter;
        } else {
            outWidth = shorter;
            outHeight = longer;
        }

        int targetVideoBitrate;

        // The match uses the longer and shorter sides, so portrait and landscape share a bitrate:
        // 720x1280 and 1280x720 both get 4194304.
        if (longer == 320 && shorter == 240) {
            targetVideoBitrate = 384 * 1024;
        } else if (longer == 720 && shorter == 480) {
            targetVideoBitrate = 2 * 1024 * 1024;
        } else if (longer == 1280 && shorter == 720) {
            targetVideoBitrate = 4 * 1024 * 1024;
        } else if (longer == 1920 && shorter == 1080) {
            targetVideoBitrate = 10 * 1024 * 1024;
        } else {
            double ratio = 1.7;
            // For example, 960x540 at scale 1 gives 960 * 540 * 3 * 1.7 = 2643840.
            targetVideoBitrate = (int) (longer * shorter * 3 * ratio);
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, targetVideoBitrate);
        // The frame rate is fixed at 30, a key frame is requested every second, and the surface
        // color format means frames arrive through an input Surface.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    @Override
    public MediaFormat createAudioFormat(MediaFormat inputFormat) {
        // A -1 in either value disables audio output, which the interface allows by returning
        // null.
        if (audioBitrate == -1 || audioChannelCount == -1) {
            return null;
        }
        int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, audioChannelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        return format;
    }
}
