/*
 * Asks the user to confirm deleting a crowd and calls the optional Callback's onDelete when they
 * accept. Cancel closes the dialog with no action, and the dialog stays cancelable by back and
 * outside touch.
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

public final class DeleteCrowdDialog extends DialogFragment {

    public interface Callback {
        void onDelete();
    }

    /**
     * Not saved with the fragment; after recreation it is null until setListener is called again,
     * and confirming then does nothing.
     */
    private Callback mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Throws if the fragment is not attached to an activity when the dialog is built.
        Context ctx = Objects.requireNonNull(getActivity());

        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.crowd_delete)
                .setMessage(R.string.crowd_delete_confirm)
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion itself belongs to the listener; this dialog only reports
                        // the choice.
                        if(mListener != null) mListener.onDelete();
                    }
                })
                .create();
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

}
