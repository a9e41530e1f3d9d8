/*
 * Confirmation bar with two buttons: send reports onAccept and cancel reports onCancel. If the
 * fragment is destroyed before either is pressed, the listener gets onIgnore instead. The prompt
 * text id and the dismissible flag travel in the fragment arguments.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.StringRes;

import com.motorola.ptt.R;

public class ConfirmationControlBar extends TextControlBar<ConfirmationControlBarListener> {
    private static final String ARGUMENT_DISMISSIBLE = "argument_dismissible";
    /**
     * Stays true until either button is pressed, and onDestroy reads it to decide whether to send
     * onIgnore.
     */
    private boolean mNoAnswer = true;

    public static ConfirmationControlBar newInstance(@StringRes int textId) {
        // The single-argument form always creates a dismissible bar.
        return newInstance(textId, true);
    }

    public static ConfirmationControlBar newInstance(@StringRes int textId, boolean dismissible) {
        Bundle args = new Bundle();
        args.putInt("text", textId);
        args.putBoolean(ARGUMENT_DISMISSIBLE, dismissible);

        ConfirmationControlBar fragment = new ConfirmationControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setRightButton(R.drawable.button_send, R.string.talkback_send_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAccept();
                mNoAnswer = false;
            }
        });

        setLeftButton(R.drawable.button_cancel, R.string.talkback_cancel_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel();
                mNoAnswer = false;
            }
        });
        // Initial focus goes to the send button.
        mRightButton.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A listener that is already gone skips onIgnore.
        if (mNoAnswer && mListener != null) {
            mListener.onIgnore();
        }
    }

    @Override
    public boolean isDismissible() {
        boolean response = false;
        // A bar without arguments reports itself as not dismissible.
        if (getArguments() != null) {
            response = getArguments().getBoolean(ARGUMENT_DISMISSIBLE);
        }
        return response;
    }
}
