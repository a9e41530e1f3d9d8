/*
 * Every app log call goes through one static filter. write drops a line whose android.util.Log
 * priority is below the shared level. It prints the other lines to logcat, adds the stack trace of
 * any throwable, and copies the text to EndUserLogger while that logger is on. The level starts at
 * DEBUG and can change at any time. KPI lines need enableCustomerLogging first, and then they pass
 * the same filter at INFO.
 */
package com.motorola.ptt.frameworks.logger;

import android.util.Log;

import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * The app's log. Messages below the level set from preference_olog_dbg_level (android.util.Log
 * priorities) are dropped; KPI lines are written only once customer logging is enabled. While an
 * end-user trouble log is recording, each written line also goes to it.
 */
public final class OLog {
    private static final String KPI_TAG = "CustomerKpi";

    /**
     * All callers share this level. With the default DEBUG, every v() call is dropped because
     * VERBOSE ranks lower.
     */
    private static int sLogLevel = getDefaultLogLevel();
    private static boolean sCustomerLogging = false;

    private OLog() {
    }

    public static int getDefaultLogLevel() {
        return Log.DEBUG;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void enableCustomerLogging() {
        sCustomerLogging = true;
    }

    public static void customerKpi(String msg, Dispatch.Technology technology) {
        if (sCustomerLogging) {
            String tech = DispatchManager.dispatchTechnologyToString(
                    technology == null ? 0 : technology.ordinal());
            write(Log.INFO, KPI_TAG, tech + ": " + msg, null);
        }
    }

    public static void v(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        write(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    private static void write(int priority, String tag, String msg, Throwable tr) {
        // Example: with the level at Log.WARN, i() and d() lines return here, while w() and e()
        // lines are written.
        if (priority < sLogLevel) {
            return;
        }
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);
        if (EndUserLogger.getLoggingEnabled()) {
            EndUserLogger.logNative(tag, text);
        }
    }
}
