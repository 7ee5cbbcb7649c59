/*
 * A NeonCircleView with nothing added: each constructor passes its context, attributes and default
 * style straight to NeonCircleView, so it can be created from code or layout XML like its parent.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view_base.NeonCircleView;

public class CircleItem extends NeonCircleView {

    public CircleItem(final Context context) {
        super(context);
    }

    public CircleItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleItem(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
