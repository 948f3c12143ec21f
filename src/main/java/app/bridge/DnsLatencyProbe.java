/*
 * Measures round-trip latency to a host by resolving it on non-VPN networks and pinging the
 * addresses found, all within one deadline derived from the caller's timeout. measureLatency
 * filters and sorts the usable networks, probes up to four of them in parallel on a shared bounded
 * pool, and keeps the smallest positive result. When none succeeds, it can fall back to the active
 * network, but only if the caller asked for it, no local proxy is on and that network is not a
 * VPN. resolveBestLatency does the per-network resolve-then-ping work, and remainingMillis turns
 * the deadline into a millisecond budget.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Latency probe that resolves and pings a host over each non-VPN network, bounded by one shared deadline.
 */
public final class DnsLatencyProbe {

    public static final SessionResolver RESOLVER =
        new SessionResolver("PELTEZOLatencyDns");

    /**
     * The pool has a fixed 24 threads and a 96-slot queue. When both are full, AbortPolicy makes
     * submission throw RejectedExecutionException, which invokeAll passes out of measureLatency.
     */
    public static final ThreadPoolExecutor EXECUTOR =
        new ThreadPoolExecutor(24, 24, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(96), new ThreadPoolExecutor.AbortPolicy());

    public final ConnectivityManager connectivityManager;

    public DnsLatencyProbe(Context context) {
        Object service = context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager = (ConnectivityManager) service;
    }

    /**
     * Returns null for a blank host or a port outside 1 to 65535. A timeout of 0 or less becomes a
     * 1 ms budget. Throws InterruptedException if interrupted while waiting in invokeAll.
     */
    public Integer measureLatency(String target, int port, int timeoutMs, boolean preferHttp, boolean localProxyEnabled) throws InterruptedException {
        String host = text.StringUtils.trim(target).toString();
        if (host.isEmpty() || port < 1 || port >= 65536) return null;
        int budgetMs = Math.max(1, timeoutMs);
        // elapsedRealtimeNanos is monotonic, so wall-clock changes cannot stretch or cut the
        // deadline.
        long deadline = SystemClock.elapsedRealtimeNanos() + TimeUnit.MILLISECONDS.toNanos(budgetMs);

        // Networks with internet access that are not VPNs.
        Network[] all = connectivityManager.getAllNetworks();
        ArrayList<Network> networks = new ArrayList<>();
        for (Network candidate : all) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(candidate);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                networks.add(candidate);
        }
        // The sort order decides which networks survive the cap of four below.
        List<Network> snapshot = CollectionsKt.sortedWith(networks, new SortKeyComparator(0));

        if (!snapshot.isEmpty()) {
            List<Callable<Integer>> tasks = new ArrayList<>();
            for (Network network : CollectionsKt.take(snapshot, 4)) {
                tasks.add(new LatencyProbeTask(this, network, host, deadline));
            }
            // invokeAll cancels remaining tasks at absolute deadline; purge frees queue slots.
            List<Future<Integer>> futures;
            // The timeout is computed from the shared deadline, so time spent filtering networks
            // already counts against it. purge runs in finally, so it also runs when invokeAll
            // throws.
            try { futures = EXECUTOR.invokeAll(tasks, remainingMillis(deadline), TimeUnit.MILLISECONDS); }
            finally { EXECUTOR.purge(); }
            List<Integer> candidates = new ArrayList<>();
            for (Future<Integer> f : futures) {
                // isCancelled() guard: invokeAll cancels at timeout and futures may cancel before get()
                Integer recovered;
                if (f.isCancelled()) {
                    recovered = null;
                } else {
                    try {
                        // get does not wait here, because invokeAll returns only once every future
                        // is done or cancelled. A task that threw becomes null.
                        recovered = f.get();
                    } catch (Throwable failure) {
                        recovered = null;
                    }
                }
                if (recovered != null) candidates.add(recovered);
            }
            List<Integer> positive = new ArrayList<>();
            for (Integer candidate : candidates) {
                // Zero and negative readings are dropped, so they never count as a latency.
                if (candidate.intValue() > 0) positive.add(candidate);
            }
            // Example: results 0, 120 and 85 give 85. An empty list gives null, and the code moves
            // on to the fallback.
            Integer latency = CollectionsKt.minOrNull(positive);
            if (latency != null) return latency;
        }

