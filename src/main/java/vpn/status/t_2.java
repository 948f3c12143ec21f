package vpn.status;

import android.util.Log;

import java.util.Locale;

/**
 * Logger for the native library lookup: l(format, args) logs the formatted message at debug level.
 */
public class t_2 {
    public void l(String format, Object[] args) {
        Log.d("PELTEZOLibraryLoader", String.format(Locale.US, format, args));
    }
}
