/*
 * Exposes one SharedInstance through a static field, created when the class initializes.
 */
package app.shared;

import app.base.SharedInstance;

public abstract class SharedHolder {
    /**
     * Final, so the reference is never reassigned.
     */
    static public final SharedInstance shared = new SharedInstance();
}
