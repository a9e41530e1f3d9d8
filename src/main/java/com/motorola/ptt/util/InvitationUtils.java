/*
 * Launches the device's SMS or email composer with a prefilled message, and shows a short toast
 * instead when no app can take the intent.
 */
package com.motorola.ptt.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.motorola.ptt.R;

public class InvitationUtils {

    private static final String TAG = "InvitationUtils";

    public static void openSmsApp(Context context, String message) {
        // An empty number string makes the URI plain smsto:, so the composer opens with no
        // recipient.
        openSmsApp(context, "", message);
    }

    public static void openSmsApp(Context context, String phoneNumbers, String message) {
        Uri smsToUri = Uri.parse("smsto:" + phoneNumbers);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", message);
        // The intent carries no new-task flag, so the context should be an Activity.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.sms_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openEmailApp(Context context, String subject, String message) {
        // A mailto: URI with no address limits ACTION_SENDTO to email apps. The chooser titled
        // with invite_via then lets the user pick one.
        Intent intent = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message);

        String emailInvite = context.getString(R.string.invite_via);
        intent = Intent.createChooser(intent, emailInvite);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.email_app_not_found, Toast.LENGTH_SHORT).show();
        }

    }
}
