/*
 * Keeps the app's per-account secrets in the Android AccountManager and drives the account
 * lifecycle. Three values are stored as user data on the first account of the app's account type,
 * each masked with the SHA-1 digest of the account password and then Base64-encoded, so reads and
 * writes depend on whichever password is set at the time of the call. validateSubscriberId
 * compares the SIM serial with the saved one and either starts first activation or wipes the
 * stored credentials through revalidateNdmAccount. clearLocalUserData resets preferences and
 * in-memory components, while removeAccount clears database tables in a background task and
 * deletes the account.
 */
package com.motorola.ptt.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.SwitchWidget;
import com.motorola.ptt.capabilities.CapabilitiesDao;
import com.motorola.ptt.cdr.OmegaCdrManager;
import com.motorola.ptt.contacts.discovery.LastSentContacts;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.TelephonyUtils;

import java.security.MessageDigest;
import java.util.Objects;

public class AccountHelper {
    private static final String TAG = "AccountHelper";

    /**
     * User-data keys for the three masked values; JWT_DATA is used instead as the auth-token type
     * for setAuthToken, getAuthToken and the invalidation in revalidateNdmAccount.
     */
    private static final String NDM_DATA = "ndm-data";
    private static final String XMPP_DATA = "xmpp-data";
    private static final String NII_DATA = "nii-data";
    private static final String JWT_DATA = "jwt-data";

    /**
     * Returns the decoded NDM value, or null when there is no account, no password, no stored
     * value or a SecurityException.
     */
    public static String getNdmAccount(Context ctx) {
        return get(ctx, NDM_DATA);
    }

    public static String getXmppAccount(Context ctx) {
        return get(ctx, XMPP_DATA);
    }

    public static String getNIIAccount(Context ctx) {
        return get(ctx, NII_DATA);
    }

    /**
     * After the write, NdmSettings is told to refresh; the refresh runs even when set wrote
     * nothing because no account or password exists.
     */
    public static void setNdmAccount(Context ctx, String value) {
        set(ctx, NDM_DATA, value);
        NdmSettings.getInstance(ctx).refresh();
    }

    public static void setXmppAccount(Context ctx, String value) {
        set(ctx, XMPP_DATA, value);
    }

    public static void setNIIAccount(Context ctx, String value) {
        set(ctx, NII_DATA, value);
    }

    /**
     * Reads the user data for the given key from the current account and unmasks it with that
     * account's password; every failure path ends in null rather than an exception, except a
     * missing SHA-1 provider inside decrypt.
     */
    private static String get(Context ctx, String ndmData) {

        try {
            AccountManager am = AccountManager.get(ctx);
            Account account = getCurrentAccount(ctx);

            if (account != null) {
                String value = am.getUserData(account, ndmData);
                String password = am.getPassword(account);
                // Without a password the value cannot be unmasked, so the method returns null even
                // if user data is present.
                if (password == null) {
                    return null;
                }
                // An empty stored string reads as null, which is how the blanks written by
                // revalidateNdmAccount come back to callers.
                if (!TextUtils.isEmpty(value)) {
                    value = decrypt(value, password);
                } else {
                    value = null;
                }
                return value;
            }
        }
        catch (SecurityException e) {
            OLog.e(TAG, "Unable to load account for key: " + ndmData, e);
        }

        return null;
    }

    /**
     * Masks the value with the current account's password and stores it under the key; if there is
     * no account or the account has no password, nothing is written and no error is reported.
     */
    private static void set(Context ctx, String ndmData, String data) {
        AccountManager am = AccountManager.get(ctx);
        final Account account = getCurrentAccount(ctx);
        String password;
        if (account != null && (password = am.getPassword(account)) != null) {
            am.setUserData(account, ndmData, encrypt(data, am.getPassword(account)));
        }
    }

