/*
 * Shows the incoming full-duplex call screen with answer and hang-up buttons. An answer from
 * either the on-screen button or the hardware call key goes to the listener held by the base
 * class. A hang-up here is logged as a reject KPI before the base class handles it.
 */
package com.motorola.ptt.fd.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ViewUtils;

public final class FullDuplexAnswerFragment extends
        AbstractFullDuplexControlFragment<FullDuplexAnswerListener> {

  private ImageButton mAnswerButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_full_duplex_answer, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mAnswerButton = view.findViewById(R.id.answer_call_button);
    // Focus starts on the answer button so a key-driven device can answer without navigating
    // first.
    mAnswerButton.requestFocus();

    mAnswerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onAnswerClicked();
      }
    });
  }

  @Override
  public void setButtonsEnabled(boolean enabled) {
    ViewUtils.setViewEnabledAnimated(enabled, mHangUpButton, mAnswerButton);
  }

  @Override
  protected void onHangUpClicked() {
    OLog.customerKpi("FULL_DUPLEX_REJECT", Dispatch.Technology.OMICRON);
    super.onHangUpClicked();
  }

  @Override
  public boolean onKeyDown(int keyCode) {

    // Only the call key is consumed; returning false for any other code lets the caller handle it.
    switch (keyCode) {
      case KeyEvent.KEYCODE_CALL:
        mListener.onAnswerClicked();
        return true;
    }

    return false;
  }
}
