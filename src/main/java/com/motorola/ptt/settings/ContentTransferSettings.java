package com.motorola.ptt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.NetworkUtils;

/**
 * Holds settings that determine whether transfer of content is allowed or not,
 * based on network conditions.
 *
 * Provides public API to perform the transfer checks.
 */
public final class ContentTransferSettings {
    /**
     * Bit flags for the transfer preferences, combined with OR: a stored 3 (MOBILE | WIFI) allows
     * either network, 2 allows Wi-Fi only, 1 allows mobile only, and 0 allows nothing.
     */
    private static final String TAG = ContentTransferSettings.class.getSimpleName();

    // Possibilities of value for these settings
    public static final int MOBILE = 1;
    public static final int WIFI = 2;
    private static final int NEVER = 0;
    /**
     * Used when a transfer key is not stored yet. It is 3 (both networks) for one manifest package
     * and 2 (Wi-Fi only) for every other.
     */
    public static final int DEFAULT;

    static {
        // Runs at class initialization, so MainApp.sManifestPackage must already be set before
        // this class is first touched.
        DEFAULT = MainApp.sManifestPackage.equals("com.motorola.ptt.prip.br")
                ? MOBILE | WIFI : WIFI;
    }

    private static final String LEGACY_SHARED_PREF_MEDIA_DOWNLOAD = "preferences_media_download";

    /**
     * Legacy values were stored as strings. Any value other than these two migrates to NEVER.
     */
    private static final String LEGACY_DOWNLOAD_MEDIA_ALWAYS = "0";
    private static final String LEGACY_DOWNLOAD_MEDIA_WIFI_ONLY = "1";

    private static ContentTransferSettings sSingleton;

    /**
     * The migration runs once per process, so any instance handed out has already converted the
     * legacy key.
     */
    private ContentTransferSettings() {
        // Migrate legacy settings since there possibly still are legacy types.
        migrateSettings();
    }

    /**
     * Singleton getter.
     *
     * @return A ContentTransferSettings instance.
     */
    public static ContentTransferSettings getInstance() {
        // Double-checked locking means only the first caller pays for the lock and the migration.
        if (sSingleton == null) {
            synchronized (ContentTransferSettings.class) {
                if (sSingleton == null) {
                    sSingleton = new ContentTransferSettings();
                }
            }
        }

        return sSingleton;
    }

    /**
     * Checks whether file transfer is allowed or not according to the current
     * network connection type and settings for file transfer.
     *
     * @return If File Transfer should be allowed or not for current network
     *         connection and user settings.
     */
    public boolean canTransferFile() {
        final Context context = MainApp.getInstance().getApplicationContext();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int filePref = settings.getInt("preferences_file_transfer", DEFAULT);

        return canTransfer(filePref);
    }

    /**
     * Checks whether image transfer is allowed or not according to the current
     * network connection type and settings for image transfer.
     *
     * @return If Image Transfer should be allowed or not for current network
     *         connection and user settings.
     */
    public boolean canTransferImage() {
        final Context context = MainApp.getInstance().getApplicationContext();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int imagePref = settings.getInt("preferences_image_transfer", DEFAULT);

        return canTransfer(imagePref);
    }

    /**
     * Performs the actual connection type check.
     *
     * @param pref
     *            The preference to check.
     * @return If the setting for the current connection is the same one as the
     *         one being checked.
     */
    private boolean canTransfer(int pref) {
        // Wi-Fi is checked first, and mobile is queried only when Wi-Fi did not allow the
        // transfer. A preference of 0 returns false without querying either network.
        boolean canTransfer = false;
        final Context context = MainApp.getInstance().getApplicationContext();

        // Is WIFI enabled?
        if ((pref & WIFI) != 0) {
            canTransfer = NetworkUtils.isNetworkConnected(context, ConnectivityManager.TYPE_WIFI);
        }

        // If we couldn't find wifi and MOBILE is enabled, try to find mobile.
        if (!canTransfer && (pref & MOBILE) != 0) {
            canTransfer = NetworkUtils.isNetworkConnected(context, ConnectivityManager.TYPE_MOBILE);
        }

        return canTransfer;
    }

    /**
     * Migrates legacy "Auto-Download" settings.
     */
    private void migrateSettings() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

        // If the old setting exists, migrate it to the new ones.
        // We don't care about what's the value here. We want to check
        // for the key only.
        if (settings.contains(LEGACY_SHARED_PREF_MEDIA_DOWNLOAD)) {
            OLog.v(TAG, "Migrating media download settings.");

            int newMediaSetting;
            String legacyMediaSetting = settings.getString(LEGACY_SHARED_PREF_MEDIA_DOWNLOAD,
                    LEGACY_DOWNLOAD_MEDIA_WIFI_ONLY);

            switch (legacyMediaSetting) {
                // Legacy Always Download
                case LEGACY_DOWNLOAD_MEDIA_ALWAYS:
                    OLog.v(TAG, "Old settings were set to Always.");
                    newMediaSetting = MOBILE | WIFI;
                    break;

                // Legacy WIFI only
                case LEGACY_DOWNLOAD_MEDIA_WIFI_ONLY:
                    OLog.v(TAG, "Old settings were set to Wifi only.");
                    newMediaSetting = WIFI;
                    break;

                // Legacy Never Download (or unknown preference).
                default:
                    OLog.v(TAG, "Old settings were set to Never.");
                    newMediaSetting = NEVER;
                    break;
            }

            OLog.v(TAG, "Setting new values and removing old preference.");

            // Set new Values and delete old ones.
            SharedPreferences.Editor prefEditor = settings.edit();
            // The legacy setting covered all media, so image and file transfer both inherit its
            // value.
            prefEditor.putInt("preferences_image_transfer", newMediaSetting);
            prefEditor.putInt("preferences_file_transfer", newMediaSetting);
            prefEditor.remove(LEGACY_SHARED_PREF_MEDIA_DOWNLOAD);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so later reads in this process already see the new keys.
            prefEditor.apply();

            OLog.v(TAG, "Media download settings successfully migrated.");
        }
    }
}
