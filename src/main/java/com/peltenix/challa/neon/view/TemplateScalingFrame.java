/*
 * A view with the standard code, attributes and default-style constructors, so it can be created
 * in code or inflated from XML. Each one forwards unchanged to BaseScalingFrame.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view.base.BaseScalingFrame;

public class TemplateScalingFrame extends BaseScalingFrame {
    public TemplateScalingFrame(Context context) {
        super(context);
    }

    public TemplateScalingFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateScalingFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
