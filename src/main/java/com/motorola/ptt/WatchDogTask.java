/*
 * A single background thread polls the watchdog timestamps of the two RIL handlers every 30 s. If
 * either has been inside one message for over 120 s, it schedules a restart broadcast one second
 * ahead and kills the process. createInstance() reuses a live thread and otherwise builds a new
 * one, which the caller must start. checkWatchDog() runs the same check on the caller's thread
 * against the latest instance, whether or not that instance was started.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Watches the XMPP and NDM handler threads. Each RIL holds a non-zero watchdog timestamp while
 * it handles a message; when one message has been handled for longer than STUCK_LIMIT_MS the
 * process is restarted through the com.motorola.ptt.RESTART_APP broadcast to MainReceiver.
 * The thread checks every CHECK_INTERVAL_MS, and checkWatchDog() checks at once (the XMPP alarms
 * call it, since the thread sleeps with the device).
 */
public class WatchDogTask extends Thread {
    private static final String TAG = "WatchDogTask";
    private static final long CHECK_INTERVAL_MS = 30000L;
    private static final long STUCK_LIMIT_MS = 120000L;

    private static WatchDogTask sInstance;

    private final Context mContext;
    private final XmppRil mXmppRil;
    private final NdmRil mNdmRil;

    private WatchDogTask(Context context, XmppRil xmppRil, NdmRil ndmRil) {
        super(TAG);
        // The application context is kept so the thread holds no activity.
        mContext = context.getApplicationContext();
        mXmppRil = xmppRil;
        mNdmRil = ndmRil;
    }

    /**
     * Returns the running watchdog, or a new unstarted one.
     */
    public static synchronized WatchDogTask createInstance(Context context, XmppRil xmppRil,
                                                           NdmRil ndmRil) {
        // A dead thread cannot be started again, so it is replaced; a live one keeps its original
        // RILs even when new ones are passed.
        if (sInstance == null || !sInstance.isAlive()) {
            sInstance = new WatchDogTask(context, xmppRil, ndmRil);
        }
        return sInstance;
    }

    public static void checkWatchDog() {
        WatchDogTask watchDog = sInstance;
        if (watchDog != null) {
            watchDog.check();
        }
    }

    @Override
    public void run() {
        // The thread sleeps first, so the first check comes 30 s after start; an interrupt during
        // the sleep ends the thread.
        while (!isInterrupted()) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            check();
        }
    }

    private void check() {
        long now = SystemClock.elapsedRealtime();
        // A null RIL is read as timestamp 0, which isStuck treats as idle.
        if (isStuck(mXmppRil == null ? 0 : mXmppRil.getWatchDogTimestamp(), now)
                || isStuck(mNdmRil == null ? 0 : mNdmRil.getWatchDogTimestamp(), now)) {
            OLog.e(TAG, "A dispatch handler is stuck, restarting");
            restart();
        }
    }

    private static boolean isStuck(long timestamp, long now) {
        // Zero means no message is being handled. Example: timestamp 1,000 and now 122,001 give
        // 121,001 > 120,000, so it is stuck; at now 121,000 the difference is exactly 120,000 and
        // not stuck.
        return timestamp != 0 && now - timestamp > STUCK_LIMIT_MS;
    }

    private void restart() {
        Intent intent = new Intent("com.motorola.ptt.RESTART_APP");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent restart = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set before the kill so that the restart broadcast fires one second later in
        // a new process; ELAPSED_REALTIME_WAKEUP fires even while the device sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L,
                restart);
        Process.killProcess(Process.myPid());
    }
}
