/*
 * A view with the standard code, attributes and default-style constructors. Each one only forwards
 * to ColorBarView, which supplies all of its behaviour.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view.base.ColorBarView;

public class CircleItem extends ColorBarView {
    public CircleItem(Context context) {
        super(context);

    }

    public CircleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
