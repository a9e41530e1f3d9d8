/*
 * Static device facts: the Build maker and model, PTT capability flags fixed at false, and a
 * storage path that is worked out on first request and then cached.
 */
package com.motorola.ptt.util;

import android.os.Build;

import com.motorola.ptt.MainApp;

import java.io.File;

/**
 * What the app knows of the device: maker and model, the storage folder for audio tuning and
 * dump files, and whether the phone has a native (iDEN) PTT radio. This client runs on phones
 * without one, so both capability flags are false.
 */
public class DeviceProfile {

    public static boolean mPttCapable = false;
    public static boolean mIdenTalkGroupCapable = false;

    private static String sStoragePath;

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Synchronized on the class like setStoragePath, so threads that race here work out the path
     * only once.
     */
    public static synchronized String getStoragePath() {
        if (sStoragePath == null) {
            setStoragePath();
        }
        return sStoragePath;
    }

    /**
     * The app's folder on external storage while it is mounted, else its internal files folder.
     */
    public static synchronized void setStoragePath() {
        File folder = MainApp.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available, hence the
        // fallback to internal files.
        if (folder == null) {
            folder = MainApp.getInstance().getFilesDir();
        }
        sStoragePath = folder.getAbsolutePath();
    }
}
