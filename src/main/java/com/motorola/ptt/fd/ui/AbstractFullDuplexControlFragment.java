/*
 * Base for the control panels of the full-duplex call screen: it wires the layout's hang-up button
 * to a listener of type T supplied from outside, and leaves enabling or disabling buttons to
 * subclasses. setFullDuplexControlListener must be called before the button can be pressed,
 * because the click goes to the listener without a null check.
 */
package com.motorola.ptt.fd.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;

public abstract class AbstractFullDuplexControlFragment<T extends FullDuplexControlListener>
        extends Fragment {

    ImageButton mHangUpButton;
    T mListener;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHangUpButton = (ImageButton) view.findViewById(R.id.hangup_call_button);
        mHangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHangUpClicked();
            }
        });
    }

    protected void onHangUpClicked() {
        mListener.onHangUpClicked();
    }

    public void setFullDuplexControlListener(T l) {
        mListener = l;
    }

    /**
     * Consumes the call key so the host activity reports it handled; every other key returns
     * false.
     */
    public boolean onKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
          return true;
        }
        return false;
    }

    protected abstract void setButtonsEnabled(boolean enable);
}
