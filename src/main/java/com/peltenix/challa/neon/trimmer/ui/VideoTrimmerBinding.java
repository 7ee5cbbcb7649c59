/*
 * Data-binding base for the trimmer layout. It exposes the layout's VideoTrimmerView as a final
 * field, which subclasses set through the protected constructor.
 */
package com.peltenix.challa.neon.trimmer.ui;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.peltenix.challa.neon.videotrim.VideoTrimmerView;

public abstract class VideoTrimmerBinding extends ViewDataBinding {
  public final VideoTrimmerView trimmerView;

  protected VideoTrimmerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      VideoTrimmerView trimmerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.trimmerView = trimmerView;
  }
}
