/*
 * Measures round-trip time to an address with one ICMP echo sent over a datagram socket bound to
 * the given Network. The request carries a random 16-byte payload. The socket is polled in slices
 * of at most 100 ms until a matching reply arrives, the deadline passes or the thread is
 * interrupted. The result is whole milliseconds, at least 1, or null when no valid reply arrives
 * in time. The socket is closed on every path once it is opened.
 */
package app.bridge;

import android.net.Network;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import kotlin.jvm.internal.Intrinsics;
import sockets.SocketTagger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public abstract class PingProbe {
    /**
     * Shared across calls; it fills only the echo payload.
     */
    public static final SecureRandom random = new SecureRandom();

    public static Integer ping(Network network, InetAddress address, int timeoutMs)
            throws ErrnoException, IOException {

        // A non-positive timeout or an already interrupted thread returns null without opening a
        // socket.
        if (timeoutMs > 0 && !Thread.currentThread().isInterrupted()) {
            boolean isIPv6 = address instanceof Inet6Address;

            // The deadline is fixed before the socket is set up, so setup time counts against the
            // timeout.
            long deadline = SystemClock.elapsedRealtimeNanos() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            byte[] payload = new byte[16];
            random.nextBytes(payload);
            // ICMP echo request: type 128 (ICMPv6) or 8 (ICMPv4), sequence 1, random payload
            byte[] request = new byte[24];
            request[0] = (byte) (isIPv6 ? 128 : 8);
            // Bytes 6 and 7 hold the sequence number, so this sets sequence 1; the other header
            // bytes stay zero.
            request[7] = 1;
            // The payload follows the 8-byte ICMP header.
            System.arraycopy(payload, 0, request, 8, 16);
            FileDescriptor socket = Os.socket(isIPv6 ? OsConstants.AF_INET6 : OsConstants.AF_INET, OsConstants.SOCK_DGRAM, isIPv6 ? OsConstants.IPPROTO_ICMPV6 : OsConstants.IPPROTO_ICMP);
            try {
                SocketTagger.tag(socket);
                // Tagging and binding happen before sendto, so the echo leaves through the given
                // network.
                network.bindSocket(socket);
                long sentAt = SystemClock.elapsedRealtimeNanos();
                Os.sendto(socket, request, 0, request.length, 0, address, 0);
                StructPollfd structPollfd = new StructPollfd();
                structPollfd.fd = socket;
                structPollfd.events = (short) OsConstants.POLLIN;
                byte[] reply = new byte[512];
                while (!Thread.currentThread().isInterrupted()) {
                    // Remaining time is recomputed on each pass because poll may return early.
                    int remainingMs = (int) ((deadline - SystemClock.elapsedRealtimeNanos()) / 1000000);
                    if (remainingMs <= 0) {
                        return null;
                    }
                    StructPollfd[] pollfds = {structPollfd};
                    int pollTimeout = 100;
                    // Polling for at most 100 ms lets an interrupt end the loop soon; with 40 ms
                    // left the poll waits only 40.
                    if (remainingMs < 100) {
                        pollTimeout = remainingMs;
                    }
                    // A zero return means the slice ran out with no data, so the loop checks time
                    // and polls again.
                    if (Os.poll(pollfds, pollTimeout) != 0) {
                        // Readiness without POLLIN, such as an error condition, ends the probe
                        // with null.
                        if ((structPollfd.revents & OsConstants.POLLIN) == 0) {
                            return null;
                        }
                        InetSocketAddress sender = new InetSocketAddress(0);
                        int recvfrom = Os.recvfrom(socket, reply, 0, 512, 0, sender);
                        InetAddress senderAddress = sender.getAddress();
                        // Packets from any other address are ignored and the loop keeps waiting.
                        if (Intrinsics.areEqual(senderAddress, address)) {
                            if (8 <= recvfrom && recvfrom <= 512) {
                                // Echo reply: type 129 (ICMPv6) or 0 (ICMPv4), code 0
                                if (reply[0] == (isIPv6 ? (byte) (-127) : 0) && reply[1] == 0) {
                                    long elapsed = SystemClock.elapsedRealtimeNanos() - sentAt;
                                    // Rounds to the nearest millisecond with a floor of 1:
                                    // 2,400,000 ns gives 2 and 300,000 ns gives 1; a reply seen at
                                    // or after the deadline gives null.
                                    return SystemClock.elapsedRealtimeNanos() >= deadline
                                            ? null
                                            : Math.max(1, (int) ((elapsed + 500000) / 1000000));
                                }
                            }
                        }
                    }
                }
                // Reached only when the thread is interrupted while waiting.
                return null;
            } finally {
                Os.close(socket);
            }
        }
        return null;
    }
}
