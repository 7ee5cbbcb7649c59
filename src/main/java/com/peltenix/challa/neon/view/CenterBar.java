/*
 * A view with the standard code, attributes and default-style constructors. Each one only forwards
 * to BaseCenterBar, which supplies all of its behaviour.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view.base.BaseCenterBar;

public class CenterBar extends BaseCenterBar {
    public CenterBar(Context context) {
        super(context);
    }

    public CenterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
