/*
 * A NeonBarView with nothing added: each constructor passes its context, attributes and default
 * style straight to NeonBarView, so it is created from code or layout XML like its parent.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view_base.NeonBarView;

public class CenterBar extends NeonBarView {

    public CenterBar(final Context context) {
        super(context);
    }

    public CenterBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
