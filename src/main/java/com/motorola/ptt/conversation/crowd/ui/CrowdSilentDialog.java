/*
 * Asks the user to confirm switching crowd calls off. Confirming first notifies the optional
 * Callback, then stores false under the "preferences_crowd" preference, then calls maskServices on
 * the application's IP dispatch object with fixed arguments. Cancelling does nothing, and the
 * dialog cannot be dismissed by back or outside touch.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

public final class CrowdSilentDialog extends DialogFragment {

    public interface Callback {
        void onActivate();
    }

    /**
     * Kept only in this field and not saved in instance state, so a recreated dialog has no
     * listener until setListener is called again.
     */
    private Callback mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The activity is both the dialog's context and the SharedPreferences source captured by
        // the click handler.
        Activity activity = getActivity();

        return new AlertDialog.Builder(Objects.requireNonNull(activity))
                .setTitle(R.string.warn_silence_crowd_title)
                .setMessage(R.string.warn_silence_crowd_message)
                .setPositiveButton(R.string.disable_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs before the preference is written and services are
                        // masked, so it sees the state from before the change.
                        if(mListener != null) {
                            mListener.onActivate();
                        }
                        PreferenceManager.getDefaultSharedPreferences(activity)
                                .edit()
                                .putBoolean("preferences_crowd", false)
                                .apply();

                        MainApp.getInstance()
                                .getIpDispatch()
                                .maskServices(
                                        64,
                                        false,
                                        1);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for push-to-talk keys consumes them while the dialog is
                        // showing; other keys fall through to default handling.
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
