/*
 * Thin wrappers over android.util.Log: the one-argument forms log under the fixed tag EidSDK, the
 * two-argument forms under the caller's tag, as ReportService does.
 */
package com.sunmi.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "EidSDK";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
