/*
 * LinearLayout that passes an alpha or layer type down to its neon text views and into nested
 * NeonLinearLayout and NeonFrameLayout children, matching NeonFrameLayout so the two can nest in
 * either order. Children that are GONE are skipped.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class NeonLinearLayout extends LinearLayout {

    public NeonLinearLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    public void setNeonAlpha(float a) {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            // INVISIBLE children are still updated; only GONE ones are skipped.
            if (child.getVisibility() == View.GONE) { continue; }

            // Only NeonTextView2 receives the alpha; views of other types are left unchanged.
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

            // The layer type goes to both text view types, each with the default layer paint.
            if (child instanceof NeonTextView2 || child instanceof NeonTextView) {
                child.setLayerType(t, null);
            } else if (child instanceof NeonLinearLayout) {
                ((NeonLinearLayout)child).setNeonLayerType(t);
            } else if (child instanceof NeonFrameLayout) {
                ((NeonFrameLayout)child).setNeonLayerType(t);
            }
        }
    }
}
