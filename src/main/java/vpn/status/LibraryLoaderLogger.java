/*
 * Formats with the US locale, so numbers keep dot decimals whatever the device language, then logs
 * at debug level.
 */
package vpn.status;

import android.util.Log;

import java.util.Locale;

/**
 * Logger for the native library lookup: log(format, args) logs the formatted message at debug level.
 */
public class LibraryLoaderLogger {
    public void log(String format, Object[] args) {
        Log.d("PELTEZOLibraryLoader", String.format(Locale.US, format, args));
    }
}
