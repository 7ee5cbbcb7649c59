/*
 * A view that can be created in code or inflated from XML with attributes. Both constructors only
 * pass their arguments to BaseVideoFrame, which supplies all behaviour.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view.base.BaseVideoFrame;

public class VideoFrame extends BaseVideoFrame {

    public VideoFrame(Context context) {
        super(context);
    }

    public VideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
