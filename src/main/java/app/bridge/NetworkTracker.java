/*
 * Wraps one deferred action as a Kotlin Function0 so it can later run as a single invoke() call.
 * ClientLogHandler creates kind 1 with a list of connection-event pairs and kind 2 with a
 * four-element counter array. For those kinds, invoke() records each event or stores the counters
 * in static fields of PELTEZOVpnService. Kind 0 closes connections on a CommandClient. Any other
 * kind lists the system's internet-capable, non-VPN networks, orders them and wraps each one as a
 * BoundNetwork.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandClient;

import vpn.status.VpnStatusHelper;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one of four actions, chosen by kind, when invoke() is called. The type of argument must match
 * kind, or the casts throw ClassCastException.
 */
public final class NetworkTracker implements Function0 {
    public final int kind;
    public final Object argument;

    public NetworkTracker(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        // Kinds 0, 1 and 2 return Unit.INSTANCE, and the default branch returns the list of
        // BoundNetwork instead.
        Unit unit = Unit.INSTANCE;
        Object argument = this.argument;
        switch (kind) {
            case 0:
                ((CommandClient) argument).closeConnections();
                return unit;
            case 1:
                Iterator it = ((List) argument).iterator();
                while (it.hasNext()) {
                    tuple.ConnectionEntry pair = (tuple.ConnectionEntry) it.next();
                    RuntimeRouteEvent runtimeRouteEvent = (RuntimeRouteEvent) pair.first;
                    String message = (String) pair.second;
                    VpnStatusHelper.recordConnectionEvent(runtimeRouteEvent, message);
                }
                return unit;
            case 2:
                // uplink, downlink, uplink total, downlink total
                long[] counters = (long[]) argument;
                // An array shorter than four throws ArrayIndexOutOfBoundsException partway
                // through, after the earlier counters have already been set.
                PELTEZOVpnService.uplinkBytes.set(counters[0]);
                PELTEZOVpnService.downlinkBytes.set(counters[1]);
                PELTEZOVpnService.uplinkTotal.set(counters[2]);
                PELTEZOVpnService.downlinkTotal.set(counters[3]);
                return unit;
            // Any other kind: argument must be a Context. Returns the qualifying networks as
            // BoundNetwork objects, or an empty list when none qualify.
            default:
                Object systemService = ((Context) argument).getApplicationContext().getSystemService("connectivity");
                // getClass() serves only as a null check here, so a missing connectivity service
                // throws NullPointerException before the cast.
                systemService.getClass();
                ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
                // This is null when no network is active, and it is still passed to ActiveNetworkKey below.
                Network activeNetwork = connectivityManager.getActiveNetwork();
                Network[] allNetworks = connectivityManager.getAllNetworks();
                allNetworks.getClass();
                ArrayList candidates = new ArrayList();
                for (Network network : allNetworks) {
                    // A network whose capabilities come back null is skipped rather than treated
                    // as unqualified by the checks below.
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        // Internet-capable, not-VPN networks that are not VPN transports themselves
                        boolean hasCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        boolean hasCapability2 = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                        boolean hasTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        if (hasCapability && hasCapability2 && !hasTransport) {
                            candidates.add(network);
                        }
                    }
                }
                // The four keys are handed to KeyComparator in this order: a transport mapping, a
                // key built from activeNetwork, a second transport mapping, then a
                // HashAndFormatFunction. sortedWith returns a new list and leaves candidates
                // unchanged.
                Function1[] keys = {new NetworkTransportMapper(connectivityManager, 0), new ActiveNetworkKey(1, activeNetwork), new NetworkTransportMapper(connectivityManager, 1), new HashAndFormatFunction(0)};
                Iterable sorted = CollectionsKt.sortedWith(candidates, new app.sort.KeyComparator(keys));
                // sizeOrDefault only presizes the result list, and every sorted network is still
                // added.
                ArrayList result = new ArrayList(collect.Iterables.sizeOrDefault(sorted));
                for (Network network : (Iterable<Network>) sorted) {
                    result.add(new BoundNetwork(network));
                }
                return result;
        }
    }
}
