/*
 * Tells the user a crowd has no participants and offers to delete it, reporting acceptance through
 * the optional Callback's onDelete. It cannot be dismissed by back or outside touch, so the user
 * must pick delete or cancel, and push-to-talk key presses are consumed while it is open.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;
import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

public final class EmptyCrowdDialog extends DialogFragment {

    public interface Callback {
        void onDelete();
    }

    /**
     * Held only in this field; a recreated dialog reports nothing until setListener is called
     * again.
     */
    private Callback mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = Objects.requireNonNull(getActivity());

        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.crowd_confirmation)
                .setMessage(R.string.crowd_no_participants_message)
                .setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, choosing delete only closes the dialog.
                        if (mListener != null) mListener.onDelete();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consuming push-to-talk keys here keeps those presses from being handled
                        // elsewhere while the dialog is open.
                        return PttUtils.isPttKeycode(keyCode, getContext());
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .setCancelable(false)
                .create();
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

}
