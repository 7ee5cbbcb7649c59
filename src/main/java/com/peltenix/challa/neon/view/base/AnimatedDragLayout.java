/*
 * Lets the user drag, pinch-scale and twist the layout's first child when it is a
 * BaseScalingFrame, and also draws the layout as a VideoSurface frame. The touch listener runs a
 * small state machine. ACTION_DOWN records the finger's offset from the child's margins and enters
 * DRAG. A second finger stores the baseline distance, angle, rotation and scale, and enters ZOOM.
 * Each move then rebuilds the margins, or the scale and rotation, from those baselines. For
 * rendering, renderFrame posts a task that seeks every registered ObjectAnimator on the UI thread,
 * waits for it, then draws the view scaled.
 */
package com.peltenix.challa.neon.view.base;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.peltenix.challa.neon.media.gl.surface.VideoSurface;

import java.util.ArrayList;

public class AnimatedDragLayout extends FrameLayout implements VideoSurface {

    /**
     * Static, so it is shared by every instance; when false, touches are consumed but change
     * nothing.
     */
    private static boolean touchEnabled = true;
    private Context context;
    /**
     * Seeked to each rendered frame's time by AnimationTimeTask, and started, paused or cancelled
     * as a group by the methods below.
     */
    private ArrayList<ObjectAnimator> animators = new ArrayList<>();
    private FrameLayout.LayoutParams layoutParams;
    /**
     * Set through setVideoLayout; serves as the centre offset when drag margins are clamped.
     */
    float paddingLeft = 0;
    float paddingTop = 0;
    int videoWidth = 0;
    int videoHeight = 0;
    float videoRotation = 0;
    float renderScale = 1.0f;
    float contentWidth = 0;
    float contentHeight = 0;
    /**
     * Starts at 2 and drops to 1 once setContentSize sees a side above 1920; nothing here raises
     * it again.
     */
    float displayScale = 2.0f;
    boolean frozen = false;
    boolean hidden = false;
    Paint paint = new Paint();
    private TouchMode touchMode = TouchMode.NONE;
    private float initialPinchDistance = 1.0f;
    private float initialPinchAngle = 0f;
    private float pinchAngle = 0f;
    private float initialRotation = 0f;
    private float initialScale = 0f;
    /**
     * Raw touch position minus the child's margin at ACTION_DOWN, so margin = raw - offset keeps
     * the finger's grip point fixed on the child.
     */
    private float dragOffsetX = 0f;
    private float dragOffsetY = 0f;
    private float touchX = 0f;
    private float touchY = 0f;
    private float angleDelta = 0;

    public AnimatedDragLayout(Context context) {
        super(context);
        initialize(context);
    }

    public AnimatedDragLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    public AnimatedDragLayout(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        initialize(context);
    }

