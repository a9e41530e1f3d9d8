/*
 * Appends one comma-separated line per call event to statistics.log in the app's files directory
 * and, on request, uploads the whole file. update() and every file access hold the instance lock,
 * so writes, the read before upload and the delete after it never overlap.
 * checkToPushLogToServer() checks the preferences on the caller's thread, claims mPushing under
 * the lock and uploads on a new thread. The file is deleted and the time stored only on HTTP 200,
 * so a failed upload keeps the lines for a later call.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

/**
 * Call statistics. Each event is a line "time,event,technology,trackId,data,serviceActivated"
 * in files/statistics.log. Events: 0 call setup, 1 private press, 2 group press, 3 talk permit,
 * 4 listen permit, 5 talk inhibit, 6 listen inhibit, 7 floor request, 8 call end
 * ("cause:detail"), 9 NDM group call, 10 incoming call, 11 logout, 12 service switch.
 * checkToPushLogToServer() posts the log, at most once a day, to
 * "preference_log_file_server_address" when "preference_log_file_upload_enabled" is "TRUE".
 */
public class StatisticsLogger {
    private static final String TAG = "StatisticsLogger";
    private static final String LOG_FILE = "statistics.log";
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long PUSH_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    private static StatisticsLogger sInstance;

    /**
     * Written into every line, so each event records whether the service was active when it
     * happened.
     */
    private boolean mServiceActivated;
    /**
     * True while an upload thread runs; it is guarded by the instance lock, so two calls cannot
     * start two uploads.
     */
    private boolean mPushing;

    /** Audio packet counts of one floor, filled by the NDM native library. */
    public static class FloorRecord {
        public static class PacketSummary {
            public int packetsReceived;
            public int packetsLost;
            public int packetsLate;
            public int jitterMs;
        }
    }

    /** Media figures of one call, filled by the NDM native library. */
    public static class CallRecord {
        public static class mediaRecord {
            public String codec;
            public int bitrate;
            public int packetsSent;
            public int packetsReceived;
        }
    }

    public static synchronized StatisticsLogger getInstance() {
        if (sInstance == null) {
            sInstance = new StatisticsLogger();
        }
        return sInstance;
    }

    public synchronized void setServiceActivated(boolean activated) {
        mServiceActivated = activated;
    }

    public synchronized void update(int event, String data, String trackId,
                                    Dispatch.Technology technology) {
        // Example: event 3 with null data and trackId gives "<ms>,3,<technology>,,,false"; null
        // strings become empty fields, while a null technology prints as "null".
        String line = System.currentTimeMillis() + "," + event + "," + technology + ","
                + (trackId == null ? "" : trackId) + "," + (data == null ? "" : data) + ","
                + mServiceActivated + "\n";
        // Opened in append mode, so the file is created on the first write; a write failure is
        // only logged and that event is lost.
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(line);
        } catch (IOException e) {
            OLog.e(TAG, "Unable to write statistics", e);
        }
    }

    public void checkToPushLogToServer() {
        final Context context = MainApp.getInstance();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String server = preferences.getString("preference_log_file_server_address", "");
        // The last dump time defaults to 0, so the first eligible call passes the time check;
        // after a dump at time T, calls before T + 86,400,000 ms return here.
        if (!"TRUE".equalsIgnoreCase(
                preferences.getString("preference_log_file_upload_enabled", "FALSE"))
                || TextUtils.isEmpty(server)
                || System.currentTimeMillis() - preferences.getLong("preference_last_metrics_dump", 0L)
                < PUSH_INTERVAL_MS) {
            return;
        }
        // The flag is set under the lock and cleared in the thread's finally block, so it is
        // released on success, on an exception and on a non-OK status.
        synchronized (this) {
            if (mPushing || !getLogFile().exists()) {
                return;
            }
            mPushing = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] log;
                    // Reading under the lock keeps a concurrent update() from writing into the
                    // file while it is copied.
                    synchronized (StatisticsLogger.this) {
                        log = readLog();
                    }
                    HttpsUtils.HttpResponse response = HttpsUtils.sendPayloadWithAuthorization(
                            new URL(server), log, "text/plain", false);
                    // Any status other than 200 keeps both the file and the old dump time, so the
                    // next call tries again at once.
                    if (response.getStatusCode() == HttpsUtils.HTTP_STATUS_OK) {
                        synchronized (StatisticsLogger.this) {
                            getLogFile().delete();
                        }
                        preferences.edit().putLong("preference_last_metrics_dump",
                                System.currentTimeMillis()).apply();
                    }
                } catch (IOException e) {
                    OLog.e(TAG, "Unable to push statistics", e);
                } finally {
                    synchronized (StatisticsLogger.this) {
                        mPushing = false;
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks; an IOException goes to the upload
     * thread, which logs it.
     */
    private byte[] readLog() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(getLogFile())) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    /**
     * Builds a new File on each call, resolved against MainApp's files directory.
     */
    private File getLogFile() {
        return new File(MainApp.getInstance().getFilesDir(), LOG_FILE);
    }
}
