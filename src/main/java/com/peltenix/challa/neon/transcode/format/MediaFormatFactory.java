/*
 * Computes a reduced video size for the encoder and hands it to AvcFormatStrategy to fill in the
 * remaining encoder keys.
 */
package com.peltenix.challa.neon.transcode.format;

import android.media.MediaFormat;

/**
 * Builds AVC encoder formats for a size fitted into a bound, with AvcFormatStrategy's keys.
 */
public class MediaFormatFactory {

    /**
     * Fits the size into 1280x720 (720x1280 for portrait) and never returns null. Smaller inputs
     * keep their size, rounded down to multiples of 16.
     */
    public static MediaFormat createVideoFormat(int width, int height) {
        // 1920x1080 gives scale 2/3 and exactly 1280x720; 1080x1920 gives 720x1280.
        return createVideoFormat(width, height, 1280, 720);
    }

    /**
     * The longer side is fitted to maxLonger and the shorter one to maxShorter, with one scale
     * for both, so the aspect ratio is kept up to the rounding.
     */
    static MediaFormat createVideoFormat(int width, int height, int maxLonger, int maxShorter) {
        // Working with the longer and shorter sides lets one bound serve both landscape and
        // portrait inputs.
        int longer = Math.max(width, height);
        int shorter = Math.min(width, height);
        // Capped at 1 so a small video is never enlarged: 100x50 keeps scale 1 and comes out as
        // 96x48.
        float scale = Math.min(1f, Math.min((float) maxLonger / longer, (float) maxShorter / shorter));
        // Encoders work in 16x16 macroblocks; 16 is the smallest side given out.
        int outLonger = Math.max(16, (int) (longer * scale) / 16 * 16);
        int outShorter = Math.max(16, (int) (shorter * scale) / 16 * 16);

        // The input's orientation decides which output side becomes the width.
        MediaFormat size = width >= height
                ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outLonger, outShorter)
                : MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outShorter, outLonger);
        // At scale 1, AvcFormatStrategy keeps the size and adds the bitrate, frame rate, key frame
        // interval and Surface input.
        return new AvcFormatStrategy().createVideoFormat(size);
    }
}
