/*
 * Keeps one process-wide cache of push-to-talk account settings in a map keyed by the int
 * constants below, filled from the current NdmAccount. getInstance creates the single instance and
 * runs refresh once; after that the cache changes only through refresh or setTalkgroupSilent. Each
 * refresh writes the configured flag, the talkgroup id and the silent flag, but writes the four
 * account strings only when all four are non-empty, so readers should check
 * WIFI_PTT_ACCOUNT_CONFIGURED before using them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Hashtable;
import java.util.Map;

public class NdmSettings {
    
    public static final int WIFI_PTT_ACCOUNT_CONFIGURED = 0;
    public static final int WIFI_PTT_USERID = 1;
    public static final int WIFI_PTT_PASSWORD = 2;
    public static final int WIFI_PTT_BUID = 3;
    public static final int WIFI_PTT_SERVER_ADDRESS = 4;
    public static final int WIFI_PTT_TALKGROUPID = 5;
    public static final int WIFI_PTT_TALKGROUP_SILENT = 6;

    /**
     * Keys are autoboxed Integer constants, and Hashtable rejects null values, so every value
     * stored here must be non-null.
     */
    private final Map settingsMap = new Hashtable();
    private static NdmSettings instance;

    public static final String TAG = "NdmSettings";
    /**
     * Held outside the map so that refresh writes the current silent flag back instead of
     * resetting it.
     */
    private boolean mTalkgroupSilent = false;

    private NdmSettings(Context context) {          
    }

    /**
     * Synchronized so that concurrent first calls create and refresh only one instance.
     */
    public synchronized static NdmSettings getInstance(Context context){
        if(instance == null) {
            instance = new NdmSettings(context);
            instance.refresh();
        }
        return instance;
    }

    public void refresh() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        String buid = "";
        String server = "";
        String user = "";
        String password = "";
        int talkgroup = 0;
        if (account != null) {
            buid = account.getBuid();
            server = account.getServer();
            user = account.getUser();
            password = account.getPassword();
            try {
                // A null or non-numeric talkgroup throws here; the catch logs it and talkgroup
                // stays 0.
                talkgroup = Integer.parseInt(account.getTalkgroup());
            } catch (Throwable e) {
                OLog.e(TAG, e.getMessage());
            }
        }

        if ((buid != null) && (buid.length() > 0) && (server != null) && (server.length() > 0)
                && (user != null) && (user.length() > 0) && (password != null)
                && (password.length() > 0)) {
            setBoolean(WIFI_PTT_ACCOUNT_CONFIGURED, Boolean.TRUE);
            setString(WIFI_PTT_BUID, buid);
            setString(WIFI_PTT_SERVER_ADDRESS, server);
            setString(WIFI_PTT_USERID, user);
            setString(WIFI_PTT_PASSWORD, password);
        } else {
            setBoolean(WIFI_PTT_ACCOUNT_CONFIGURED, Boolean.FALSE);
        }
        setInt(WIFI_PTT_TALKGROUPID, talkgroup);
        setBoolean(WIFI_PTT_TALKGROUP_SILENT, mTalkgroupSilent);
    }

    private void setBoolean(int key, Boolean b) {
        settingsMap.put(key, b);
    }

    public Boolean getBoolean(final int key) {
        final Object obj = settingsMap.get(key);
        return (Boolean) obj;
    }

    private void setString(int key, String value) {
        settingsMap.put(key, value);
    }

    public String getString(final int key) {
        final Object obj = settingsMap.get(key);
        if (obj == null) {
            return null;
        }

        // Any stored type is converted to text, so the talkgroup Integer 42 reads back as "42".
        return obj.toString();
    }

    private void setInt(final int key, int value) {
        settingsMap.put(key, value);
    }

    public int getInt(final int key) {
        final Object obj = settingsMap.get(key);
        // An absent key unboxes null and throws. WIFI_PTT_TALKGROUPID is written by every refresh,
        // so it is always present after getInstance.
        return ((Integer) obj).intValue();
    }

    public Boolean isTalkgroupSilent() {
        return mTalkgroupSilent;
    }

    /**
     * silent must be non-null, because the map rejects null and the field assignment unboxes the
     * value.
     */
    public void setTalkgroupSilent(Boolean silent) {
        setBoolean(WIFI_PTT_TALKGROUP_SILENT, silent);
        mTalkgroupSilent = silent;
    }
}
