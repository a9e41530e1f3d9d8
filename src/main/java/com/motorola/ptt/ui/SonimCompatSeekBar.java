package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

public final class SonimCompatSeekBar extends AppCompatSeekBar {
  /**
   * Guards against early calls during construction.
   * Due to the super class initialization set the thumb via setThumb, the drawableStateChanged method is called
   * before the initialization of subclasses is complete.
   */
  private boolean mInitialized = true;

  public SonimCompatSeekBar(Context context) {
    super(context);
  }

  public SonimCompatSeekBar(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SonimCompatSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void drawableStateChanged() {
    // Field initializers run after the super constructor, so the flag is still false while the
    // superclass sets the thumb and the call is skipped.
    if (mInitialized) {
      super.drawableStateChanged();
    }
  }
}