    /**
     * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0; the event
     * must carry at least two pointers.
     */
    private float computeAngle(MotionEvent event) {

        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initialize(Context context) {
        this.context = context;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the first child is moved; if it is not a BaseScalingFrame, false is
                // returned so the event goes elsewhere.
                View view = getChildAt(0);
                if (view instanceof BaseScalingFrame) {
                    BaseScalingFrame dragFrame = (BaseScalingFrame) view;
                    // The BaseScalingFrame switch lets the event pass on, while touchEnabled being
                    // false swallows it.
                    if (!BaseScalingFrame.getEnableTouch())
                        return false;
                    if (!touchEnabled)
                        return true;
                    final int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_MOVE: {
                            if (touchMode == TouchMode.DRAG) {
                                // Keeps the clamped position 10 px inside the limit; e.g. parent
                                // 1000 wide, child 400 at scale 1, paddingLeft 0, position 0:
                                // xLimit is 700, so leftMargin stays within -690..690.
                                int moveSlop = 10;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                int[] pos = new int[2]; //x, y
                                getLocationInWindow(pos);
                                float positionX = pos[0];
                                float positionY = pos[1];
                                // Candidate margins that follow the finger; they are used
                                // unchanged only when inside the clamp range.
                                int offsetX = (int) (event.getRawX() - dragOffsetX);
                                int offsetY = (int) (event.getRawY() - dragOffsetY);
                                float itemWidth = (dragFrame.getWidth() * dragFrame.getScaleX());
                                float itemHeight = (dragFrame.getHeight() * dragFrame.getScaleY());
                                float xLimit = (getWidth() + itemWidth) / 2;
                                float yLimit = (getHeight() + itemHeight) / 2;
                                if ((offsetX + positionX) < (paddingLeft - xLimit + moveSlop)) {
                                    layoutParams.leftMargin = (int) (paddingLeft - xLimit + moveSlop - positionX);
                                } else if ((offsetX + positionX) > (paddingLeft + xLimit - moveSlop)) {
                                    layoutParams.leftMargin = (int) (paddingLeft + xLimit - moveSlop - positionX);
                                } else {
                                    layoutParams.leftMargin = offsetX;
                                }
                                if ((offsetY + positionY) < (paddingTop - yLimit + moveSlop)) {
                                    layoutParams.topMargin = (int) (paddingTop - yLimit + moveSlop - positionY);
                                } else if ((offsetY + positionY) > (paddingTop + yLimit - moveSlop)) {
                                    layoutParams.topMargin = (int) (paddingTop + yLimit - moveSlop - positionY);
                                } else {
                                    layoutParams.topMargin = offsetY;
                                }
                                // Right and bottom margins are zeroed so that only left and top
                                // place the child.
                                layoutParams.rightMargin = 0;
                                layoutParams.bottomMargin = 0;
                                // Writes back the LayoutParams object captured at ACTION_DOWN, now
                                // with updated margins.
                                dragFrame.setLayoutParams(layoutParams);
                            } else if (touchMode == TouchMode.ZOOM) {

                                if (event.getPointerCount() == 2) {
                                    pinchAngle = computeAngle(event);
                                    angleDelta = pinchAngle - initialPinchAngle;
                                    touchX = event.getRawX();
                                    touchY = event.getRawY();
                                    final float distance = computeDistance(event);
                                    // Finger spacing of 10 px or less is ignored, leaving the
                                    // scale as it was.
                                    if (distance > 10f) {
                                        // Scale is relative to the pinch start: baseline 200 px at
                                        // scale 1.0, now 300 px, gives 1.5; results outside
                                        // 0.25..10 are dropped rather than clamped.
                                        float scale = distance / initialPinchDistance * initialScale;
                                        if ((scale >= 0.25f) && (scale <= 10.0f))
                                            dragFrame.setScale(scale);
                                    }

                                    // Snap the rotation to the nearest right angle when within 5 degrees
                                    float curRotation = (initialRotation + angleDelta + 3600) % 360;
                                    // Adding 3600 keeps the modulo positive for angles down to
                                    // -3600; e.g. initial 80 plus delta 12 gives 92, which snaps
                                    // to 90, and -358 gives 2, which snaps to 0.
                                    ViewPropertyAnimator vpa;
                                    if (Math.abs(curRotation - 0) < 5)
                                        vpa = dragFrame.animate().rotation(0);
                                    else if (Math.abs(curRotation - 90) < 5)
                                        vpa = dragFrame.animate().rotation(90);
                                    else if (Math.abs(curRotation - 180) < 5)
                                        vpa = dragFrame.animate().rotation(180);
                                    else if (Math.abs(curRotation - 270) < 5)
                                        vpa = dragFrame.animate().rotation(270);
                                    else if (Math.abs(curRotation - 360) < 5)
                                        vpa = dragFrame.animate().rotation(360);
                                    else
                                        vpa = dragFrame.animate().rotation(initialRotation + angleDelta);

                                    // A zero duration applies the rotation at once, so it tracks
                                    // the fingers without lag.
                                    vpa.setDuration(0).start();

                                }
                            }
                        }
                        break;
                        case MotionEvent.ACTION_DOWN: {
                            // The cast expects FrameLayout.LayoutParams; this object is reused by
                            // every later DRAG move.
                            layoutParams = (LayoutParams) dragFrame.getLayoutParams();
                            dragOffsetX = (event.getRawX() - layoutParams.leftMargin);
                            dragOffsetY = (event.getRawY() - layoutParams.topMargin);
                            touchMode = TouchMode.DRAG;
                        }
                        break;
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            initialPinchDistance = computeDistance(event);
                            // With fingers 10 px or closer, the mode stays DRAG, but the baselines
                            // below are still recorded.
                            if (initialPinchDistance > 10f) {
                                touchMode = TouchMode.ZOOM;
                            }
                            initialPinchAngle = computeAngle(event);
                            initialRotation = dragFrame.getRotation();
                            initialScale = dragFrame.getScaleX();
                        }
                        break;
                        case MotionEvent.ACTION_POINTER_UP: {
                            // Lifting any finger ends the gesture; the remaining finger does not
                            // drag again until a new ACTION_DOWN.
                            touchMode = TouchMode.NONE;
                        }
                        break;
                    }
                    return true;
                }
                return false;
            }

        });

    }

    //Determine the space between the first two fingers
    private float computeDistance(MotionEvent event) {
        // Straight-line distance in view coordinates between pointer indices 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Applies to every instance, because the flag is static.
     */
    public static void setEnableTouch(boolean value) {
        touchEnabled = value;
    }

    /**
     * Nothing is stored when both dimensions equal the stored ones.
     */
    public void setContentSize(float width, float height) {
        if ((width == contentWidth) && (height == contentHeight))
            return;
        contentWidth = width;
        contentHeight = height;
        // One-way drop: shrinking the content later leaves displayScale at 1.
        if ((contentWidth > 1920) || (contentHeight > 1920))
            displayScale = 1;
    }

    /**
     * Rotation is stored as a float; getVideoRotation truncates it back to an int.
     */
    public void setVideoLayout(int pLeft, int pTop, int vWidth, int vHeight, int vRotation) {
        paddingLeft = (float) pLeft;
        paddingTop = (float) pTop;
        videoWidth = vWidth;
        videoHeight = vHeight;
        videoRotation = (float) vRotation;
    }

    /**
     * Seeks on the calling thread, unlike renderFrame, which hops to the UI thread.
     */
    public void seekAnimations(long miliseconds) {
        for (ObjectAnimator animator : animators) {
            animator.setCurrentPlayTime(miliseconds);
        }
    }

    public void addAnimator(ObjectAnimator anim) {
        animators.add(anim);

    }

    @Override
    public void renderFrame(Canvas canvas, long timeStamp) {

        // Seek the animators on the UI thread and wait until that is done
        long currentTime = timeStamp / 1000;
        // Dividing by 1000 gives the play time the animators take in milliseconds; e.g. 2,500,000
        // becomes 2500.
        AnimationTimeTask animTimer = new AnimationTimeTask(currentTime);
        // Holding the lock while posting means the task's notify cannot run before wait has
        // released the lock. Calling this on the UI thread would block forever, since the posted
        // task could never run.
        synchronized (animTimer) {
            post(animTimer);
            try {
                animTimer.wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // Restores the interrupt flag and skips drawing this frame.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Checked after seeking, so the animators still advance while nothing is drawn.
        if (hidden || frozen)
            return;

        // Scales about the top-left corner, so the output size matches getViewWidth and
        // getViewHeight.
        canvas.scale(renderScale * displayScale, renderScale * displayScale, 0, 0);
        draw(canvas);

    }

    /**
     * True only when no registered animator is running, including when the list is empty.
     */
    public boolean isIdle() {
        for (ObjectAnimator animator : animators) {
            if (animator.isRunning())
                return false;
        }
        return true;
    }

    public void pauseAnimations() {
        for (ObjectAnimator animator : animators) {
            animator.pause();
        }
    }

    public void startAnimations() {
        for (ObjectAnimator animator : animators) {
            animator.start();
        }
    }

    @Override
    public void clearAnimation() {
        // Only empties the list; animators still running are not cancelled here, so call
        // cancelAnimations first if needed.
        animators.clear();
    }

    public void cancelAnimations() {
        for (ObjectAnimator animator : animators) {
            animator.cancel();
        }
    }

    public int getAnimatorCount() {
        return animators.size();
    }

    /**
     * Reads the default display's metrics through the WindowManager of the stored context.
     */
    public int getDisplayHeightPixels() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public int getDisplayWidthPixels() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    public int getVideoRotation() {
        return (int) videoRotation;
    }

    public int getVideoViewHeight() {
        return videoHeight;
    }

    public int getVideoViewWidth() {
        return videoWidth;
    }

    @Override
    public int getViewHeight() {
        // Rendered size, e.g. height 540 with renderScale 1 and displayScale 2 gives 1080.
        return (int) (getHeight() * renderScale * displayScale);
    }

    public int getViewPaddingBottom() {
        return (int) paddingTop;
    }

    @Override
    public int getViewPaddingLeft() {
        return (int) paddingLeft;
    }

    public int getViewPaddingRight() {
        return (int) paddingLeft;
    }

    @Override
    public int getViewPaddingTop() {
        return (int) paddingTop;
    }

    @Override
    public int getViewWidth() {
        return (int) (getWidth() * renderScale * displayScale);
    }

    /**
     * Replaces the list's contents with the given animators; the passed list itself is not kept.
     */
    public void setAnimation(ArrayList<ObjectAnimator> anims) {
        clearAnimation();
        for (ObjectAnimator animator : anims) {
            animators.add(animator);
        }
    }

    public void setRenderScale(float scale) {
        renderScale = scale;
    }

    /**
     * NONE ignores moves, DRAG moves the child by its margins, ZOOM scales and rotates it.
     */
    enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * Inner class, so run reads the enclosing layout's animator list on the UI thread.
     */
    class AnimationTimeTask implements Runnable {

        long time;

        AnimationTimeTask(long time) {
            this.time = time;
        }

        @Override
        public void run() {
            for (ObjectAnimator animator : animators) {
                animator.setCurrentPlayTime(time);
            }

            // Wakes renderFrame, which is waiting on this same task object.
            synchronized (this) {
                notify();
            }
        }

    }

}
