/*
 * Abstract callback whose setTypeface receives a loaded Typeface; subclasses decide what uses it.
 */
package vpn.status;

import android.graphics.Typeface;

/**
 * androidx ResourcesCompat.FontCallback as the app calls it: told the typeface once it is loaded.
 */
public abstract class FontCallback {
    public abstract void setTypeface(Typeface typeface);
}
