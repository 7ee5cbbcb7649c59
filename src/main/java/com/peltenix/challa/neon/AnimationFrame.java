/*
 * A NeonView with nothing added: each constructor passes its context, attributes and default style
 * straight to NeonView, so it can be built from code or layout XML just as NeonView is.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view_base.NeonView;

public class AnimationFrame extends NeonView {

    public AnimationFrame(final Context context) {
        super(context);
    }

    public AnimationFrame(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationFrame(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
