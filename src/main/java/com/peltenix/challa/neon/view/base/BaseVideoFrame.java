/*
 * Holds the editor's video surface and the template layer above it in a plain FrameLayout, so
 * later children draw over earlier ones; both constructors only pass their arguments through to
 * FrameLayout.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The editor's video area: a frame that holds the video surface and the template layer above it.
 */
public class BaseVideoFrame extends FrameLayout {

    public BaseVideoFrame(Context context) {
        super(context);
    }

    public BaseVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
