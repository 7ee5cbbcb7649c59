/*
 * ScalingFrame subclass whose three constructors only forward to the matching super constructors,
 * so it can be created in code or inflated from XML, with or without a style.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.util.AttributeSet;

import com.peltenix.challa.neon.view_base.ScalingFrame;

public class TemplateScalingFrame extends ScalingFrame {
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
