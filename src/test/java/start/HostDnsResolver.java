/*
 * Answers DnsResolver queries under Robolectric by looking the name up with
 * InetAddress.getAllByName on a separate daemon thread, then posting exactly one callback to the
 * caller's executor unless the query was cancelled by then. The network and flags arguments are
 * never consulted, so every query goes to the machine's resolver.
 */
package start;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for Android's DnsResolver, whose queries go through netd (not on this host): the
 * query runs on its own thread through the JVM's resolver of this machine and answers as
 * DnsResolver does, the addresses with rcode 0, a name that does not resolve no addresses with
 * rcode 3 (NXDOMAIN), any other failure onError. A cancelled query gets no answer.
 */
@Implements(DnsResolver.class)
public class HostDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor, CancellationSignal cancel,
            DnsResolver.Callback<? super List<InetAddress>> callback) {
        // A daemon thread keeps a blocking lookup off the caller's thread and never holds the JVM
        // open if the lookup hangs; each query gets its own thread.
        Thread lookup = new Thread(() -> {
            // The callback is chosen on the lookup thread but only run through the executor, so it
            // fires where the caller asked.
            Runnable answer;
            try {
                List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(domain));
                answer = () -> callback.onAnswer(addresses, 0);
            } catch (UnknownHostException notFound) {
                answer = () -> callback.onAnswer(Collections.emptyList(), 3);
            } catch (RuntimeException failure) {
                answer = () -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, failure));
            }
            // Cancellation is checked once, after the lookup ends: a signal raised earlier still
            // lets the lookup run to the end, and one raised after this check no longer stops the
            // answer.
            if (cancel == null || !cancel.isCanceled()) executor.execute(answer);
        }, "host-dns");
        lookup.setDaemon(true);
        lookup.start();
    }
}
