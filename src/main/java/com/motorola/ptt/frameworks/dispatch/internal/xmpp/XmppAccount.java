/*
 * Static accessors that resolve each XMPP setting every time they are called. An AccountOverrides
 * value wins when it is non-empty (or positive, for the port). Otherwise the user comes from the
 * NdmRil.CFG_NAME preferences, the password from AccountHelper, and the server, port and
 * encryption from the default preferences. initialize must run before any getter that reads stored
 * values.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * The XMPP account of this device. The user is the own dispatch id (UFMI) stored at sign-in, the
 * password the account's XMPP secret; the server comes from the settings. The XMPP connection
 * overrides (AccountOverrides) take precedence over each of them.
 */
public final class XmppAccount {

    /**
     * Kept below the short NAT timeout that the NDM keep-alive also uses (280 s).
     */
    private static final long XMPP_KEEP_ALIVE_INTERVAL = 280 * 1000L;
    private static final int DEFAULT_XMPP_PORT = 5222;

    /**
     * Holds the application context, so no Activity is kept alive by this static field.
     */
    private static Context sContext;

    private XmppAccount() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    public static long getXmppKeepAliveInterval() {
        return XMPP_KEEP_ALIVE_INTERVAL;
    }

    /**
     * True only when the user, password and server are all non-empty, whichever source each one
     * came from.
     */
    public static boolean isXmppConfigured() {
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword())
                && !TextUtils.isEmpty(getServerAddr());
    }

    public static String getUsername() {
        if (!TextUtils.isEmpty(AccountOverrides.xmppUsername)) {
            return AccountOverrides.xmppUsername;
        }
        // Read from the same preferences file that the NDM side uses.
        return sContext.getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE)
                .getString("ownUfmi", "");
    }

    public static String getPassword() {
        if (!TextUtils.isEmpty(AccountOverrides.xmppPassword)) {
            return AccountOverrides.xmppPassword;
        }
        return AccountHelper.getXmppAccount(sContext);
    }

    /**
     * The node of the user's JID, i.e. the user without any domain.
     */
    public static String getJidNode() {
        String username = getUsername();
        // An @ counts only after position 0, so a name starting with @ is returned whole.
        return username.indexOf('@') > 0 ? StringUtils.parseName(username) : username;
    }

    /**
     * The domain of the user's JID: the one in an overridden user name, else the app's XMPP domain.
     */
    public static String getDomain() {
        String username = getUsername();
        int atIndex = username.indexOf('@');
        // For example, u@dom gives dom, while a name without @ (or one starting with @) gets the
        // string resource.
        return atIndex > 0 ? username.substring(atIndex + 1) : sContext.getString(R.string.xmpp_domain);
    }

    /**
     * The server's own JID, which keep-alive pings go to.
     */
    public static String getServiceName() {
        return getDomain();
    }

    public static String getServerAddr() {
        if (!TextUtils.isEmpty(AccountOverrides.xmppHost)) {
            return AccountOverrides.xmppHost;
        }
        return preferences().getString("preference_xmpp_server_address", "");
    }

    public static int getServerPort() {
        Integer port = AccountOverrides.xmppPort;
        // A null, zero or negative override falls through to the stored setting.
        if (port != null && port > 0) {
            return port;
        }
        // The port is kept as a string preference and parsed on every call, with 5222 when nothing
        // is stored.
        return Integer.parseInt(preferences().getString("preference_xmpp_server_port",
                String.valueOf(DEFAULT_XMPP_PORT)));
    }

    /**
     * 0 none, 1 SSL, 2 TLS upgrade: the order of AccountOverrides.Enc.
     */
    public static int getEncryptionType() {
        if (AccountOverrides.encryption != null) {
            return AccountOverrides.encryption.ordinal();
        }
        // Stored as a string and parsed on every call; the default is "2".
        return Integer.parseInt(preferences().getString("preference_xmpp_encryption", "2"));
    }
}