        // If active is VPN or lacks the not-VPN capability, skip fallback network (would measure VPN → false positive).
        Network active = connectivityManager.getActiveNetwork();
        NetworkCapabilities activeCaps = active == null ? null
            : connectivityManager.getNetworkCapabilities(active);
        // Null capabilities do not count as a proxy here; the fallback check below rejects them.
        boolean activeIsProxy = activeCaps != null
            && (activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
        if (!preferHttp || localProxyEnabled || activeIsProxy || remainingMillis(deadline) <= 0) return null;
        // The active network is read a second time, so all capability checks are repeated on this
        // fresh value.
        Network fallback = connectivityManager.getActiveNetwork();
        NetworkCapabilities fc = fallback == null ? null : connectivityManager.getNetworkCapabilities(fallback);
        if (fc == null || fc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !fc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                || fallback == null) return null;
        return resolveBestLatency(fallback, host, deadline);
    }

    /**
     * Resolves the host on the given network and pings up to 8 of its addresses, keeping the lowest
     * positive latency; stops early once a result is under 350 ms.
     */
    public static Integer resolveBestLatency(Network network, String target, long deadline) {
        int dnsBudget = remainingMillis(deadline);
        List<InetAddress> hostAddresses = java.util.Collections.emptyList();
        if (dnsBudget > 0 && !Thread.currentThread().isInterrupted()) {
            try {
                // DNS gets half the remaining time, capped at 1500 ms and at least 1 ms. Example:
                // 2000 ms left gives 1000 ms, and 5000 ms left gives 1500 ms.
                int dnsTimeoutMs = dnsBudget <= 0 ? 0 : Math.min(1500, Math.max(1, dnsBudget / 2));
                hostAddresses = ArraysKt.toList(RESOLVER.resolve(network, target, dnsTimeoutMs));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag for the caller. The address list stays empty, so the
                // method returns null.
                Thread.currentThread().interrupt();
            } catch (Exception failure) {
                // A failed lookup leaves the address list empty.
            }
        }
        if (hostAddresses.isEmpty()) return null;
        // LinkedHashSet drops duplicate addresses but keeps the resolver's order. At most the
        // first eight are then kept.
        List<InetAddress> addresses =
            CollectionsKt.take(CollectionsKt.toList(new LinkedHashSet<>(hostAddresses)), 8);
        if (addresses.isEmpty()) return null;
        Integer best = null;
        int used = 0;
        for (int attempt = 0; attempt < 8 && !Thread.currentThread().isInterrupted(); attempt++) {
            int remainingMs = remainingMillis(deadline);
            if (remainingMs <= 0) break;
            // Splits the remaining time evenly over the addresses not yet tried. Example: 900 ms
            // left, 3 addresses and none used gives 300 ms per ping. Once every address has been
            // used, the divisor stays at 1 and the index wraps. With fewer than eight addresses,
            // later attempts therefore retry from the first address with all the remaining time.
            int perCall = Math.max(1, remainingMs / Math.max(1, addresses.size() - used));
            InetAddress pingTarget = addresses.get(used++ % addresses.size());
            Integer ping;
            try {
                ping = PingProbe.ping(network, pingTarget, perCall);
            } catch (Throwable failure) {
                ping = null;
            }
            if (ping != null && ping > 0 && (best == null || ping < best)) best = ping;
            if (best != null && best < 350) break;
        }
        return best;
    }

    public static int remainingMillis(long deadline) {
        long remaining = deadline - SystemClock.elapsedRealtimeNanos();
        // Integer division truncates, so less than 1 ms left reads as 0 and counts as expired. A
        // deadline already passed is clamped to 0.
        return Math.max(0, (int) (remaining / 1_000_000L));
    }

}
