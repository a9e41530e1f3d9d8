/*
 * Holds debug overrides as process-wide static fields, loaded from and saved to a JSON preference.
 * loadFromSharedPrefs() always clears the fields first, so a missing preference or key falls back
 * to the defaults. saveToSharedPrefs() writes only the non-null XMPP fields, so a save followed by
 * a load gives back the same values. resetToDefaults() clears both the fields and the preference,
 * and enabled() reports whether any field differs from its cleared value.
 */
package com.motorola.ptt.accounts;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug overrides of the server environment and the XMPP connection, set from the XMPP connection
 * settings screen and kept as JSON in the "preference_account_overrides" preference. A null
 * XMPP field means no override.
 */
public class AccountOverrides {
    private static final String PREF_KEY = "preference_account_overrides";

    public enum Env {
        /**
         * DEFAULT carries no servers, so both of its URLs are null.
         */
        DEFAULT(null, null),
        DEVELOPMENT("http://localhost:8080/", "http://localhost:8080/"),
        STAGING("https://stag-discovery.example/", "https://stag-crowd.example/"),
        PRODUCTION("https://discovery.example/", "https://crowd.example/");

        public final String contactDiscoveryServer;
        public final String crowdServer;

        Env(String contactDiscoveryServer, String crowdServer) {
            this.contactDiscoveryServer = contactDiscoveryServer;
            this.crowdServer = crowdServer;
        }
    }

    /** Ordinals follow XmppAccount's encryption types: 0 none, 1 SSL, 2 TLS upgrade. */
    public enum Enc {
        NONE, SSL, TLS_UPGRADE
    }

    /**
     * Process-wide; clear() restores these initial values.
     */
    public static Env environment = Env.DEFAULT;
    public static Enc encryption;
    public static boolean allowAnySslCert;
    public static String xmppUsername;
    public static String xmppPassword;
    public static String xmppHost;
    /**
     * Integer rather than int, so null can mean that the port is not overridden.
     */
    public static Integer xmppPort;

    /**
     * True when any value differs from the defaults.
     */
    public static boolean enabled() {
        return environment != Env.DEFAULT || encryption != null || allowAnySslCert
                || xmppUsername != null || xmppPassword != null || xmppHost != null
                || xmppPort != null;
    }

    public static void loadFromSharedPrefs(Context context) throws JSONException {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY, null);
        // Cleared before parsing, so a missing preference leaves the defaults, and a parse failure
        // throws with the fields at their defaults or partly loaded.
        clear();
        if (json == null) {
            return;
        }
        JSONObject object = new JSONObject(json);
        // valueOf throws IllegalArgumentException, not JSONException, for a name that is not an
        // enum constant.
        environment = Env.valueOf(object.optString("environment", Env.DEFAULT.name()));
        encryption = object.has("encryption") ? Enc.valueOf(object.getString("encryption")) : null;
        allowAnySslCert = object.optBoolean("allowAnySslCert", false);
        xmppUsername = object.has("xmppUsername") ? object.getString("xmppUsername") : null;
        xmppPassword = object.has("xmppPassword") ? object.getString("xmppPassword") : null;
        xmppHost = object.has("xmppHost") ? object.getString("xmppHost") : null;
        // getInt also accepts a numeric string and throws JSONException for any other text.
        xmppPort = object.has("xmppPort") ? object.getInt("xmppPort") : null;
    }

    public static void saveToSharedPrefs(Context context) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("environment", environment.name());
        // Encryption is left out when null, so a load reads it back as null rather than as a name.
        if (encryption != null) {
            object.put("encryption", encryption.name());
        }
        object.put("allowAnySslCert", allowAnySslCert);
        // putOpt skips null values, so unset fields are absent from the JSON and a load restores
        // them as null.
        object.putOpt("xmppUsername", xmppUsername);
        object.putOpt("xmppPassword", xmppPassword);
        object.putOpt("xmppHost", xmppHost);
        object.putOpt("xmppPort", xmppPort);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY, object.toString()).apply();
    }

    public static void resetToDefaults(Context context) {
        // The fields are cleared before the preference is removed, and apply() stores the removal
        // asynchronously.
        clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_KEY).apply();
    }

    private static void clear() {
        environment = Env.DEFAULT;
        encryption = null;
        allowAnySslCert = false;
        xmppUsername = null;
        xmppPassword = null;
        xmppHost = null;
        xmppPort = null;
    }
}
