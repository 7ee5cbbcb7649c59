/*
 * Builds the trim screen in code and holds the selected range as startMs and endMs in
 * milliseconds, both kept within 0..durationMs. loadVideo reads the duration, size and rotation,
 * resets the range to the whole video and asks VideoTrimUtil for thumbnails, which arrive on
 * another thread and are posted to the main thread. Playback is a VideoView kept inside the range
 * by rangeEndCheck, the completion listener and the seek in togglePlayback. RangeBar edits the
 * range and redraws through onRangeChanged. release sets the flag that drops late thumbnails, so
 * it belongs where the screen goes away.
 */
package com.peltenix.challa.neon.videotrim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltenix.challa.neon.util.DensityUtils;
import com.peltenix.challa.neon.util.FileUtil;
import com.peltenix.challa.neon.util.Logger;

import java.io.IOException;
import java.util.Locale;

/**
 * The trim screen's content: Cancel and OK on top, the video (tap to play the selected range),
 * the range as text, and a strip of thumbnails with two handles that set the range. OK cuts the
 * range into temp.mp4 in the work directory through VideoTrimUtil.trimVideo.
 */
public class VideoTrimmerView extends FrameLayout {

    /** trimVideo cuts whole seconds, so a shorter range would give an empty clip. */
    private static final long MIN_RANGE_MS = 1000;

    private final VideoView videoView;
    private final ImageView playIcon;
    private final TextView rangeText;
    private final LinearLayout thumbStrip;
    private final RangeBar rangeBar;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TrimListener listener;
    private Uri videoUri;
    /**
     * 0 when the metadata gives no duration; RangeBar then draws nothing and ignores touches.
     */
    private long durationMs;
    private long startMs;
    private long endMs;
    private boolean playing;
    /**
     * Position saved by pause(), used by the prepared listener when restoreState is set.
     */
    private int pausedPositionMs;
    private boolean restoreState;
    /**
     * Set by release and never cleared; addThumbnail checks it because posted thumbnails can still
     * arrive afterwards.
     */
    private boolean released;

