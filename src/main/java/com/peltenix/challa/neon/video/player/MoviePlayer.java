/*
 * Plays the video track of a file onto a Surface, holding each decoded frame until its
 * presentation time falls due on the System.nanoTime clock. The constructor opens the file only to
 * read the track's size and rotation. play opens it again, configures a decoder for that track and
 * hands both to decode, which feeds samples in and releases frames to the Surface. PlayerThread
 * owns the thread: startPlayback clears the shared volatile stopRequested flag before the thread
 * starts, stopPlayback sets it, and the decode loop reads it and looping on the playback thread.
 * However run ends, the EndListener is posted to the main looper.
 */
package com.peltenix.challa.neon.video.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.peltenix.challa.neon.transcode.media.TrackSelector;
import com.peltenix.challa.neon.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Decodes the video track of an mp4 onto a Surface at the pace of its timestamps. Playback runs on
 * a PlayerThread; the player itself can be played again after a stop.
 */
public class MoviePlayer {

    /**
     * Microseconds each dequeue call may block, so neither dequeue holds the loop more than 10 ms
     * before stopRequested is checked again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Called on the main thread when a PlayerThread ends, by reaching the end or by a stop.
     */
    public interface EndListener {
        void onFinished();
    }

    /**
     * Called on the player's thread after each frame is sent to the Surface.
     */
    public interface FrameCallback {
        void onFrame(long presentationTimeUs);
    }

    private final File sourceFile;
    private final Surface outputSurface;
    private final FrameCallback frameCallback;
    private final int videoWidth;
    private final int videoHeight;
    private final int rotation;

    /**
     * Written by PlayerThread from other threads and read by decode and waitUntil on the playback
     * thread; volatile, so the write is seen without locking.
     */
    private volatile boolean stopRequested;
    /**
     * Read only when end of stream comes out of the decoder, so a change takes effect at the next
     * end of the file.
     */
    private volatile boolean looping;

