/*
 * Writes the app's warnings and info lines to the Android log under one shared tag. log puts the
 * prefix first, so log(e, "start: ") writes "start: " followed by e's text.
 */
package util;

import android.util.Log;

/** Logs a failed step and lets the caller go on; it never throws. */
public final class Logger {
    private static final String TAG = "PELTEZOVpnService";

    private Logger() {
    }

    public static void log(Object value, String prefix) {
        Log.w(TAG, prefix + value);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
