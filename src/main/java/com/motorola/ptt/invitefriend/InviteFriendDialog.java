package com.motorola.ptt.invitefriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.util.InvitationUtils;

import java.util.Objects;

/**
 * Display alert dialog to user to choose to invite a friend or just display an alert message
 * when 'Invite a friend' is disabled
 */
public final class InviteFriendDialog extends DialogFragment {

    private static final String TAG = "InviteFriendDialog";
    private static final String MESSAGE_ID = "message_id";
    private static final String SHOW_INVITE_BUTTON = "show_invite_button";

    /**
     * Creates a new instance of {@link InviteFriendDialog} to send invitations by e-mail or by SMS.
     * @param messageId ID from {@link android.content.res.Resources} containing the message to be
     * displayed on this dialog
     * @return A new instance of {@link InviteFriendDialog} dialog to send invitations.
     */
    public static InviteFriendDialog newInstance(int messageId) {
        // Defaults to showing the invite button. It still appears only if the invite feature is
        // on.
        return newInstance(messageId, true);
    }

    /**
     * Creates a new instance of {@link InviteFriendDialog} to send invitations by e-mail or by SMS.
     * @param messageId ID from {@link android.content.res.Resources} containing the message to be
     * displayed on this dialog
     * @param showInviteButton Indicate to show the InviteFriend Button if available. Default is
     * true
     * @return A new instance of {@link InviteFriendDialog} dialog to send invitations.
     */
    public static InviteFriendDialog newInstance(int messageId, boolean showInviteButton) {
        // The values go into the arguments bundle so they survive when the fragment is recreated
        // through its no-argument constructor.
        Bundle b = new Bundle();
        b.putInt(MESSAGE_ID, messageId);
        b.putBoolean(SHOW_INVITE_BUTTON, showInviteButton);
        InviteFriendDialog d = new InviteFriendDialog();
        d.setArguments(b);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity a = getActivity();
        Objects.requireNonNull(a);
        Context context = a;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.operation_not_allowed);
        Bundle b = getArguments();
        Objects.requireNonNull(b);
        int messageId = b.getInt(MESSAGE_ID);
        AlertDialog.Builder dialogBuilder = builder.setMessage(messageId).setCancelable(false);

        // The invite button needs both the feature flag and the argument. A missing
        // SHOW_INVITE_BUTTON argument counts as true. Otherwise only an OK button is shown.
        if (MainApp.isInviteFriendsFeatureOn() && getArguments()
                .getBoolean(SHOW_INVITE_BUTTON, true)) {
            // A null listener means Cancel only dismisses the dialog.
            dialogBuilder.setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(R.string.send_invite,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showInviteFriendsChoiceMode();
                                }
                            });
        } else {
            dialogBuilder.setPositiveButton(R.string.ok_label, null);
        }

        return dialogBuilder.create();
    }

    /**
     * Starts the dialog that allows user to chooses what kind of software he wants to use to
     * invite a friend (eg. chooses between e-mail applications and SMS applications
     */
    private void showInviteFriendsChoiceMode() {

        // The activity is captured here because the item listener runs after this fragment's own
        // dialog has been dismissed by the positive button. By then getActivity() may return null.
        final Activity activity = getActivity();

        // Index order matters. The click handler treats index 0 as e-mail and any other index as
        // SMS.
        final String[] itemModes = new String[2];
        itemModes[0] = getString(R.string.email);
        itemModes[1] = getString(R.string.messaging);

        // The invitation text is built once and shared by both channels. It is formatted with the
        // download string and the dispatch id.
        final String data = getString(R.string.invitation,
                getString(R.string.omega_server_download),
                MainApp.getInstance().ipDispatch.getDispatchId());

        Objects.requireNonNull(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.invite_title)
                .setItems(itemModes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 0 falls through to SMS.
                        if (which == 0) {
                            AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.Email);
                            InvitationUtils.openEmailApp(activity,
                                    activity.getString(R.string.invite_subject), data);
                        } else {
                            AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.SMS);
                            InvitationUtils.openSmsApp(activity, data);
                        }
                    }
                }).show();
    }

}
