/*
 * A Runnable posted when the service is destroyed. On run it casts the stored argument to the VPN
 * service and stops the core, so argument must be that service or the cast throws. kind is stored
 * but never read.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

/** The destroyed service's final core teardown (kind 4, the only one used). */
public final class CoreTeardownTask implements Runnable {
    public final int kind;
    public final Object argument;

    public CoreTeardownTask(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // As a user stop, so a failed start's "error" state and message stay for the Dart side.
        ((PELTEZOVpnService) argument).stopCore(true, false);
    }
}
