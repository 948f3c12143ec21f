/*
 * Maps a Network to facts read from the given ConnectivityManager. Kind 0 answers whether the
 * network lacks validation, and any other kind classifies its transport as an integer code.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class NetworkTransportMapper implements Function1 {
    public final int kind;
    public final ConnectivityManager connectivityManager;

    public NetworkTransportMapper(ConnectivityManager connectivityManager, int kind) {
        this.kind = kind;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        ConnectivityManager connectivityManager = this.connectivityManager;
        Network network = (Network) obj;
        switch (kind) {
            case 0: {
                network.getClass();
                ScheduledThreadPoolExecutor executor = DirectProbe.EXECUTOR;

                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(network);
                // Missing capabilities count as not validated, so a network with no capability
                // data returns true.
                boolean validated = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                return Boolean.valueOf(!validated);
            }
            default: {
                network.getClass();
                ScheduledThreadPoolExecutor executor = DirectProbe.EXECUTOR;

                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(network);
                // 0 = ethernet, 1 = wifi, 2 = cellular, 3 = other
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return 0;
                }
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return 1;
                }
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return 2;
                }
                return 3;
            }
        }
    }
}
