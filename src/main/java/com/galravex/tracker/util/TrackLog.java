/*
 * Logging wrapper around android.util.Log with one fixed tag; every level stays silent until
 * setLogEnable(true) turns output on.
 */
package com.galravex.tracker.util;

import android.util.Log;

/**
 * 日志输出类
 */
public class TrackLog {
    private static final String TAG = "Track_Log";
    /**
     * Static, so the switch applies to all callers in the process; off by default.
     */
    private static boolean logEnable = false;

    public static void i(String msg) {
        if (logEnable) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (logEnable) {
            Log.e(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (logEnable) {
            Log.w(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (logEnable) {
            Log.d(TAG, msg);
        }
    }

    public static boolean isOpenLog() {
        return logEnable;
    }

    public static void setLogEnable(boolean logEnable) {
        TrackLog.logEnable = logEnable;
    }
}
