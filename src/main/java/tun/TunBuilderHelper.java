/*
 * A static wrapper, needing API 29, that marks the tunnel being built as not metered.
 */
package tun;

import android.net.VpnService;

/** API 29 call on the tun builder: the tunnel does not count as metered. */
public final class TunBuilderHelper {
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
