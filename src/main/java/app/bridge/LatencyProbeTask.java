/*
 * Wraps one per-network latency probe as a Callable, so several networks can be probed in parallel
 * on an executor. Every task shares the same absolute deadline rather than carrying its own
 * relative timeout.
 */
package app.bridge;

import android.net.Network;

import java.util.concurrent.Callable;

/** Best latency to host over one network, within the shared absolute deadline. */
public final class LatencyProbeTask implements Callable<Integer> {
    public final DnsLatencyProbe probe;
    public final Network network;
    public final String host;
    public final long deadline;

    public LatencyProbeTask(DnsLatencyProbe probe, Network network, String host, long deadline) {
        this.probe = probe;
        this.network = network;
        this.host = host;
        this.deadline = deadline;
    }

    @Override
    public final Integer call() {
        // The static call never reads the probe field; only network, host and deadline reach it.
        return DnsLatencyProbe.resolveBestLatency(network, host, deadline);
    }
}
