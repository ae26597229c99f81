/*
 * Writes SDK lines to the Android log: formatted lines at debug level, and errors with their
 * throwable.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public final class Log2 {

    private Log2() {
    }

    /** Logs the formatted message; a Throwable as last argument is logged with it. */
    public static void log(Context context, String tag, String format, Object... args) {
        // With no arguments the format is kept as it is, so a stray percent sign can't throw;
        // Locale.US formats numbers the same way on every device.
        String message = args.length == 0 ? format : String.format(Locale.US, format, args);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            Log.d(tag, message, (Throwable) args[args.length - 1]);
        } else {
            Log.d(tag, message);
        }
    }

    public static void logError(Context context, String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
