/*
 * Re-encodes a file's video track to AVC in an mp4 and copies its audio samples unchanged.
 * transcode opens the extractor and muxer and turns codec failures into false. writeTracks builds
 * the encoder, its input Surface and a decoder that renders into that Surface. reencodeVideo pumps
 * samples through both codecs and starts the muxer once the encoder's format is known, and
 * copySamples then appends the audio. The muxer can only start after every track is added, which
 * is why audio is added from inside the video loop.
 */
package com.peltenix.challa.neon.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.peltenix.challa.neon.transcode.format.FormatException;
import com.peltenix.challa.neon.transcode.format.FormatStrategy;
import com.peltenix.challa.neon.transcode.media.AvcSpsExtractor;
import com.peltenix.challa.neon.transcode.media.NalHeaders;
import com.peltenix.challa.neon.transcode.media.TrackSelector;
import com.peltenix.challa.neon.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes the video track of a file into an mp4, synchronously on the calling thread. The
 * decoder draws into the encoder's input Surface. The audio track is copied as it is.
 */
public class Transcoder {

    /**
     * Each dequeue waits at most 10 ms, so one pass of the loop in reencodeVideo blocks for at
     * most about 30 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /** With no codec moving for this long, the encoder is taken as stuck. */
    private static final long STALL_NS = 3000L * 1000 * 1000;
    private static final int PROFILE_IDC_BASELINE = 66;

    private static Transcoder instance;

    public static synchronized Transcoder getInstance() {
        if (instance == null) {
            instance = new Transcoder();
        }
        return instance;
    }

