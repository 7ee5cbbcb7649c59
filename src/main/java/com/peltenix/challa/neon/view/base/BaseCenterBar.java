/*
 * A View subclass with no behaviour of its own; its constructors only let it be made in code or
 * inflated from XML, with or without a default style.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain bar view; its look comes from the layout (size and background).
 */
public class BaseCenterBar extends View {

    public BaseCenterBar(Context context) {
        super(context);
    }

    public BaseCenterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCenterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
