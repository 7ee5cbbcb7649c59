/*
 * Shows its first child rotated by an integer angle, -90 by default. onMeasure swaps or widens the
 * child's measure specs to fit the rotated size, onLayout centres the child, and dispatchDraw
 * rotates the canvas by -angle about the centre. dispatchTouchEvent maps touches through
 * rotationMatrix, which rotates by +angle, to undo the drawing rotation before normal dispatch.
 * onLayout rebuilds that matrix when setAngle has marked it dirty or the bounds change. Two
 * helpers pass alpha and layer type down to the neon text children.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class RotatedFrameLayout extends FrameLayout {
    /**
     * Angle in degrees. Positive values rotate counterclockwise on screen, because dispatchDraw
     * applies -angle.
     */
    private int angle = -90;
    /**
     * Stays the identity until the first onLayout, so touches before that pass reach children
     * unmapped.
     */
    private final Matrix rotationMatrix = new Matrix();
    private final Rect clipRect = new Rect();
    private final RectF unrotatedRect = new RectF();
    private final RectF rotatedRect = new RectF();
    /**
     * Reused on every touch event, so no arrays are allocated during dispatch.
     */
    private final float[] touchPoint = new float[2];
    private final float[] mappedTouchPoint = new float[2];
    private boolean layoutDirty = true;

    public RotatedFrameLayout(Context context) {
        this(context, null);
    }

    public RotatedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    private Double getAngleRadians() {
        // Example: -90 gives -π/2.
        return (double) this.angle * Math.PI * 2.00 / 360.00;//when angle is minus, this gets minus
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // At the default angle this is a 90-degree clockwise turn about the view's centre.
        canvas.rotate(-angle, (float) getWidth() / 2, (float) getHeight() / 2);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Rotate touch coordinates to simulate dispatching on unrotated ViewGroup.
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        rotationMatrix.mapPoints(mappedTouchPoint, touchPoint);
        // The event is changed in place so children hit-test in their own unrotated frame.
        event.setLocation(mappedTouchPoint[0], mappedTouchPoint[1]);
        boolean handled = super.dispatchTouchEvent(event);
        // Restores the original coordinates so code after this dispatch sees the event as it
        // arrived.
        event.setLocation(touchPoint[0], touchPoint[1]);
        return handled;
    }

    public int getAngle() {
        return angle;
    }

    public View getView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Trigger redraw on all content when invalidating.
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        final int width = right - left;
        final int height = bottom - top;
        final View view;
        // Compute clip rect and rotation matrix when layout changes.
        if(this.layoutDirty || changed) {
            unrotatedRect.set(0, 0, width, height);
            rotationMatrix.setRotate(this.angle, unrotatedRect.centerX(), unrotatedRect.centerY());
            // Example: a 200x100 box at -90 turns about (100,50) into x 50..150, y -50..150.
            rotationMatrix.mapRect(rotatedRect, unrotatedRect);
            rotatedRect.round(clipRect);
            layoutDirty = false;
        }
        // Lay out rotated content.
        view = getView();
        if (null != view) {
            // The child can be larger than this view along one axis, which gives a negative
            // offset. Example: a 300x100 child in a 100x300 view gets offsets -100 and 100, and
            // the 90-degree draw rotation then fills the view exactly.
            final int offsetX = (width - view.getMeasuredWidth()) / 2;
            final int offsetY = (height - view.getMeasuredHeight()) / 2;
            view.layout(offsetX, offsetY, offsetX + view.getMeasuredWidth(),
                    offsetY + view.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View view = getView();

        if (null != view) {
            // Measure rotated content to fit in bounds.
            int measuredWidth;
            int measuredHeight;
            // Java's % keeps the sign, so -90 % 180 is -90, and abs is needed. 270 % 180 gives 90.
            if (Math.abs(this.angle % 180) == 90) {
                // The specs are passed swapped, because the child's width becomes this view's
                // height once rotated.
                measureChild(view, heightMeasureSpec, widthMeasureSpec);
                measuredWidth = resolveSize(view.getMeasuredHeight(), widthMeasureSpec);
                measuredHeight = view.getMeasuredWidth();
            }else if (Math.abs(this.angle % 180) == 0) {
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
                measuredWidth = resolveSize(view.getMeasuredWidth(), widthMeasureSpec);
                measuredHeight = view.getMeasuredHeight();
            }else {
                // Any other angle measures the child unconstrained and takes its rotated bounding
                // box. Example: a 100x50 child at 45 degrees gives ceil(70.71 + 35.36) = 107 for
                // both sides.
                measureChild(view, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredWidth = (int) Math.ceil(view.getMeasuredWidth() * Math.abs(Math.cos(getAngleRadians()))
                        + view.getMeasuredHeight() * Math.abs(Math.sin(getAngleRadians())));
                measuredHeight = (int) Math.ceil(view.getMeasuredWidth() * Math.abs(Math.sin(getAngleRadians()))
                        + view.getMeasuredHeight() * Math.abs(Math.cos(getAngleRadians())));
                measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
            }
            setMeasuredDimension(measuredWidth, resolveSize(measuredHeight, heightMeasureSpec));
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAngle(int angle) {
        if (this.angle != angle) {
            this.angle = angle;

            // Force layout pass and trigger a redraw.
            layoutDirty = true;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets alpha only on NeonTextView2 children. GONE children are skipped; invisible ones are
     * still changed.
     */
    public void setNeonAlpha(float alpha) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof NeonTextView2) {
                child.setAlpha(alpha);
            }
        }
    }

    /**
     * Can replace the hardware layer that NeonTextView.init sets.
     */
    public void setNeonLayerType(int layerType) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof NeonTextView2 || child instanceof NeonTextView) {
                child.setLayerType(layerType, null);
            }
        }
    }
}
