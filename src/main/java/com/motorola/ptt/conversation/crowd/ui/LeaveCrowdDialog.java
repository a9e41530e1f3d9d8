/*
 * Asks the user to confirm removing themselves from a crowd and calls the optional Callback's
 * onLeave when they answer yes. Answering no, pressing back or touching outside closes it with no
 * callback.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;

import java.util.Objects;

public final class LeaveCrowdDialog extends DialogFragment {

    public interface Callback {
        void onLeave();
    }

    /**
     * Not kept across recreation; setListener must be called on each new instance for onLeave to
     * be delivered.
     */
    private Callback mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = Objects.requireNonNull(getActivity());

        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.warn_remove_self_title)
                .setMessage(R.string.warn_remove_self_message)
                .setNegativeButton(R.string.no_label, null)
                .setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check lets the dialog be shown without a listener, in which
                        // case "yes" only closes it.
                        if(mListener != null) {
                            mListener.onLeave();
                        }
                    }
                })
                .create();
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

}
