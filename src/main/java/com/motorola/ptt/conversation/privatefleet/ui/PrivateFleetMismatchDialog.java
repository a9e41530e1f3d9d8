/*
 * Builds a plain alert reporting a private fleet mismatch, with a title, a message and one button
 * that only closes it; the builder is marked non-cancelable.
 */
package com.motorola.ptt.conversation.privatefleet.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;

import java.util.Objects;

public class PrivateFleetMismatchDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull throws NullPointerException if the dialog is created while not attached
        // to an activity.
        Context context = Objects.requireNonNull(getActivity());
        return new AlertDialog.Builder(context).setTitle(R.string.sorry)
                .setMessage(R.string.private_fleet_mismatch_error)
                .setNegativeButton(R.string.got_it, null)
                .setCancelable(false).create();
    }
}
