/*
 * Emulates ICMP ping sockets. socket() hands out a bare FileDescriptor and records an Echo for it
 * in ECHOES; sendto starts a reachability check that fills that Echo; poll waits on its latch;
 * recvfrom copies the reply out; close drops the entry. Whether a descriptor is in ECHOES decides
 * every call, so all other descriptors go straight to Robolectric's own code through real(). An
 * Echo is shared between the caller's thread and the checking thread, and the calls come in the
 * kernel's order: socket, sendto, poll, recvfrom, close.
 */
package start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in for the kernel's ICMP datagram ("ping") sockets behind android.system.Os, which the
 * JVM cannot open: an echo request sent on one is put to this machine by InetAddress.isReachable
 * (ICMP where the JVM may, else the TCP echo port), and when the address answers, poll and recvfrom
 * give the echo reply the kernel would (type 0 or 129, the request's identifier, sequence and data,
 * the sender's address). Each poll on it brings the device's clock up to real time (Host.keepClock),
 * so a round trip reads as long as it took. All other sockets and calls go on as Robolectric has them.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    /**
     * Limit for one reachability check in milliseconds, independent of the caller's poll timeout;
     * an address silent for 5000 ms never answers.
     */
    static final int ECHO_TIMEOUT_MS = 5000;
    /**
     * Keys are the descriptors socket() created. FileDescriptor keeps Object's identity equality,
     * so only that very object finds its Echo. The map is concurrent because sockets may be used
     * from several threads.
     */
    static final Map<FileDescriptor, Echo> ECHOES = new ConcurrentHashMap<>();

    @RealObject Object realLinux;

    /**
     * One socket's answer. The checking thread writes reply and from before counting the latch
     * down, so a caller that sees the latch open also sees both fields.
     */
    static final class Echo {
        final CountDownLatch answered = new CountDownLatch(1);
        volatile byte[] reply;
        volatile InetAddress from;
    }

    @ForType(className = "libcore.io.Linux")
    interface LinuxReflector {
        @Direct FileDescriptor socket(int domain, int type, int protocol);
        @Direct int sendto(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags, InetAddress inetAddress, int port);
        @Direct int poll(StructPollfd[] fds, int timeoutMs);
        @Direct int recvfrom(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags, InetSocketAddress srcAddress);
        @Direct void close(FileDescriptor fd);
    }

    LinuxReflector real() {
        return reflector(LinuxReflector.class, realLinux);
    }

    @Implementation
    protected FileDescriptor socket(int domain, int type, int protocol) {
        // Only datagram sockets of the ICMP or ICMPv6 protocol are emulated; every other
        // combination is opened as before.
        if (type != OsConstants.SOCK_DGRAM || (protocol != OsConstants.IPPROTO_ICMP && protocol != OsConstants.IPPROTO_ICMPV6)) {
            return real().socket(domain, type, protocol);
        }
        // This descriptor is tied to no host file and serves only as the key into ECHOES.
        FileDescriptor fd = new FileDescriptor();
        ECHOES.put(fd, new Echo());
        return fd;
    }

    @Implementation
    protected int sendto(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags, InetAddress address, int port) {
        Echo echo = ECHOES.get(fd);
        if (echo == null) return real().sendto(fd, bytes, byteOffset, byteCount, flags, address, port);
        // The reply is the request as sent, with only the type byte changed: 0 (echo reply) for
        // IPv4, 129 for ICMPv6; identifier, sequence and data stay as they were.
        byte[] reply = Arrays.copyOfRange(bytes, byteOffset, byteOffset + byteCount);
        reply[0] = (byte) (address instanceof Inet6Address ? 129 : 0);
        // The check runs on its own daemon thread, so sendto returns the full byte count at once,
        // as a datagram send does.
        Thread request = new Thread(() -> {
            try {
                // When the address does not answer in time or the check throws, the Echo is left
                // untouched and poll simply times out.
                if (!address.isReachable(ECHO_TIMEOUT_MS)) return;
            } catch (IOException unreachable) {
                return;
            }
            echo.reply = reply;
            echo.from = address;
            echo.answered.countDown();
        }, "host-icmp-echo");
        request.setDaemon(true);
        request.start();
        return byteCount;
    }

    @Implementation
    protected int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
        // Only a poll on exactly one emulated descriptor is answered here; a poll over several
        // descriptors goes to the real call even if one of them is emulated.
        Echo echo = fds.length == 1 ? ECHOES.get(fds[0].fd) : null;
        if (echo == null) return real().poll(fds, timeoutMs);
        try {
            // A negative timeout waits without limit, as poll does. For example, timeoutMs 1000
            // with no reply by then returns 0, while a reply after 300 ms returns 1 at that point.
            if (!echo.answered.await(timeoutMs < 0 ? Long.MAX_VALUE : timeoutMs, TimeUnit.MILLISECONDS)) return 0;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the interruption surfaces as EINTR, the errno a
            // real poll reports.
            Thread.currentThread().interrupt();
            throw new ErrnoException("poll", OsConstants.EINTR);
        } finally {
            // This runs in finally, so the clock also catches up after a timeout or an
            // interruption.
            Host.keepClock();
        }
        // POLLIN is the only event ever reported.
        fds[0].revents = (short) OsConstants.POLLIN;
        return 1;
    }

    @Implementation
    protected int recvfrom(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags, InetSocketAddress srcAddress)
            throws ErrnoException {
        Echo echo = ECHOES.get(fd);
        if (echo == null) return real().recvfrom(fd, bytes, byteOffset, byteCount, flags, srcAddress);
        byte[] reply = echo.reply;
        // Before the answer has come, the read fails with EAGAIN, as a nonblocking read on an
        // empty socket does.
        if (reply == null) throw new ErrnoException("recvfrom", OsConstants.EAGAIN);
        // A short buffer truncates the datagram: a 64-byte reply read into 16 bytes copies and
        // returns 16.
        int length = Math.min(byteCount, reply.length);
        System.arraycopy(reply, 0, bytes, byteOffset, length);
        if (srcAddress != null) setAddress(srcAddress, echo.from);
        return length;
    }

    @Implementation
    protected void close(FileDescriptor fd) {
        // An emulated descriptor is only forgotten; the real close is called just for descriptors
        // not in ECHOES.
        if (ECHOES.remove(fd) == null) real().close(fd);
    }

    /** Fills in the sender as the kernel does; InetSocketAddress has no setter, java.net is not opened to reflection. */
    static void setAddress(InetSocketAddress target, InetAddress address) {
        try {
            // The JVM's Unsafe instance is read from its static field and then used to write the
            // address straight into the holder object behind the InetSocketAddress; the port is
            // left as it was.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Object holder = unsafe.getObject(target, unsafe.objectFieldOffset(InetSocketAddress.class.getDeclaredField("holder")));
            unsafe.putObject(holder, unsafe.objectFieldOffset(holder.getClass().getDeclaredField("addr")), address);
        } catch (ReflectiveOperationException e) {
            // A missing class or field surfaces as IllegalStateException out of recvfrom.
            throw new IllegalStateException(e);
        }
    }
}
