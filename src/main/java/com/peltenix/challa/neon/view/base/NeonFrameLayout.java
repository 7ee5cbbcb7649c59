/*
 * FrameLayout that passes an alpha or layer type down through its view tree. Each child that is
 * not GONE is handled by type: neon text views get the value directly, nested NeonLinearLayout and
 * NeonFrameLayout children recurse, and other views are skipped. NeonLinearLayout has the same two
 * methods, so either container can hold the other.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NeonFrameLayout extends FrameLayout {

    public NeonFrameLayout(Context context) {
        super(context);
    }

    public void setNeonAlpha(float a) {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            // Only GONE children are skipped; INVISIBLE ones are still updated.
            if (child.getVisibility() == View.GONE) { continue; }

            // Alpha reaches only NeonTextView2, whereas the layer type also reaches NeonTextView.
            if (child instanceof NeonTextView2) {
                child.setAlpha(a);
            } else if (child instanceof NeonLinearLayout) {
                ((NeonLinearLayout)child).setNeonAlpha(a);
            } else if (child instanceof NeonFrameLayout) {
                ((NeonFrameLayout)child).setNeonAlpha(a);
            }
        }
    }

    public void setNeonLayerType(int t) {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) { continue; }

            if (child instanceof NeonTextView2 || child instanceof NeonTextView) {
                // t is one of View.LAYER_TYPE_NONE, SOFTWARE or HARDWARE; a null paint uses the
                // default layer paint.
                child.setLayerType(t, null);
            } else if (child instanceof NeonLinearLayout) {
                ((NeonLinearLayout)child).setNeonLayerType(t);
            } else if (child instanceof NeonFrameLayout) {
                ((NeonFrameLayout)child).setNeonLayerType(t);
            }
        }
    }


}
