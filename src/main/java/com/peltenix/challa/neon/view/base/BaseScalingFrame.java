/*
 * A FrameLayout that adds only an even scale setter, a refresh that lays out and redraws, and a
 * static touch switch read by other code.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame a template is inflated into. AnimatedDragLayout drags, pinch-scales and rotates it as
 * its first child; the scale is the view's own scaleX and scaleY.
 */
public class BaseScalingFrame extends FrameLayout {

    public BaseScalingFrame(Context context) {
        super(context);
    }

    public BaseScalingFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseScalingFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always true: AnimatedDragLayout drags, scales and rotates the frame (false would leave its
     * touches unhandled).
     */
    public static boolean getEnableTouch() {
        return true;
    }

    /**
     * Scales the frame evenly about its pivot and lays it out again.
     */
    public void setScale(float scale) {
        // scaleX and scaleY are a drawing transform about the pivot, which is the view centre
        // unless set otherwise, so the layout size itself does not change; refresh then lays out
        // and redraws.
        setScaleX(scale);
        setScaleY(scale);
        refresh();
    }

    /**
     * Lays the frame out and draws it again, after a scale or content change.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }
}
