/*
 * Holds one non-null Network and a single SessionResolver shared by every instance.
 */
package app.bridge;

import android.net.Network;

public final class BoundNetwork {
    public static final SessionResolver resolver = new SessionResolver(
            "ExampleAppDirectDns");

    public final Network network;

    public BoundNetwork(Network network) {
        // getClass() makes a null Network fail here with NullPointerException.
        network.getClass();
        this.network = network;
    }
}