    /**
     * Returns true when dst holds the re-encoded video, and false when the strategy's format does
     * not work on this device. An unreadable src or an unwritable dst throws IOException.
     */
    public boolean transcode(String src, String dst, FormatStrategy strategy) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(src);
            // Created outside the catch below, so an unwritable dst leaves as IOException instead
            // of a false result.
            MediaMuxer muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                try {
                    writeTracks(extractor, muxer, strategy);
                    // stop throws when the muxer was never started; that also ends in the catch as
                    // false.
                    muxer.stop();
                } finally {
                    muxer.release();
                }
                return true;
            } catch (IOException | RuntimeException e) {
                // Codec creation, configuration and the output check fail here.
                Logger.logException("transcode failed: " + src, e);
                return false;
            }
        } finally {
            // The extractor is released even when setDataSource or the muxer constructor throws.
            extractor.release();
        }
    }

    private void writeTracks(MediaExtractor extractor, MediaMuxer muxer, FormatStrategy strategy) throws IOException {
        TrackSelector.SelectedTracks tracks = TrackSelector.selectTracks(extractor);
        // The strategy decides the output size and codec keys; a strategy that returns an audio
        // format is refused just below, since audio is only copied.
        MediaFormat videoFormat = strategy.createVideoFormat(tracks.videoFormat);
        if (tracks.audioFormat != null && strategy.createAudioFormat(tracks.audioFormat) != null) {
            throw new FormatException("Only copying is supported for audio.");
        }
        if (tracks.videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            // The orientation hint has to be set before the muxer starts, which happens later
            // inside reencodeVideo.
            muxer.setOrientationHint(tracks.videoFormat.getInteger(MediaFormat.KEY_ROTATION));
        }

        MediaCodec encoder = null;
        MediaCodec decoder = null;
        Surface surface = null;
        try {
            encoder = MediaCodec.createEncoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // The encoder is configured first because its input Surface must exist when the
            // decoder is configured; the Surface is created after configure and before start.
            encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = encoder.createInputSurface();
            encoder.start();
            decoder = MediaCodec.createDecoderByType(tracks.videoFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(tracks.videoFormat, surface, null, 0);
            decoder.start();

            extractor.selectTrack(tracks.videoTrackIndex);
            int[] trackIndexes = reencodeVideo(extractor, decoder, encoder, muxer, tracks.audioFormat);
            // Index 1 is non-negative only when the source had audio and the encoder reported its
            // format, that is, when the muxer was started with an audio track.
            if (trackIndexes[1] >= 0) {
                extractor.unselectTrack(tracks.videoTrackIndex);
                extractor.selectTrack(tracks.audioTrackIndex);
                // The video pass drained the extractor, so seeking back to 0 rereads the audio
                // from the start.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                copySamples(extractor, muxer, trackIndexes[1], tracks.audioFormat);
            }
        } finally {
            if (decoder != null) {
                // The decoder is released first because it renders into the encoder's Surface; the
                // Surface itself is released last.
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (surface != null) {
                surface.release();
            }
        }
    }

    /**
     * Runs the selected video track through the decoder and the encoder into the muxer. The
     * muxer starts when the encoder names its output format, with the audio track added then
     * too. Returns the muxer's video and audio track indexes (audio -1 when there is none).
     */
    private int[] reencodeVideo(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder,
                                MediaMuxer muxer, MediaFormat audioFormat) {
        int[] trackIndexes = {-1, -1};
        MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;
        // Reset whenever any stage moves, and compared against STALL_NS (3 s) to detect a stuck
        // pipeline.
        long lastProgress = System.nanoTime();

        // Each pass feeds one sample to the decoder, drains one decoded frame to the Surface and
        // takes one encoded buffer out; each stage waits at most TIMEOUT_US.
        while (!encoderDone) {
            boolean progress = false;
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    // A negative size means the track has no more samples; an empty buffer flagged
                    // end of stream tells the decoder to flush.
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                    progress = true;
                }
            }
            if (!decoderDone) {
                int index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                if (index >= 0) {
                    // Rendering sends the frame to the encoder's input Surface.
                    decoder.releaseOutputBuffer(index, decoded.size > 0);
                    if ((decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // With Surface input the encoder gets no EOS buffer, so end of stream must
                        // be signalled this way once the decoder has flushed.
                        encoder.signalEndOfInputStream();
                        decoderDone = true;
                    }
                }
                // Format and buffer change notices count as progress too; only a timeout does not.
                progress |= index != MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            int index = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = encoder.getOutputFormat();
                checkBaselineProfile(outputFormat);
                // The muxer takes no tracks after start, so the video and the audio track are both
                // added here before start.
                trackIndexes[0] = muxer.addTrack(outputFormat);
                if (audioFormat != null) {
                    trackIndexes[1] = muxer.addTrack(audioFormat);
                }
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // The codec config data is already in the output format.
                if ((encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoded.size > 0) {
                    muxer.writeSampleData(trackIndexes[0], data, encoded);
                }
                encoder.releaseOutputBuffer(index, false);
                encoderDone = (encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
            progress |= index != MediaCodec.INFO_TRY_AGAIN_LATER;

            if (progress) {
                lastProgress = System.nanoTime();
            } else if (System.nanoTime() - lastProgress > STALL_NS) {
                // FormatException is unchecked, so it passes through writeTracks to transcode,
                // which reports false.
                throw new FormatException("The codecs stopped giving output.");
            }
        }
        return trackIndexes;
    }

    /**
     * Android plays AVC reliably only in the Baseline profile, which the SPS names in its first
     * byte (profile_idc).
     */
    private static void checkBaselineProfile(MediaFormat outputFormat) {
        byte profileIdc = NalHeaders.peekNalHeader(AvcSpsExtractor.extractSps(outputFormat));
        if (profileIdc != PROFILE_IDC_BASELINE) {
            throw new FormatException("The encoder gave AVC profile_idc " + profileIdc + ", not Baseline.");
        }
    }

    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int trackIndex, MediaFormat format) {
        // The buffer size is the track's declared maximum sample size, else 256 * 1024 = 262144
        // bytes.
        int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            // The extractor's sync flag becomes the muxer's key frame flag; other sample flags are
            // dropped.
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, extractor.getSampleTime(), flags);
            muxer.writeSampleData(trackIndex, buffer, info);
            extractor.advance();
        }
    }
}
