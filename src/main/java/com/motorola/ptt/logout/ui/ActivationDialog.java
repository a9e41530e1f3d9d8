/*
 * Shows an alert telling the user the app is deactivated and offers to activate it again or leave.
 * The host activity must implement OnActivationListener, which is bound in onAttach and told when
 * activation succeeds. Choosing cancel finishes the host activity instead.
 */
package com.motorola.ptt.logout.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.permission.PermissionManager;

import java.util.Objects;

/**
 * <p>
 * Shows a dialog when the NDM is desactivated. Gives the possibility to reactivate the app if
 * the user really wants to.
 * </p>
 */
public class ActivationDialog extends DialogFragment {

    /**
     * Set only in onAttach, from the host context.
     */
    private OnActivationListener mListener;

    /**
     * Listener for some events like the user has activated the NDM
     */
    public interface OnActivationListener {

        /**
         * Notified when user activate the NDM again
         */
        public void onActivated();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the host up front makes a missing interface fail as soon as the dialog is
        // attached, with a message naming the host, rather than later on a button press.
        try {
            mListener = (OnActivationListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnActivationListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity a = getActivity();
        Objects.requireNonNull(a);
        Context context = a;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.deactivated_dialog_title, getString(R.string.app_name)));
        builder.setMessage(getString(R.string.deactivated_dialog_message,
                getString(R.string.app_name)));
        builder.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Activation goes ahead only if the mandatory permissions check passes; when it
                // returns false, nothing is enabled or reported here.
                if (PermissionManager.hasMandatoryPermissions(getActivity(), 100)) {
                    // The enabled flag is stored before the listener is told, so the host already
                    // sees the account enabled inside onActivated.
                    NdmAccount.setNdmEnabled(true);
                    if (mListener != null) {
                        mListener.onActivated();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getActivity can be null once the fragment is detached, so finish is skipped in
                // that case.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return builder.create();
    }
}
