/*
 * Scans a MediaExtractor's tracks and records the index and format of the first video track and
 * the first audio track, stopping once both are found. A missing video track raises
 * IllegalArgumentException; a missing audio track leaves its index at -1 and its format null.
 */
package com.peltenix.challa.neon.transcode.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public class TrackSelector {
    public static class SelectedTracks {
        public int videoTrackIndex;
        public int audioTrackIndex;
        public MediaFormat videoFormat;
        public MediaFormat audioFormat;

        /**
         * Only selectTracks creates instances.
         */
        private SelectedTracks() {
        }
    }

    public static SelectedTracks selectTracks(MediaExtractor extractor) {
        SelectedTracks tracks = new SelectedTracks();
        // -1 marks a track kind as not yet found; the checks below rely on it.
        tracks.videoTrackIndex = -1;
        tracks.audioTrackIndex = -1;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Matching is by MIME prefix; once a slot is filled, later tracks of that kind are
            // ignored.
            if (tracks.videoTrackIndex < 0 && mime.startsWith("video/")) {
                tracks.videoTrackIndex = i;
                tracks.videoFormat = format;
            } else if (tracks.audioTrackIndex < 0 && mime.startsWith("audio/")) {
                tracks.audioTrackIndex = i;
                tracks.audioFormat = format;
            }
            if (tracks.videoTrackIndex >= 0 && tracks.audioTrackIndex >= 0) {
                break;
            }
        }
        // Only video is required: a file with video and no audio returns normally.
        if (tracks.videoTrackIndex < 0) {
            throw new IllegalArgumentException("extractor does not contain video and audio tracks.");
        }
        return tracks;
    }
}
