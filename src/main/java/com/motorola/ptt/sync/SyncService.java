/*
 * A bound service that hands the system the binder of one SyncAdapter, shared by the whole
 * process.
 */
package com.motorola.ptt.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes SyncAdapter to the system for the contacts authority (R.xml.syncadapter).
 */
public class SyncService extends Service {
    private static final Object sLock = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static field keeps one adapter across service instances, and the lock keeps two
        // services created at the same moment from each building one.
        synchronized (sLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the adapter is already set when the binder is asked for.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
