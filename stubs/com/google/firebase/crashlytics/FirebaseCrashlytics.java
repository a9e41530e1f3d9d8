// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which the registry does not
// serve. Crash reporting is not rebuilt: messages and exceptions go to the device log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        Log.d(TAG, "User id: " + identifier);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * This only logs, whereas real Crashlytics stores the exception and uploads it as a non-fatal
     * report.
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
