/*
 * Static connectivity helpers: the active or all NetworkInfo from ConnectivityManager, connected
 * and type checks built on them, airplane mode from the global settings, and a blocking HTTP probe
 * that confirms real internet reach. A missing ConnectivityManager counts as no network, not as an
 * error.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connectivity checks over ConnectivityManager, and an end-to-end probe of the test connection
 * URL.
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Used for both the connect and the read timeouts, so the probe can wait up to about 5 s for
     * each before giving up.
     */
    private static final int PROBE_TIMEOUT_MS = 5000;

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static NetworkInfo[] getAllNetworkInfo(Context context) {
        ConnectivityManager manager = getConnectivityManager(context);
        // An empty array instead of null lets callers loop over the result without a check.
        return manager == null ? new NetworkInfo[0] : manager.getAllNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is connected and of the given ConnectivityManager type.
     */
    public static boolean isNetworkConnected(Context context, int type) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // e.g. with Wi-Fi active, asking for TYPE_MOBILE gives false even if mobile data is also
        // up.
        return info != null && info.isConnected() && info.getType() == type;
    }

    /**
     * The ConnectivityManager type of the active network, or -1 without one.
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? -1 : info.getType();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any non-zero value counts as on; a missing setting reads as 0, which is off.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Blocking: asks MainApp.getTestConnectionUrl() and counts any answer below 400 as connected.
     * Must not run on the main thread.
     */
    public static boolean isInternetConnected() {
        // Without an active, connected network no request is made at all.
        if (!isNetworkConnected(MainApp.getInstance())) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(MainApp.getTestConnectionUrl()).openConnection();
            connection.setConnectTimeout(PROBE_TIMEOUT_MS);
            connection.setReadTimeout(PROBE_TIMEOUT_MS);
            // With caches off, the answer has to come from the server.
            connection.setUseCaches(false);
            // e.g. 204 or 302 counts as connected; 404 or 503 does not.
            return connection.getResponseCode() < 400;
        } catch (Exception e) {
            OLog.w(TAG, "Connection probe failed: " + e.getMessage());
            return false;
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
