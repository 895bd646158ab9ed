/*
 * Small working replacement for LogX (com.github.jenly1314:logx), written from the calls of the
 * app and of camera-scan/zxing-lite: logs to android.util.Log, formatting the message with its
 * arguments when there are any.
 */
package com.king.logx;

import android.util.Log;

public final class LogX {
    private static final String TAG = "LogX";

    private LogX() {
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }
}
