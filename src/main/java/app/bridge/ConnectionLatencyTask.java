/*
 * Background job that measures latency to a host and port through the activity's lazily created
 * probe and hands the result to a pending callback. The tun entry of the status map, compared
 * against "true", is passed as the local-proxy flag.
 */
package app.bridge;

import com.peltezo.android.MainActivity;

import vpn.status.VpnStatusHelper;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionLatencyTask implements Runnable { public final MainActivity activity; public final PendingIntegerResult callback; public final String host; public final int port; public final int timeoutMs; public final boolean useFallback;
        public ConnectionLatencyTask(MainActivity a, PendingIntegerResult c, String h, int p, int t, boolean fb) {
            activity = a;
            callback = c;
            host = h;
            port = p;
            timeoutMs = t;
            useFallback = fb;
        }
        @Override public void run() {
            Integer latency;
            try {
                latency = ((DnsLatencyProbe) activity.dnsLatencyProbe.getValue()).measureLatency(
                    host, port, timeoutMs, useFallback,
                    Intrinsics.areEqual(VpnStatusHelper.buildStatusMap(activity).get("tun"), "true"));
            } catch (Throwable failure) {
                // Any failure becomes a null latency, so the callback is still delivered once.
                latency = null;
            }
            callback.deliver(latency);
        }
    }
