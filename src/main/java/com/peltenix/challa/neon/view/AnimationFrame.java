/*
 * A view with the three standard Android constructors, so it can be built in code or inflated from
 * XML. Every constructor passes straight to AnimatedDragLayout.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view.base.AnimatedDragLayout;

public class AnimationFrame extends AnimatedDragLayout {
    public AnimationFrame(Context context) {
        super(context);
    }

    public AnimationFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