    /** Stops playback at the end of the range, checking ten times a second while playing. */
    private final Runnable rangeEndCheck = new Runnable() {
        @Override
        public void run() {
            // The position is polled, not reported, so playback can run up to about 100 ms past
            // endMs before it stops.
            if (videoView.getCurrentPosition() >= endMs) {
                pause();
                // Rewinds to the range start so the next tap plays the range from its beginning.
                videoView.seekTo((int) startMs);
            } else if (playing) {
                // Reposted only while playing; pause removes any pending run.
                mainHandler.postDelayed(this, 100);
            }
        }
    };

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LinearLayout buttons = new LinearLayout(context);
        TextView cancelButton = createButton(context, android.R.string.cancel);
        // The lambdas read listener at click time, so it has to be set before the buttons are
        // used.
        cancelButton.setOnClickListener(v -> listener.onTrimCancelled());
        TextView saveButton = createButton(context, android.R.string.ok);
        saveButton.setOnClickListener(v -> save());
        buttons.addView(cancelButton);
        // A zero-width spacer with weight 1 takes the spare width, pushing OK to the right edge.
        buttons.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1f));
        buttons.addView(saveButton);
        column.addView(buttons, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        FrameLayout videoBox = new FrameLayout(context);
        videoView = new VideoView(context);
        videoBox.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playIcon = new ImageView(context);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        videoBox.addView(playIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        videoBox.setOnClickListener(v -> togglePlayback());
        // Height 0 with weight 1: the video area takes whatever height the buttons, text and strip
        // leave.
        column.addView(videoBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        rangeText = new TextView(context);
        rangeText.setTextColor(Color.WHITE);
        rangeText.setGravity(Gravity.CENTER);
        column.addView(rangeText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        FrameLayout track = new FrameLayout(context);
        thumbStrip = new LinearLayout(context);
        track.addView(thumbStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rangeBar = new RangeBar(context);
        track.addView(rangeBar, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The strip width comes from VideoTrimUtil.trackWidth and is 40 dp high; RangeBar maps its
        // own width onto the whole duration.
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(VideoTrimUtil.trackWidth, DensityUtils.dpToPx(40));
        trackParams.gravity = Gravity.CENTER_HORIZONTAL;
        trackParams.topMargin = DensityUtils.dpToPx(16);
        trackParams.bottomMargin = DensityUtils.dpToPx(32);
        column.addView(track, trackParams);

        videoView.setOnPreparedListener(mp -> {
            // After the activity comes back the video is prepared again from the start.
            if (restoreState) {
                restoreState = false;
                videoView.seekTo(pausedPositionMs);
            } else {
                // Just after loadVideo startMs is 0, so a freshly set video first shows its start.
                videoView.seekTo((int) startMs);
            }
        });
        videoView.setOnCompletionListener(mp -> {
            // Reaching the end of the file inside the range, when endMs equals durationMs, is
            // handled like reaching endMs.
            pause();
            videoView.seekTo((int) startMs);
        });
    }

    private static TextView createButton(Context context, int textRes) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextColor(Color.WHITE);
        int padding = DensityUtils.dpToPx(16);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    public void setOnTrimVideoListener(TrimListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the video with the whole of it selected and starts filling the thumbnail strip. The
     * Uri may be a plain path without a scheme.
     */
    public void loadVideo(Uri uri) {
        // Kept for save, which passes only uri.getPath() to trimVideo.
        videoUri = uri;
        int width = 0;
        int height = 0;
        int rotation = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            // parseNumber turns a missing value into 0, so a video without duration metadata gets
            // durationMs 0 and an empty range.
            durationMs = parseNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = (int) parseNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) parseNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = (int) parseNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            retriever.release();
        } catch (IOException e) {
            // Only release declares it; the values were read by then.
            Logger.logException("VideoTrimmerView: release failed", e);
        }
        startMs = 0;
        endMs = durationMs;
        // Shows the text and redraws RangeBar for the whole-video range.
        onRangeChanged();

        videoView.setVideoURI(uri);

        // The thumbnails come out rotated for display, so the aspect is taken as shown.
        if (rotation == 90 || rotation == 270) {
            // Width and height are swapped for quarter turns: a 1920x1080 video with rotation 90
            // is passed as 1080x1920.
            VideoTrimUtil.updateAspect(height, width, rotation, 0);
        } else {
            VideoTrimUtil.updateAspect(width, height, rotation, 0);
        }
        // Clears thumbnails of a previously loaded video before the new ones arrive.
        thumbStrip.removeAllViews();
        // Asks for thumbCount frames from 0 to durationMs; the callback runs on the extraction
        // thread, so each Bitmap is posted to the main thread before any view is touched.
        VideoTrimUtil.extractFrames(getContext(), uri, VideoTrimUtil.thumbCount, 0, durationMs,
                (frame, interval) -> mainHandler.post(() -> addThumbnail(frame)));
    }

    /** A missing metadata value reads as 0. */
    private static long parseNumber(String value) {
        return value == null ? 0 : Long.parseLong(value);
    }

    private void addThumbnail(Bitmap frame) {
        if (released) {
            return;
        }
        ImageView thumb = new ImageView(getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setImageBitmap(frame);
        // Each thumbnail is frameWidth wide and the strip's full height, added in the order the
        // frames arrive.
        thumbStrip.addView(thumb, new LinearLayout.LayoutParams(VideoTrimUtil.frameWidth, LayoutParams.MATCH_PARENT));
    }

    private void togglePlayback() {
        if (playing) {
            pause();
            return;
        }
        // Starting from outside the range, for example after a handle moved past the position or
        // at the very end, jumps to startMs first.
        int position = videoView.getCurrentPosition();
        if (position < startMs || position >= endMs) {
            videoView.seekTo((int) startMs);
        }
        videoView.start();
        playing = true;
        playIcon.setVisibility(View.GONE);
        // Starts the polling loop at once; it reposts itself every 100 ms while playing.
        mainHandler.post(rangeEndCheck);
    }

    public void pause() {
        videoView.pause();
        playing = false;
        // Read after pausing, so the restore seek returns to the frame shown when paused.
        pausedPositionMs = videoView.getCurrentPosition();
        // Removing the pending check keeps a later start from running two polling loops at once.
        mainHandler.removeCallbacks(rangeEndCheck);
        playIcon.setVisibility(View.VISIBLE);
    }

    /**
     * With true, the next time the video is prepared (when the screen comes back) it returns to
     * where pause() left it.
     */
    public void setRestoreState(boolean restoreState) {
        this.restoreState = restoreState;
    }

    /**
     * Stops playback and the thumbnail work. Calling it again does nothing more.
     */
    public void release() {
        released = true;
        playing = false;
        mainHandler.removeCallbacks(rangeEndCheck);
        VideoTrimUtil.cancel();
        videoView.stopPlayback();
    }

    private void save() {
        // Pausing first keeps the video from playing on while the cut runs.
        pause();
        listener.onTrimStarted();
        // Only the Uri's path part is passed, as a file path; the output name is fixed, so every
        // save targets the same temp.mp4.
        VideoTrimUtil.trimVideo(getContext(), videoUri.getPath(), FileUtil.getWorkDirectory() + "/temp.mp4",
                startMs, endMs, listener);
    }

    private void onRangeChanged() {
        rangeText.setText(String.format(Locale.US, "%s - %s", formatTime(startMs), formatTime(endMs)));
        rangeBar.invalidate();
    }

    /** m:ss, e.g. 65400 ms gives "1:05". */
    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes are not folded into hours: 3725000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Shades the strip outside the range and draws a handle at each end. A touch moves the
     * handle nearer to it; the range never gets shorter than MIN_RANGE_MS (or the video).
     */
    private class RangeBar extends View {
        private final Paint shadePaint = new Paint();
        private final Paint handlePaint = new Paint();
        private final int handleWidth = DensityUtils.dpToPx(10);
        private final int borderWidth = DensityUtils.dpToPx(2);
        /**
         * Chosen on ACTION_DOWN and kept for the whole gesture, so a drag cannot switch handles
         * midway.
         */
        private boolean movingStart;

        RangeBar(Context context) {
            super(context);
            // A partly transparent black laid over the thumbnails outside the range.
            shadePaint.setColor(0x99000000);
            handlePaint.setColor(Color.WHITE);
        }

        private float toX(long ms) {
            // Linear map of ms onto the view width; onDraw checks durationMs > 0 first, since it
            // is the divisor.
            return (float) ms * getWidth() / durationMs;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (durationMs <= 0) {
                return;
            }
            // With width 600 px and duration 60000 ms, startMs 10000 sits at x 100.
            float left = toX(startMs);
            float right = toX(endMs);
            int height = getHeight();
            canvas.drawRect(0, 0, left, height, shadePaint);
            canvas.drawRect(right, 0, getWidth(), height, shadePaint);
            // Both handles are drawn inside the range, from left and up to right, so they never
            // reach past the view edges.
            canvas.drawRect(left, 0, left + handleWidth, height, handlePaint);
            canvas.drawRect(right - handleWidth, 0, right, height, handlePaint);
            // Top and bottom borders join the two handles along the selected span.
            canvas.drawRect(left, 0, right, borderWidth, handlePaint);
            canvas.drawRect(left, height - borderWidth, right, height, handlePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (durationMs <= 0 || getWidth() == 0) {
                return false;
            }
            // Touch x becomes ms and is clamped: x 300 on a 600 px bar of 60000 ms gives 30000,
            // and touches beyond the edges give 0 or durationMs.
            long ms = Math.max(0, Math.min(durationMs, (long) (event.getX() * durationMs / getWidth())));
            // A video shorter than 1 s can only be selected whole, because minRange becomes its
            // full length.
            long minRange = Math.min(MIN_RANGE_MS, durationMs);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The nearer handle moves; a touch exactly midway goes to the start handle.
                movingStart = Math.abs(ms - startMs) <= Math.abs(ms - endMs);
                // Keeps the parent from taking over the drag as its own scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                pause();
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                if (movingStart) {
                    // Start stays at least minRange before end: with endMs 5000 and minRange 1000,
                    // a drag to 4800 leaves startMs at 4000.
                    startMs = Math.max(0, Math.min(ms, endMs - minRange));
                } else {
                    // Likewise end stays at least minRange after start: with startMs 2000, a drag
                    // to 2500 sets endMs to 3000.
                    endMs = Math.min(durationMs, Math.max(ms, startMs + minRange));
                }
                onRangeChanged();
            } else if (action == MotionEvent.ACTION_UP) {
                // Seeks only on lift, so the preview shows the new start without seeking on every
                // move.
                videoView.seekTo((int) startMs);
            }
            // True for every event, so this view keeps receiving the rest of the gesture.
            return true;
        }
    }
}
