/*
 * Composite radio row that inflates a layout holding a RadioButton plus title and summary text,
 * and delegates the Checkable contract to that inner button. Tapping the root view checks the
 * button, or, when it is already checked, calls the listener directly so a repeat tap still
 * reports a selection. setRawChecked changes the state without notifying the listener.
 */
package com.motorola.ptt.settings.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.motorola.ptt.R;

/**
 * Custom View that accepts a title and summary as String attributes
 */
public final class TextualRadioButton extends ConstraintLayout implements Checkable {

  /**
   * Kept alongside the button's own listener so it can be called directly on repeat taps and
   * restored after setRawChecked.
   */
  private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
  private RadioButton mRadioButton;

  public TextualRadioButton(@NonNull Context context) {
    super(context);
    init(context, null);
  }

  public TextualRadioButton(@NonNull Context context,
      @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public TextualRadioButton(@NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attributeSet) {
    // Inflated into this view, so the child ids below resolve within it.
    inflate(context, R.layout.textual_radio_button_view, this);
    mRadioButton = findViewById(R.id.radioButton);
    // Without attributes, both texts keep their values from the layout.
    if (attributeSet != null) {
      TypedArray typedArray =
          context.obtainStyledAttributes(attributeSet, R.styleable.TextualRadioButton);
      TextView titleTextView = findViewById(R.id.title);
      // Styleable indices 0 and 1 supply the title and summary text respectively.
      titleTextView.setText(typedArray.getString(0));
      TextView summaryTextView = findViewById(R.id.summary);
      summaryTextView.setText(typedArray.getString(1));
      typedArray.recycle();
    }

    findViewById(R.id.root).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isChecked()) {
          // Why do we need this?
          // 1) Default behavior of RadioButton is to block onChecked event if isChecked == true
          // 2) CompoundButton doesn't provide an API to simulate onClick without triggering
          //    onCheckedChanged when it's not necessary
          mOnCheckedChangeListener.onCheckedChanged(mRadioButton, true);
        } else {
          // When unchecked, checking the button fires its listener through the normal path.
          setChecked(true);
        }
      }
    });
  }

  public void setOnCheckedChangeListener(
      CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
    mOnCheckedChangeListener = onCheckedChangeListener;
    mRadioButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
  }

  public CompoundButton getCompoundButton() {
    return mRadioButton;
  }

  @Override
  public void setChecked(boolean aBoolean) {
    mRadioButton.setChecked(aBoolean);
  }

  /**
   * Detaches the listener and disables the button while the state changes, then restores both, so
   * programmatic updates produce no callback.
   */
  public void setRawChecked(boolean checked) {
    mRadioButton.setEnabled(false);
    mRadioButton.setOnCheckedChangeListener(null);
    mRadioButton.setChecked(checked);
    mRadioButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
    mRadioButton.setEnabled(true);
  }

  @Override
  public boolean isChecked() {
    return mRadioButton.isChecked();
  }

  @Override
  public void toggle() {
    // Toggling never unchecks: a checked button stays checked, as radio semantics require.
    if (!isChecked()) {
      mRadioButton.setChecked(true);
    }
  }
}