    /**
     * Masks the bytes of value, taken in the platform default charset, with the password digest,
     * then Base64-encodes them; Base64.DEFAULT inserts line breaks in long output, which decode
     * accepts.
     */
    public static String encrypt(String value, String password) {
        final String base64 = Base64.encodeToString(encode(value.getBytes(), password.getBytes()), Base64.DEFAULT);
        return base64;
    }

    /**
     * Reverses encrypt: Base64-decodes, then applies the same XOR mask, because XOR with the same
     * digest undoes itself; requireNonNull throws if encode returned null.
     */
    public static String decrypt(String value, String password) {
        final String value1 = new String(
                Objects.requireNonNull(encode(Base64.decode(value, Base64.DEFAULT), password.getBytes())));
        return value1;
    }

    /**
     * XORs each data byte with the SHA-1 digest of key, repeating the 20-byte digest; returns null
     * only when the SHA-1 digest cannot be obtained.
     */
    private static byte[] encode(byte[] data, byte[] key) {
        int index = 0;
        MessageDigest md;
        byte[] digest;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(key);
            digest = md.digest();
        }
        catch (Exception e) {
            return null;
        }
        byte[] out = new byte[data.length];
        int orig = 0;
        // For a 45-byte input, bytes 0 to 19 use digest[0..19], bytes 20 to 39 reuse
        // digest[0..19], and bytes 40 to 44 use digest[0..4]; an empty input yields an empty
        // array.
        while (orig != data.length) {
            int cur = index + 1;
            out[orig] = (byte) (data[orig] ^ digest[index]);
            // index wraps to 0 after the last digest byte, so the digest repeats over the whole
            // input.
            if (cur == digest.length) {
                index = 0;
            }
            else {
                index = cur;
            }
            orig = orig + 1;
        }
        return out;
    }

    ///////////
    // Account manager helper methods
    /////////

    public static Account getCurrentAccount(Context ctx) {
        // The "current" account is simply the first one AccountManager returns for the app's type;
        // null when none exists.
        AccountManager am = AccountManager.get(ctx);
        Account[] accounts = am.getAccountsByType(getAccountType(ctx));
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0];
    }

    /**
     * Finds an account of the app's type whose name matches exactly; null when none matches or
     * accountName is null.
     */
    public static Account getAccount(Context ctx, String accountName) {
        AccountManager am = AccountManager.get(ctx);
        Account[] accounts = am.getAccountsByType(getAccountType(ctx));
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }

    public static String getAccountType(Context ctx) {
        // The account type comes from a string resource, so every lookup here depends on that
        // resource matching the type the authenticator registers.
        return ctx.getResources().getString(R.string.account_type);
    }

    /**
     * Creates the account with the given password and no user data; it returns the Account object
     * it built, and null only when adding throws a SecurityException.
     */
    public static Account newAccount(Context ctx, String username, String password) {
        try {
            Account account = new Account(username, getAccountType(ctx));
            AccountManager am = AccountManager.get(ctx);
            am.addAccountExplicitly(account, password, null);
            return account;
        }
        catch (SecurityException exception) {
            OLog.e(TAG, "Failed to add new account", exception);
            return null;
        }
    }

    /**
     * Changes the account password and re-masks the three stored values under it; a null argument
     * means "keep the current value".
     */
    public static void updateAccount(Context ctx, String password, String ndmPassword, String xmppPassword,
                                     String name) {
        // The fallbacks are read before setPassword on purpose: afterwards get would unmask the
        // old ciphertext with the new password and return garbage.
        ndmPassword = ndmPassword == null ? getNdmAccount(ctx) : ndmPassword;
        xmppPassword = xmppPassword == null ? getXmppAccount(ctx) : xmppPassword;
        name = name == null ? getNIIAccount(ctx) : name;

        AccountManager am = AccountManager.get(ctx);
        am.setPassword(getCurrentAccount(ctx), password);
        // Empty values are skipped, so passing "" does not overwrite the stored entry.
        if (!TextUtils.isEmpty(ndmPassword)) {
            AccountHelper.setNdmAccount(ctx, ndmPassword);
        }
        if (!TextUtils.isEmpty(xmppPassword)) {
            AccountHelper.setXmppAccount(ctx, xmppPassword);
        }
        if (!TextUtils.isEmpty(name)) {
            AccountHelper.setNIIAccount(ctx, name);
        }
    }

    /**
     * Stores the token under the JWT_DATA token type; does nothing when there is no account.
     */
    public static void setAuthToken(Context ctx, String token) {
        Account account = getCurrentAccount(ctx);
        if (account != null) {
            AccountManager am = AccountManager.get(ctx);
            am.setAuthToken(account, JWT_DATA, token);
        }
    }

    /**
     * Returns the cached token without contacting the authenticator; with no account it returns
     * "", while an account with no cached token yields whatever peekAuthToken returns.
     */
    public static String getAuthToken(Context ctx) {
        Account account = getCurrentAccount(ctx);
        if (account != null) {
            AccountManager am = AccountManager.get(ctx);
            return am.peekAuthToken(account, JWT_DATA);
        }
        return "";
    }

    /**
     * Compares the SIM serial with the one saved in preferences; if none was saved it stores it
     * and starts activation, and if it differs it stores the new one and, if NDM data exists,
     * wipes the credentials.
     */
    public static void validateSubscriberId(Context context) {

        final String deviceSubscriberID = TelephonyUtils.getSimSerialNumber(context);

        //Verify if subscriber Id is empty
        if (TextUtils.isEmpty(deviceSubscriberID)) {
            // If empty, we can't proceed.
            return;
        }

        // Check if we already have a registered subscriber Id
        boolean force_account_registration = false;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        // An unset preference reads as "", which selects the first-activation branch below.
        final String savedSubscriberId = settings.getString("preference_subscriber_id1", "");

        if (TextUtils.isEmpty(savedSubscriberId)) {

            // This must be a first account activation.
            // save the subscriber id and kick off our account activation
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("preference_subscriber_id1", deviceSubscriberID);
            editor.apply();

            OmegaAccountActivator omegaAccountActivator =
                    MainApp.getInstance().mOmegaAccountActivator;

            // cleanup runs before activate so activation starts from a reset activator; if the
            // activator is null the serial is still saved but no activation starts.
            if (omegaAccountActivator != null) {
                omegaAccountActivator.cleanup();
                omegaAccountActivator.activate();
            }

        } else if (!savedSubscriberId.equals(deviceSubscriberID)) {

            // The SIM changed: store the new subscriber ID and revalidate the account
            SharedPreferences.Editor editor = settings.edit();
            // show_blocked_sim_dialog is raised here so a later screen can report the SIM change;
            // when the serial matches the saved one, none of these branches runs and nothing
            // changes.
            editor.putString("preference_subscriber_id1", deviceSubscriberID);
            editor.putBoolean("show_blocked_sim_dialog", true);
            editor.apply();
            force_account_registration = true;
        }

        // Revalidation needs stored NDM data, so a SIM change on a device that never stored it
        // only updates preferences.
        if (force_account_registration && getNdmAccount(context) != null) {
            revalidateNdmAccount(context);
        }
    }

    /**
     * Resets local user state: profile pictures, default and two named preference files, the NDM
     * UFMI, the activator, attachment drafts and cache, pending CDR data and audio boost, then
     * tells the widget to refresh.
     */
    public static void clearLocalUserData(Context context) {
        ProfileUtils.removeAllProfilePictures(context);
        SharedPreferences sharedPreferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The legal-info version and welcome flag are read before the clear below, because clear()
        // would erase them; they are written back afterwards.
        String lastSavedLegalInfoVersion = sharedPreferences.getString("VERSION_LEGAL_INFO_ACCEPTED", null);
        LastSentContacts.getInstance().clear();

        boolean onBoardingStatus = false;
        // The welcome status is kept only when MainApp asks for it; otherwise onBoardingStatus
        // stays false and is not written back.
        if (MainApp.getKeepWelcomeAndTCStatus()) {
            lastSavedLegalInfoVersion = sharedPreferences
                    .getString("VERSION_LEGAL_INFO_ACCEPTED", null);
            if (editor != null) {
                onBoardingStatus = sharedPreferences.getBoolean("preferences_welcome_complete", false);
            }
        }
        // A separate editor performs the clear; the editor created earlier is reused afterwards to
        // restore the saved values.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .clear()
                .apply();

        context.getSharedPreferences("NDM_CONFIG", Context.MODE_PRIVATE).edit()
                .clear().apply();
        context.getSharedPreferences("_configration_update_preferences", Context.MODE_PRIVATE)
                .edit().clear().apply();

        // readAgain=true reapplies the hidden-settings defaults even though they were applied
        // before, since the clear just removed them.
        PreferenceManager.setDefaultValues(context, R.xml.settings_hidden, true);

        // The keep flag is reset once used, so a later clearLocalUserData call will not preserve
        // the welcome status unless MainApp sets it again.
        if (MainApp.getKeepWelcomeAndTCStatus()) {
            XmppAccount.initialize(context);
            if (editor != null) {
                editor.putBoolean("preferences_welcome_complete", onBoardingStatus);
            }
            MainApp.setKeepWelcomeAndTCStatus(false);
        }

        if (editor != null) {
            // Writes back the legal-info version captured before the clear; if none was saved,
            // null is written, which removes the key.
            editor.putString("VERSION_LEGAL_INFO_ACCEPTED", lastSavedLegalInfoVersion);
            editor.apply();
        }

        if (editor != null) {
            // Removed after the restore so the mandatory-profile flag never survives the reset.
            editor.remove("preference_mandatory_profile_screen").apply();
        }

        //Reset the NDM UFMI in NDM's Local User
        IdenDispatchPhone dispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        // The cast assumes the IP dispatch is an IdenDispatchPhone and the NDM command interface
        // an NdmRil; the null check covers only the missing interface.
        NdmRil ndmRil = (NdmRil) dispatch.getDispatchCommandsInterface(Dispatch.Technology.NDM);
        if (ndmRil != null) {
            OLog.d(TAG, "Clearing NDM's copy of our UFMI");
            ndmRil.clearOwnUfmi();
        }

        OmegaAccountActivator omegaAccountActivator =
                MainApp.getInstance().mOmegaAccountActivator;

        // Only cleanup is called here; unlike validateSubscriberId, no new activation is started.
        if (omegaAccountActivator != null) {
            omegaAccountActivator.cleanup();
        }

        ContentManager contentManager = ContentManager.getInstance();
        if (contentManager != null) {
            contentManager.clearDrafts();
            contentManager.clearCacheFiles();
        }

        OmegaCdrManager.getInstance().clearPendingData();

        final NDMAudioManager ndmAudioManager = NDMAudioManager.getInstance();
        ndmAudioManager.disableAudioBoost();

        // An explicit broadcast to SwitchWidget so the widget redraws its status after the reset.
        Intent oIntent = new Intent("com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
        oIntent.setClass(context, SwitchWidget.class);
        context.sendBroadcast(oIntent);
    }

    /**
     * Wipes the stored credentials after a SIM change and sends the user back to credential entry,
     * through a notification and, if the app is in the foreground, the settings screen.
     */
    private static void revalidateNdmAccount(final Context ctx) {
        final Account account = getCurrentAccount(ctx);
        if (account != null) {
            AccountManager accoutManager = AccountManager.get(ctx);

            // NDM is disabled first so nothing uses the credentials while they are being replaced.
            NdmAccount.setNdmEnabled(false);

            // Invalidates the cached JWT so getAuthToken no longer returns it.
            accoutManager.invalidateAuthToken(AccountHelper.getAccountType(ctx),
                    accoutManager.peekAuthToken(account, JWT_DATA));

            // Replacing the password means anything masked under the old one can no longer be
            // unmasked; the three values are also blanked so get returns null for them.
            accoutManager.setPassword(account, "f9369iplsva36m8wrr30");
            accoutManager.setUserData(account, NDM_DATA, "");
            accoutManager.setUserData(account, XMPP_DATA, "");
            accoutManager.setUserData(account, NII_DATA, "");

            // XmppAccount is reinitialized after the XMPP value has been blanked.
            XmppAccount.initialize(ctx);

            // A pending SIM-blocked activation error is cleared so it does not outlast the
            // revalidation; other errors are left as they are.
            if (MainApp.getOmegaActivationError().equals("OMEGA_SIM_BLOCKED")) {
                MainApp.setOmegaActivationError("");
            }

            OmegaAccountActivator omegaAccountActivator =
                    MainApp.getInstance().mOmegaAccountActivator;

            if (omegaAccountActivator != null) {
                omegaAccountActivator.cleanup();
            }

            // NdmSettings is refreshed after the user data was blanked so it sees the empty NDM
            // value.
            NdmSettings.getInstance(ctx).refresh();

            MainApp.getInstance().saveLoginAttemptState(2);
            ServiceNotificationManager.INSTANCE.clearNotification();
            // The notification carries a login intent for the same account with auto-login turned
            // off, so the user must re-enter credentials.
            NotificationBoss.getInstance().notify(NotificationBoss.NotificationType.REVALIDATE_CREDS,
                    getRevalidateCredentialsIntent(ctx));

            Context appCtx = MainApp.getInstance();

            // The settings screen opens only when the app is in the foreground; otherwise the
            // notification is the only prompt, and FLAG_ACTIVITY_NEW_TASK is required because the
            // application context starts it.
            if (MainApp.getInstance().isAppInForeground()) {
                Intent mIntent = new Intent(appCtx, SettingsActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appCtx.startActivity(mIntent);
            }
        }
    }

    private static Intent getRevalidateCredentialsIntent(Context ctx) {
        // requireNonNull throws if the account vanished between revalidateNdmAccount's check and
        // this lookup.
        Intent loginIntent = NdmAccount.getAutoLoginIntent(Objects.requireNonNull(getCurrentAccount(ctx)).name,
                "com.motorola.ptt", true);
        // The extra set here overrides whatever auto-login value getAutoLoginIntent placed,
        // leaving a manual-login intent.
        loginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return loginIntent;
    }

    /**
     * Cleans the local account database information and removes the current account.
     *
     * @param context Context.
     */
    public static void removeAccount(final Context context) {
        // The table cleanup only starts here and runs on a background thread, so it can still be
        // running after the account has been removed below.
        cleanDatabaseAccountInfo(context);
        Account account = getCurrentAccount(context);
        if (account != null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Stores login-attempt status 1 before removal; revalidateNdmAccount records state 2
            // through MainApp instead.
            preferences.edit().putInt("preference_login_attempt_status", 1).apply();
            // Removes the account without waiting for the result; the no-argument Handler binds to
            // the calling thread's Looper, so this must run on a thread that has one.
            AccountManager.get(context).removeAccount(account, null, new Handler());
        }
    }

    /**
     * Clean the local account database information in background.
     *
     * @param context Context.
     */
    private static void cleanDatabaseAccountInfo(final Context context) {
        // Each call starts a new AsyncTask, passing the context as the single parameter.
        new CleanDatabaseAccountAsyncTask().execute(context);
    }

    /**
     * Inner class used to clean the local account database information in background.
     */
    private static class CleanDatabaseAccountAsyncTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            // Only the first context is used; execute is always given exactly one.
            Context context = contexts[0];

            // Remove capabilities.
            try {
                // Each table is cleared in its own try block, so a failure is logged and the
                // remaining tables are still cleared.
                OLog.i(TAG, "Drop capabilities");
                int deleted = new CapabilitiesDao().clearCapabilities(context);
                // Success is logged only when rows were actually removed; zero deletions pass
                // without a message.
                if (deleted > 0) {
                    OLog.i(TAG, "Account database information successfully deleted: IdenCapability" +
                            ".CONTENT_URI");
                }
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: " +
                        "IdenCapability.CONTENT_URI", e);
            }

            // Remove conversations.
            try {
                OLog.i(TAG, "Drop conversation");
                new ConversationDAO().deleteAllConversations(context);
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: " +
                        "NdmContract.CONVERSATION_URI", e);
            }

            // Remove crowds.
            try {
                OLog.i(TAG, "Drop crowd");
                new CrowdDAO().deleteAllCrowds(context);
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: " +
                        "NdmContract.CROWDS_URI", e);
            }

            // Remove new contacts.
            try {
                OLog.i(TAG, "Drop new-contact");
                new NewContactDAO().deleteAllNewContacts(context);
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: " +
                        "NdmContract.NEW_CONTACTS_URI", e);
            }

            // Remove all email registers
            try {
                OLog.i(TAG, "Drop email table");
                // AppDatabase.getInstance is called again for each table rather than cached; each
                // DAO's clearTable runs independently.
                AppDatabase.getInstance(context).emailDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Email", e);
            }

            // Remove all phone registers
            try {
                OLog.i(TAG, "Drop phone table");
                AppDatabase.getInstance(context).phoneDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Phone", e);
            }

            // Remove all UFMI registers
            try {
                OLog.i(TAG, "Drop ufmi table");
                AppDatabase.getInstance(context).ufmiDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Ufmi", e);
            }

            // Remove all profile registers
            try {
                OLog.i(TAG, "Drop profile table");
                AppDatabase.getInstance(context).profileDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Profile", e);
            }

            // Remove all workday registers
            try {
                OLog.i(TAG, "Drop workday table");
                AppDatabase.getInstance(context).workdayDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Workday", e);
            }

            // Remove all task registers
            try {
                OLog.i(TAG, "Drop task table");
                AppDatabase.getInstance(context).taskDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Task", e);
            }

            // Remove all task location event registers
            try {
                OLog.i(TAG, "Drop task location event table");
                AppDatabase.getInstance(context).taskLocationEventDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: " +
                        "Task Location Event", e);
            }

            // Remove all form registers
            try {
                OLog.i(TAG, "Drop form table");
                AppDatabase
                        .getInstance(context)
                        .formDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form", e);
            }

            // Remove all survey registers
            try {
                OLog.i(TAG, "Drop survey table");
                AppDatabase
                        .getInstance(context)
                        .surveyDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Survey", e);
            }

            // Remove all form question registers
            try {
                OLog.i(TAG, "Drop form question table");
                AppDatabase
                        .getInstance(context)
                        .formQuestionDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form Question", e);
            }

            // Remove all form question option registers
            try {
                OLog.i(TAG, "Drop form question option table");
                AppDatabase
                        .getInstance(context)
                        .formQuestionOptionDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form Question Option", e);
            }

            // Remove all theme item registers
            try {
                OLog.i(TAG, "Drop theme item table");
                AppDatabase
                        .getInstance(context)
                        .themeItemDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Theme Item", e);
            }

            // Remove all survey item registers
            try {
                OLog.i(TAG, "Drop survey answer table");
                AppDatabase
                        .getInstance(context)
                        .surveyItemDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Survey Answer", e);
            }

            // Remove all internal notification registers
            try {
                OLog.i(TAG, "Drop internal notification table");
                AppDatabase
                        .getInstance(context)
                        .internalNotificationDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Internal Notification", e);
            }

            // Remove all absence registers
            try {
                OLog.i(TAG, "Drop absence table");
                AppDatabase
                        .getInstance(context)
                        .absenceDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Absence", e);
            }

            // Remove all report template registers
            try {
                OLog.i(TAG, "Drop report template table");
                AppDatabase
                        .getInstance(context)
                        .reportTemplateDao()
                        .clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Report Template", e);
            }

            // Nothing is returned and the post-execute step only calls the superclass, so callers
            // get no signal that cleanup finished.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
