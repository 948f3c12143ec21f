package app.bridge;

import android.net.Network;

public final class BoundNetwork {
    public static final io.flutter.plugin.platform.i_2 logTag = new io.flutter.plugin.platform.i_2(
            "ExampleAppDirectDns");

    public final Network network;

    /**
     * Throws NullPointerException when the network is null.
     */
    public BoundNetwork(Network network) {
        network.getClass();
        this.network = network;
        network.toString().getClass();
    }
}
