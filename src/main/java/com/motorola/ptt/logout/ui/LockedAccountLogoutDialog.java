/*
 * Asks for the account password before logging out, using a custom layout with a password field
 * wrapped in a TextInputLayout. The host activity must implement ConfirmPasswordDialogListener.
 * Each press of the log-out button hands the typed text to it, and a rejected password shows an
 * error under the field while the dialog stays open. Typing again clears that error.
 */
package com.motorola.ptt.logout.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.motorola.ptt.R;

import java.util.Objects;

public class LockedAccountLogoutDialog extends DialogFragment {

    /**
     * Host context cast in onAttach; it is consulted on every positive-button press.
     */
    private ConfirmPasswordDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity a = getActivity();
        Objects.requireNonNull(a);
        LayoutInflater inflater = ((FragmentActivity) a).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.locked_account_layout, null);
        final EditText editText = dialogView.findViewById(R.id.locked_account_password_edit_text);
        final TextInputLayout mPasswordTextInputLayout = dialogView.findViewById(R.id.locked_account_input_text_layout);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown error, so the message from a rejected attempt disappears
                // as soon as the user retypes.
                mPasswordTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The positive button is built with no listener and replaced after show. A listener passed
        // to the builder would dismiss the dialog on every press, even on a wrong password.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.log_out)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.log_out, null)
                .create();
        // show must come before getButton, because the dialog's buttons do not exist until it is
        // shown and getButton would return null.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a false result is handled; on acceptance this handler does not
                        // dismiss the dialog or do anything else itself.
                        if (!mListener.onPasswordEntered(editText.getText().toString())) {
                            mPasswordTextInputLayout.setError(
                                    getString(R.string.invalid_password_error));
                        }
                    }
                });
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (ConfirmPasswordDialogListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ConfirmPasswordDialogListener");
        }
    }
}