    /**
     * Reads the size and rotation of the video track. A file without one throws
     * IllegalArgumentException.
     */
    public MoviePlayer(File sourceFile, Surface outputSurface, FrameCallback frameCallback) throws IOException {
        this.sourceFile = sourceFile;
        this.outputSurface = outputSurface;
        this.frameCallback = frameCallback;

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourceFile.toString());
            // The extractor is released in finally whether or not the track lookup and format
            // reads succeed.
            MediaFormat format = TrackSelector.selectTracks(extractor).videoFormat;
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            // A format without KEY_ROTATION counts as unrotated.
            rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        } finally {
            extractor.release();
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) at which the video is meant to be shown.
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Decodes until the end (or forever while looping) or until a stop is asked.
     */
    private void play() throws IOException {
        // A fresh extractor for every play call, so each playback starts from the beginning of the
        // file.
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(sourceFile.toString());
            TrackSelector.SelectedTracks tracks = TrackSelector.selectTracks(extractor);
            // Only the video track is selected, so readSampleData yields video samples only.
            extractor.selectTrack(tracks.videoTrackIndex);
            decoder = MediaCodec.createDecoderByType(tracks.videoFormat.getString(MediaFormat.KEY_MIME));
            // With the Surface passed here, decoded frames reach the screen only through
            // releaseOutputBuffer with render set to true.
            decoder.configure(tracks.videoFormat, outputSurface, null, 0);
            decoder.start();
            decode(extractor, decoder);
        } finally {
            // decoder is still null if creating or configuring it threw before assignment
            // completed; the extractor is released in every case.
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Each loop pass offers at most one input sample and takes at most one output buffer, so input
     * and output advance together until a stop is seen.
     */
    private void decode(MediaExtractor extractor, MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        // The wall-clock time at which a frame with timestamp 0 is due; set by the first frame
        // of each pass.
        long baseNs = -1;

        while (!stopRequested) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    // readSampleData returns a negative size at the end of the track; that becomes
                    // an empty end-of-stream buffer so the decoder drains the frames it still
                    // holds.
                    int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // The sample time travels with the buffer and comes back as
                        // info.presentationTimeUs on the matching output.
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // Negative results are the codec's try-again and format or buffer change notices;
            // there is nothing to show, so the loop goes round.
            if (index < 0) {
                continue;
            }
            // An empty buffer, such as one carrying only the end-of-stream flag, is released
            // without rendering.
            boolean render = info.size > 0;
            if (render) {
                if (baseNs < 0) {
                    // The first frame of a pass anchors the clock: a frame at 40000 us seen at
                    // nanoTime 5000000000 gives baseNs 4960000000, so it is due at once and a
                    // frame at 80000 us is due 40 ms later.
                    baseNs = System.nanoTime() - info.presentationTimeUs * 1000;
                }
                waitUntil(baseNs + info.presentationTimeUs * 1000);
            }
            // Released only after the wait, so the frame reaches the Surface at its due time.
            decoder.releaseOutputBuffer(index, render);
            // The callback runs on the playback thread, after the frame has been handed to the
            // Surface.
            if (render && frameCallback != null) {
                frameCallback.onFrame(info.presentationTimeUs);
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (!looping) {
                    return;
                }
                // Rewinds to the first sync frame; flush drops all queued input and output, input
                // restarts, and resetting baseNs times the new pass from its own first frame
                // instead of the old clock.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                decoder.flush();
                inputDone = false;
                baseNs = -1;
            }
        }
    }

    /**
     * Sleeps until the given System.nanoTime(), in short steps so that a stop is not held up.
     */
    private void waitUntil(long dueNs) {
        long remainingNs;
        // Example: a frame due in 250 ms gives sleeps of about 100, 100 and 51 ms, because
        // remaining/1000000 + 1 rounds up and each step rechecks the clock and the stop flag.
        while (!stopRequested && (remainingNs = dueNs - System.nanoTime()) > 0) {
            try {
                Thread.sleep(Math.min(remainingNs / 1000000 + 1, 100));
            } catch (InterruptedException e) {
                // Keeps the interrupt status and stops waiting, so the current frame is shown
                // without further delay.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Plays a MoviePlayer on a thread of its own and tells the EndListener when that thread ends.
     */
    public static class PlayerThread implements Runnable {
        private final MoviePlayer player;
        private final EndListener endListener;
        /**
         * Bound to the main looper, so onFinished runs on the main thread whichever thread ends
         * playback.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Guarded by this: set once in startPlayback and read in waitForStop.
         */
        private Thread thread;

        public PlayerThread(MoviePlayer player, EndListener endListener) {
            this.player = player;
            this.endListener = endListener;
        }

        public void setLooping(boolean looping) {
            // Writes the player's volatile flag directly, so it can change during playback; it
            // applies at the next end of stream.
            player.looping = looping;
        }

        /**
         * Starts the thread; a PlayerThread plays once, so later calls do nothing.
         */
        public synchronized void startPlayback() {
            if (thread == null) {
                // Cleared here, not on the new thread, so that a stop asked right after this
                // call is not lost.
                player.stopRequested = false;
                thread = new Thread(this, "MoviePlayer");
                thread.start();
            }
        }

        /**
         * Asks playback to stop and returns at once; waitForStop waits for the end.
         */
        public void stopPlayback() {
            // Not synchronized, because only the volatile flag is written; the loop sees it within
            // one dequeue timeout or sleep step.
            player.stopRequested = true;
        }

        /**
         * Blocks until the playback thread has ended; returns at once if it never started.
         */
        public void waitForStop() {
            Thread started;
            synchronized (this) {
                // The reference is copied under the lock and joined outside it, so startPlayback
                // is not blocked for the length of the join.
                started = thread;
            }
            if (started == null) {
                return;
            }
            try {
                // If this runs on the main thread, onFinished cannot run until this call returns,
                // because it is queued to that same thread.
                started.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // play returns at end of stream when not looping, or once stopRequested is seen.
                player.play();
            } catch (IOException e) {
                // Only IOException is caught; a runtime exception still passes through finally, so
                // onFinished is posted before the thread dies.
                Logger.logException("movie playback failed", e);
            } finally {
                // Posted on every exit path, so the listener hears of failures as well as normal
                // ends.
                mainHandler.post(endListener::onFinished);
            }
        }
    }
}
