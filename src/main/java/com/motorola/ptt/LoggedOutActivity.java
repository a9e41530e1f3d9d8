/*
 * Shows one alert dialog chosen by the launching intent, in an activity whose only visible content
 * is that dialog and which ends when the dialog goes away. onCreate reads the dialog type, title
 * and message extras into fields, then calls showDialog, which makes the framework call
 * onCreateDialog to build the matching AlertDialog. Every built dialog gets this activity as its
 * dismiss listener, so any dismissal reaches onDismiss and finishes the activity. A
 * default-preferences listener, registered in onCreate and unregistered in onDestroy, also
 * finishes the activity when the stored headset-plugged flag turns false.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.dialogs.ui.ThemeDialogButton;
import com.motorola.ptt.settings.ui.ChangePasswordActivity;
import com.motorola.ptt.settings.ui.OneTouchSettingsActivity;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.subscription.HowToSubscribeActivity;
import com.motorola.ptt.util.AccountUtils;

public class LoggedOutActivity extends BaseActivity
        implements DialogInterface.OnDismissListener {

    public static final String DLG_TYPE = "dlg_type";
    public static final String DLG_TITLE = "dlg_title";
    public static final String DLG_MESSAGE = "dlg_message";
    /**
     * Stay empty unless the intent carries the matching extra, so dialogs that use them never get
     * a null title or message from a missing extra.
     */
    private String mTitle = "";
    private String mMessage = "";
    /**
     * Remembers which managed dialog was requested so onDestroy can remove it; ID_NO_DIALOG means
     * none.
     */
    private int mDialogId = ID_NO_DIALOG;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * anonymous listener passed inline could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key) {
                    if ("preference_headset_is_plugged".equals(key)) {
                        boolean isHeadsetPlugged = sharedPreferences.getBoolean(
                                "preference_headset_is_plugged", false);

                        // Only the change to unplugged closes the screen; plugging in, or any
                        // other key, leaves it open.
                        if (!isHeadsetPlugged) {
                            finish();
                        }
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        // Zero enter and exit animations, repeated in finish, so the activity appears and
        // disappears as just its dialog.
        overridePendingTransition(0, 0);

        final Intent intent = getIntent();

        if (intent.hasExtra(DLG_TITLE)) {
            mTitle = intent.getStringExtra(DLG_TITLE);
        }

        if (intent.hasExtra(DLG_MESSAGE)) {
            mMessage = intent.getStringExtra(DLG_MESSAGE);
        }
        // With no DLG_TYPE extra this is ID_NO_DIALOG, for which onCreateDialog matches no case
        // and returns null.
        mDialogId = intent.getIntExtra(DLG_TYPE, ID_NO_DIALOG);
        showDialog(mDialogId);
    }

    public static final int ID_NO_DIALOG = -1;
    public static final int ID_LOGGED_OUT_DIALOG = 0;
    public static final int ID_NOT_AUTHORIZED_DIALOG = 1;
    public static final int ID_SIM_BLOCKED_DIALOG = 2;
    public static final int ID_DIG_BLOCKED_DIALOG = 3;
    public static final int ID_CHANGE_PASSWORD_DIALOG = 4;
    public static final int ID_SUBSCRIPTION_EXPIRED_DIALOG = 5;
    public static final int ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG = 6;
    public static final int ID_LOGIN_TIMEOUT_FAILURE = 7;
    public static final int ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG = 8;
    public static final int ID_SUBSCRIPTION_PENDING_DIALOG = 9;
    public static final int ID_HEADSET_SHORTCUT_DIALOG = 10;
    public static final int ID_ACCOUNT_REMOVED = 11;
    public static final int ID_BILLING_ISSUE = 12;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Buttons such as those of the headset dialog call finish themselves, and the dialog can
        // then be dismissed while the activity is going away; this check keeps finish from running
        // twice.
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any real id is 0 or higher, so this drops the managed dialog only when one was requested
        // and then resets the id so it is not removed again.
        if (mDialogId > ID_NO_DIALOG) {
            removeDialog(mDialogId);
            mDialogId = ID_NO_DIALOG;
        }

        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        AlertDialog dlg = null;

        // Each case builds one dialog; ids outside the constants leave dlg null and nothing gets a
        // dismiss listener.
        switch (id) {
            case ID_LOGGED_OUT_DIALOG:
                builder = new AlertDialog.Builder(this);

                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(LoggedOutActivity.this, SettingsActivity.class));
                    }
                });

                dlg = builder.create();
                break;
            case ID_NOT_AUTHORIZED_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                // OK opens the settings screen; the dialog is then dismissed too, so onDismiss
                // finishes this activity behind it.
                builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Account account = AccountHelper
                                .getCurrentAccount(MainApp.getInstance());
                        // With no current account the login intent gets a null name and a false
                        // flag, and the login-attempt state is not saved.
                        if (account != null) {
                            MainApp.getInstance()
                                    .saveLoginAttemptState(2);
                        }

                        Intent intent =
                                NdmAccount.getAutoLoginIntent(account == null ? null :
                                        account.name, "com.motorola.ptt",
                                        account != null);
                        // Set after the intent is built, so automatic login stays off even if
                        // getAutoLoginIntent sets this extra.
                        intent.putExtra("EXTRA_AUTO_LOGIN", false);
                        startActivity(intent);
                    }
                });
                // Not cancelable, so Back cannot close it; the user has to press OK and go through
                // the login intent.
                builder.setCancelable(false);
                dlg = builder.create();
                break;

            case ID_SIM_BLOCKED_DIALOG:
                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(this);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    // Only the OK button clears show_blocked_sim_dialog; closing the dialog
                    // another way leaves the flag as it was.
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("show_blocked_sim_dialog",
                                false);
                        editor.apply();
                    }
                });
                dlg = builder.create();
                break;
            case ID_DIG_BLOCKED_DIALOG:
            case ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                // A null listener still lets the button dismiss the dialog, which finishes the
                // activity through onDismiss.
                builder.setPositiveButton(R.string.ok_label, null);
                dlg = builder.create();
                break;
            case ID_CHANGE_PASSWORD_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setNegativeButton(R.string.not_now_label, null);
                builder.setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changePassword();
                    }
                });
                dlg = builder.create();
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);

                // Written when the dialog is created, not when a button is pressed, so the flag is
                // true even if the user picks "not now".
                final SharedPreferences.Editor prefEditor =
                        PreferenceManager.getDefaultSharedPreferences(this).edit();
                prefEditor.putBoolean("preference_change_password_dialog",
                        true);
                prefEditor.apply();
                break;
            case ID_SUBSCRIPTION_EXPIRED_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes the account and clears local user data before opening the
                        // welcome screen, so that screen starts with no signed-in user; the dialog
                        // cannot be cancelled, so OK is the only way out.
                        AccountHelper.removeAccount(LoggedOutActivity.this);

                        if (MainApp.isMigrationConsidered()) {
                            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                        }

                        AccountHelper.clearLocalUserData(LoggedOutActivity.this);
                        startActivity(new Intent(LoggedOutActivity.this,
                                WelcomeActivity.class));
                    }
                });
                dlg = builder.create();
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);
                break;
            case ID_SUBSCRIPTION_PENDING_DIALOG:
                builder = new AlertDialog.Builder(this);
                // Unlike most cases this ignores mTitle and mMessage and takes its text from
                // resources and AccountUtils.
                builder.setTitle(R.string.suspended_account_error_title);
                builder.setMessage(AccountUtils.getAccountErrorMessage(this));

                // Each button logs its own analytics action before doing anything else; Dismiss
                // does nothing more.
                builder.setNegativeButton(R.string.dismiss_label, (dialog, which) ->
                        AnalyticsWrapper.logSubscriptionPendingAction(
                                AnalyticsWrapper.SubscriptionPendingAction.DIALOG_DISMISS));

                builder.setPositiveButton(R.string.how_label, (dialog, which) -> {
                    AnalyticsWrapper.logSubscriptionPendingAction(
                            AnalyticsWrapper.SubscriptionPendingAction.DIALOG_HOW);
                    startActivity(new Intent(LoggedOutActivity.this,
                            HowToSubscribeActivity.class));
                });
                dlg = builder.create();
                break;
            case ID_LOGIN_TIMEOUT_FAILURE:
            case ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label, null);
                dlg = builder.create();
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);
                break;
            case ID_HEADSET_SHORTCUT_DIALOG:
                // Uses an inflated layout with its own buttons instead of builder buttons, so
                // those buttons do not dismiss the dialog; each one finishes the activity itself.
                final View view = LayoutInflater.from(this).inflate(
                        R.layout.dialog_headset_shortcut, null);
                final ThemeDialogButton dismissButton =
                        view.findViewById(R.id.button_dismiss);
                final ThemeDialogButton configureButton =
                        view.findViewById(R.id.button_configure);
                final TextView descriptionTextView =
                        view.findViewById(com.motorola.mototalk.R.id.text_view_description);
                final Intent configIntent =
                        new Intent(this, OneTouchSettingsActivity.class);
                final CheckBox checkBox =
                        view.findViewById(R.id.checkbox_never_show_again);
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(this);
                descriptionTextView.setText(getString(
                        R.string.shortcut_dialog_description, getString(R.string.app_name)));

                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checkbox means never show again, so the stored value is its inverse:
                        // checked stores false for preference_show_shortcut_dialog, unchecked
                        // stores true.
                        boolean preferenceValue = !checkBox.isChecked();

                        preferences.edit().putBoolean(
                                "preference_show_shortcut_dialog",
                                preferenceValue).apply();
                        finish();
                    }
                });

                configureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean preferenceValue = !checkBox.isChecked();
                        preferences.edit().putBoolean(
                                "preference_show_shortcut_dialog",
                                preferenceValue).apply();

                        // Started with FLAG_ACTIVITY_NEW_TASK because this activity finishes right
                        // after the start.
                        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(configIntent);
                        finish();
                    }
                });

                dlg = new AlertDialog.Builder(this).create();
                dlg.setView(view);
                // Shown here as well as by the showDialog call that led to this method.
                dlg.show();
                break;
            case ID_ACCOUNT_REMOVED:
            case ID_BILLING_ISSUE:
                // Both ids share the title and buttons; only the message differs, picked by the id
                // below.
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.carrier_account_removed_title);
                builder.setMessage(id == ID_ACCOUNT_REMOVED
                        ? R.string.carrier_account_removed_message
                        : R.string.account_billing_issue_message);


                builder.setNegativeButton(R.string.dismiss_label, (dialog, which) ->
                        dialog.dismiss());

                builder.setPositiveButton(R.string.how_label, (dialog, which) ->
                        startActivity(new Intent(LoggedOutActivity.this,
                                HowToSubscribeActivity.class)));
                dlg = builder.create();
                break;
        }

        // Attaching this activity as dismiss listener is what ties the dialog's lifetime to the
        // activity's.
        if (dlg != null) {
            dlg.setOnDismissListener(this);
        }

        return dlg;
    }

    private void changePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // Opens the password change screen with the newAccount extra set to true.
        intent.putExtra("newAccount", true);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives MainApp.handleKey the key first; the default handling runs only when it returns
        // false.
        return MainApp.handleKey(this, keyCode, event) ||
                super.onKeyDown(keyCode, event);
    }
}
