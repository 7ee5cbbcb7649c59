/*
 * BaseFrame subclass that only forwards its two constructors, for creation in code or from XML.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view_base.BaseFrame;

public class VideoFrame extends BaseFrame {
  public VideoFrame(Context context) {
    super(context);
  }

  public VideoFrame(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
