package com.amazon.identity.auth.map.device.utils;

import android.util.Log;

/**
 * Stand-in for the sign-in SDK's logger: writes to android.util.Log.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logDetails(String tag, String message, String details) {
        Log.i(tag, message + " " + details);
    }
}
