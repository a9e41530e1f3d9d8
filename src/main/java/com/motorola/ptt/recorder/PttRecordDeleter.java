/*
 * Keeps a repeating daily alarm in step with the "preference_record_ptt" value: a positive value
 * schedules it, any other value cancels it. Each alarm broadcast reaches onReceive, and every
 * adjustAlarm call with an available AlarmManager also starts one immediate cleanup on a
 * background thread. Both paths end in ContentManager.clearOutdatedPttRecords.
 */
package com.motorola.ptt.recorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.logger.OLog;

public final class PttRecordDeleter extends BroadcastReceiver {
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long ALARM_INTERVAL = 24 * 60 * 60 * 1000;
    private final static String TAG = "PttRecordDeleter";
    
    public static void adjustAlarm(Context context) {
        long preferenceValue = PreferenceManager.getDefaultSharedPreferences(context).getLong("preference_record_ptt", 0L);
        adjustAlarm(context, preferenceValue);
    }

    public static void adjustAlarm(final Context context, long preferenceValue) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean isOn = (preferenceValue > 0);
        if (alarmManager != null) {
            Intent intent = new Intent(context, PttRecordDeleter.class);
            // The same request code and intent target give the same PendingIntent, so cancel()
            // matches the alarm set earlier.
            PendingIntent operation = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (isOn) {
                // The first run is one interval from now, and repeats are inexact, so the system
                // may shift them.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, ALARM_INTERVAL, operation);
            } else {
                alarmManager.cancel(operation);
            }
            // Cleanup runs even when the alarm was cancelled, and off the caller's thread; without
            // an AlarmManager nothing runs.
            new Thread(new Runnable() {
                
                // The application context avoids keeping the caller's context alive for the
                // thread.
                private final Context mAppContext = context.getApplicationContext();
                @Override
                public void run() {
                    clearOutdatedPttRecords(mAppContext);
                }
            }).start();
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs synchronously on the receiver's thread when the alarm fires.
        clearOutdatedPttRecords(context);
    }
    
    private static void clearOutdatedPttRecords(Context context) {
        ContentManager content = ContentManager.getInstance();
        // With no ContentManager instance the cleanup is skipped silently.
        if (content != null) {
            OLog.v(TAG, "Deleting outdated PTT records.");
            content.clearOutdatedPttRecords(context);
        }
    }
}
