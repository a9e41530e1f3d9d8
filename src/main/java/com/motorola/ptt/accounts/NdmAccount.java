/*
 * Reads and rewrites the NDM credentials of the current account, and keeps the NDM enabled flag
 * with its observers. Initialize() must run first: until then getCurrentNdmAccount() returns null,
 * and the preference and intent methods use a null context. An NdmAccount is a snapshot parsed
 * from the stored string. Its password setter changes only that object; only setTalkgroupId()
 * writes back, through toString().
 */
package com.motorola.ptt.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The NDM credentials kept in the "ndm-data" user data of the current account, as
 * "user;password;buid;server;talkgroup", and the NDM enabled flag, kept in the "service_enabled"
 * preference.
 */
public class NdmAccount {
    private static final String TAG = "NdmAccount";

    public interface AccountStatusObserver {
        void notifyAccountStatusChanged(boolean newStatus);
    }

    /**
     * Holds the application context, so keeping it in a static field holds no activity.
     */
    private static Context sContext;
    /**
     * Copy-on-write, so setNdmEnabled() can loop while observers are added or removed; observers
     * stay registered until they are removed.
     */
    private static final List<AccountStatusObserver> sObservers = new CopyOnWriteArrayList<>();

    private final String mUser;
    private String mPassword;
    private final String mBuid;
    private final String mServer;
    private final String mTalkgroup;

    private NdmAccount(String user, String password, String buid, String server, String talkgroup) {
        mUser = user;
        mPassword = password;
        mBuid = buid;
        mServer = server;
        mTalkgroup = talkgroup;
    }

    public static void Initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Returns null when there is no account or its NDM data cannot be read or has fewer than four
     * fields. A missing talkgroup reads as "0".
     */
    public static NdmAccount getCurrentNdmAccount() {
        if (sContext == null) {
            return null;
        }
        String data = AccountHelper.getNdmAccount(sContext);
        if (data == null) {
            return null;
        }
        // Limit -1 keeps trailing empty fields, so "u;p;b;s;" gives five fields with an empty
        // talkgroup rather than four.
        String[] fields = data.split(";", -1);
        // Example: "u;p;b" splits into three fields and is rejected, while "u;p;b;s" is accepted
        // with talkgroup "0".
        if (fields.length < 4) {
            OLog.w(TAG, "NDM data has " + fields.length + " fields");
            return null;
        }
        // Fields past the fifth are ignored.
        return new NdmAccount(fields[0], fields[1], fields[2], fields[3],
                fields.length > 4 ? fields[4] : "0");
    }

    /**
     * A missing value counts as enabled.
     */
    public static boolean getNdmEnabled() {
        return getPreferences().getBoolean("service_enabled", true);
    }

    /**
     * Stores the flag and tells every observer, even when the value is unchanged.
     */
    public static void setNdmEnabled(boolean enabled) {
        OLog.v(TAG, "setNdmEnabled: " + enabled);
        updateNdmEnabledPreference(enabled);
        // Observers are called on the caller's thread after the flag is stored, so an observer
        // that reads getNdmEnabled() in its callback sees the new value.
        for (AccountStatusObserver observer : sObservers) {
            observer.notifyAccountStatusChanged(enabled);
        }
    }

    /**
     * Stores the flag only; observers are not told.
     */
    public static void updateNdmEnabledPreference(boolean enabled) {
        getPreferences().edit().putBoolean("service_enabled", enabled).apply();
    }

    public static void addNdmStatusObserver(AccountStatusObserver observer) {
        // Duplicates are ignored, so each observer hears a change once.
        if (!sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void removeNdmStatusObserver(AccountStatusObserver observer) {
        sObservers.remove(observer);
    }

    /**
     * The login screen for accountName (null for a new account). AuthenticatorActivity's login
     * fragments read "authtokenType"; auto login is on unless the caller turns it off.
     */
    public static Intent getAutoLoginIntent(String accountName, String authTokenType,
                                            boolean confirmCredentials) {
        // Uses the static context, so Initialize() must have run.
        Intent intent = new Intent(sContext, AuthenticatorActivity.class);
        intent.putExtra("username", accountName);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("confirmCredentials", confirmCredentials);
        intent.putExtra("EXTRA_AUTO_LOGIN", true);
        return intent;
    }

    /**
     * Returns true when an NDM account exists. Otherwise the login screen is opened when
     * startLogin is set, and the activity is finished when finish is set.
     */
    public static boolean checkAccount(Activity activity, boolean startLogin, boolean finish) {
        if (getCurrentNdmAccount() != null) {
            return true;
        }
        if (startLogin) {
            Intent intent = getAutoLoginIntent(null, "com.motorola.ptt", false);
            // The same intent is used with auto login switched off, so the user enters the
            // credentials by hand.
            intent.putExtra("EXTRA_AUTO_LOGIN", false);
            activity.startActivity(intent);
        }
        if (finish) {
            // Finishing comes after startActivity, so the login screen is already started when
            // this activity closes.
            activity.finish();
        }
        return false;
    }

    /**
     * Rewrites the stored NDM data with the new talkgroup; nothing happens without an account.
     */
    public static void setTalkgroupId(String talkgroupId) {
        NdmAccount account = getCurrentNdmAccount();
        // Nothing is written when the talkgroup is unchanged; a null talkgroupId throws
        // NullPointerException here.
        if (account != null && !talkgroupId.equals(account.mTalkgroup)) {
            // The account is rebuilt from the stored data just read, so a setPassword() on some
            // other snapshot is not saved.
            AccountHelper.setNdmAccount(sContext, new NdmAccount(account.mUser, account.mPassword,
                    account.mBuid, account.mServer, talkgroupId).toString());
        }
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Changes this object only; nothing is stored.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    public String getBuid() {
        return mBuid;
    }

    public String getServer() {
        return mServer;
    }

    public String getTalkgroup() {
        return mTalkgroup;
    }

    /**
     * The stored form, "user;password;buid;server;talkgroup".
     */
    @Override
    public String toString() {
        // This is the inverse of the split in getCurrentNdmAccount() as long as no field contains
        // ';'.
        return mUser + ";" + mPassword + ";" + mBuid + ";" + mServer + ";" + mTalkgroup;
    }
}
