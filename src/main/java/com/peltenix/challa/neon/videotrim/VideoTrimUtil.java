/*
 * Builds thumbnail strips and trims clips for a video. extractFrames reads evenly spaced frames
 * with MediaMetadataRetriever inside a task given to TaskRunner.execute, scales each one to the
 * thumbnail size and passes it to the listener. trimVideo runs an FFmpeg cut and reports the
 * result through TrimListener. Static fields hold the thumbnail geometry, computed once from the
 * screen width. They also hold a portrait flag that updateAspect sets and the frame loop reads,
 * and a volatile stop flag that cancel() sets and the loop checks before each frame.
 */
package com.peltenix.challa.neon.videotrim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import com.peltenix.challa.neon.util.DensityUtils;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.util.ScreenUtils;

import java.io.IOException;

public class VideoTrimUtil {

        /**
         * Default thumbnail count. frameWidth reads it only once, when the class is initialised,
         * so later changes to it do not resize frames.
         */
        public static int thumbCount = 5;

        private static final int screenWidth = ScreenUtils.getScreenWidth();
        /**
         * 35dp is left free on each side of the track. trackWidth is the screen width minus both
         * margins.
         */
        public static final int horizontalMargin = DensityUtils.dpToPx(35);
        public static final int trackWidth = screenWidth - horizontalMargin * 2;

        /**
         * Example: a 1080 px screen where 35dp is 105 px gives (1080 - 210) / 5 = 174 px per
         * thumbnail.
         */
        public static int frameWidth = (screenWidth - horizontalMargin * 2) / thumbCount;
        private static final int frameHeight = DensityUtils.dpToPx(40);

        /**
         * Set by updateAspect and read in the frame loop to choose between single-scaled and
         * doubled thumbnails.
         */
        public static boolean portrait = false;

        /**
         * Pads 0 to 9 with a leading zero (7 becomes "07") and returns other values unchanged (123
         * stays "123").
         */
        private static String twoDigits(int n) {
            return (n >= 0 && n < 10) ? ("0" + Integer.toString(n)) : ("" + n);
        }

        /**
         * Turns whole seconds into HH:MM:SS. Example: 3725 gives 62 minutes, so hours = 1, minutes
         * = 2, secs = 3725 - 3600 - 120 = 5, which is "01:02:05". Zero or negative input gives all
         * zeros, and more than 99 hours is capped at 99:59:59.
         */
        private static String formatTime(long seconds) {
            if (seconds <= 0) {
                return "00:00:00";
            } else {
                int totalSeconds = (int) seconds;
                int minutes = totalSeconds / 60;
                if (minutes < 60) {
                    int secs = totalSeconds % 60;
                    return "00:" + twoDigits(minutes) + ":" + twoDigits(secs);
                } else {
                    int hours = minutes / 60;
                    if (hours > 99)
                        return "99:59:59";
                    minutes = minutes % 60;
                    int secs = (int) (seconds - hours * 3600 - minutes * 60);
                    return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(secs);
                }
            }
        }

        public static void updateAspect(int width, int height, int rot, int frameRate) {
            // Only a strictly taller frame counts as portrait, so a square video is treated as
            // landscape.
            portrait = width < height;
        }

        /**
         * Volatile, so a cancel() from another thread is seen by the frame loop.
         */
        public static volatile boolean stopped = false;

        public static void cancel() {
            stopped = true;
        }

