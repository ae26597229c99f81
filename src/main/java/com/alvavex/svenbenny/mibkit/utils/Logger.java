/*
 * Routes log calls to android.util.Log through static methods. The debug, info and both log
 * overloads write only while the shared enabled flag is true, and the warn, error and exception
 * overloads always write. The logInfo, logWarning, logError, exception and logException methods
 * forward to a core method, so changing a core method changes its aliases too.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Static logging facade over android.util.Log. Debug, info and plain log lines are written only
 * when {@link #enabled} is set (a debug build); warnings and errors always are.
 */
public final class Logger {

    /**
     * Shared by every caller in the process; calls made while it is false are dropped, not queued,
     * so set it before the logging you want to see.
     */
    public static boolean enabled = false;

    private Logger() {}

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void log(String tag, String message) {
        // Forwards to debug, so this overload is gated by enabled just like the throwable overload
        // below.
        debug(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.d(tag, message, throwable);
        }
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