        public static void extractFrames(Context context, Uri videoUri, int thumbCount, long startMs, long endMs, final FrameCallback<Bitmap, Integer> frameListener) {
            // Reset before the task is queued, so a cancel() made before this call does not stop
            // the new extraction.
            stopped = false;

            TaskRunner.execute(new TaskRunner.Task("", 0L, "") {
                @Override
                public void run() {
                    // Declared outside the try so that finally can release it.
                    MediaMetadataRetriever mediaMetadataRetriever = null;

                    // Kept outside the try so the catch block can log the last time that was
                    // tried.
                    long frameTime = 0;
                    try {
                        mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(context, videoUri);
                        // Needs thumbCount of at least 2, since the divisor is thumbCount - 1.
                        // Example: 0 to 10000 ms with 5 thumbs gives 2500000 (µs).
                        long interval = (endMs - startMs) * 1000 / (thumbCount - 1);

                        for (int i = 0; i < thumbCount; ++i) {
                            // Checked between frames only; a decode already in progress runs to
                            // completion.
                            if (stopped) {
                                break;
                            }

                            // Microsecond timestamp start + range * i / thumbCount. Example: 0 to
                            // 10000 ms with 5 thumbs gives 0, 2000000, 4000000, 6000000 and
                            // 8000000.
                            frameTime = startMs * 1000 + (endMs * 1000 - startMs * 1000) * i / thumbCount;
                            // CLOSEST_SYNC returns the nearest sync frame, so the image can come
                            // from near frameTime rather than exactly at it. A null result skips
                            // this index, and the listener gets fewer frames.
                            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                            if (bitmap != null) {
                                try {
                                    if (!portrait) {
                                        // Stretched to exactly frameWidth × frameHeight, ignoring
                                        // the source aspect ratio, with filtering off.
                                        bitmap = Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight, false);

                                    } else {
                                        // Portrait frames are drawn twice side by side to fill the thumbnail
                                        Bitmap halfBitmap = Bitmap.createScaledBitmap(bitmap, frameWidth / 2, frameHeight, false);
                                        // With a 174 px frameWidth, each half is 87 px wide, drawn
                                        // at x = 0 and x = 87.
                                        Bitmap dstBmp = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                                        bitmap = dstBmp;
                                        Canvas canvas = new Canvas(dstBmp);
                                        canvas.drawBitmap(halfBitmap, 0, 0, null);
                                        canvas.drawBitmap(halfBitmap, frameWidth / 2, 0, null);

                                    }
                                } catch (Throwable t) {
                                    // The listener still gets whatever bitmap holds at this point,
                                    // which is the unscaled frame if scaling threw before it was
                                    // reassigned.
                                    t.printStackTrace();
                                }
                                // The second argument is the same microsecond interval on every
                                // call, not the index of the frame.
                                frameListener.onFrame(bitmap, (int) interval);
                            }
                        }

                    } catch (Throwable t) {
                        // The listener gets no more frames; the error and the last frame time
                        // tried are logged.
                        t.printStackTrace();
                        Logger.log("failed, time=" + frameTime);
                    } finally {
                        // Runs after success, failure or cancellation, so the retriever is always
                        // released once it has been created.
                        if (mediaMetadataRetriever != null) {
                            try {
                                mediaMetadataRetriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        public static void trimVideo(Context context, String videoPath, String outPath, long startMs, long endMs, final TrimListener callback){

        // Milliseconds are truncated to whole seconds. Example: 1500 to 6700 ms gives start
        // "00:00:01" and duration 5200 / 1000 = 5, which is "00:00:05".
        String start = formatTime(startMs / 1000);
        String duration = formatTime((endMs - startMs) / 1000);

        if (Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) {
            // Cutting is not supported on API 22 and below, so it ends as a failure.
            callback.onFailure();
            callback.onFinished();
            return;
        }

        // "-ss" and "-t" cut the range from the input, and "-y" overwrites any existing file at
        // outPath.
        String[] ffmpegcmd = new String[]{"-i", videoPath, "-ss", start, "-t", duration, "-async", "1", outPath, "-y"};
        try {
            // FFmpeg callbacks map to the listener: success reports outPath, failure reports
            // failure, and finish reports finished. Start and progress are ignored.
            FFmpeg.getInstance(context).execute(ffmpegcmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }
                @Override
                public void onFinish() {
                    callback.onFinished();
                }
                @Override
                public void onFailure(String message) {
                    callback.onFailure();
                }
                @Override
                public void onSuccess(String message) {
                    callback.onSuccess(outPath);
                }
                @Override
                public void onProgress(String message) {
                }
            });
        } catch (Exception x) {
            // A command that could not be started is reported the same way as the early return:
            // onFailure, then onFinished.
            x.printStackTrace();
            callback.onFailure();
            callback.onFinished();
        }
    }
}
