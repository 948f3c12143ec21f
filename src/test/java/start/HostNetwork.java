/*
 * Overrides two Network methods. Name lookups go straight to InetAddress.getAllByName with no
 * per-network routing, and bindSocket keeps Robolectric's behaviour and then advances the device
 * clock.
 */
package start;

import android.net.Network;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host stand-in for a Network's own lookup (Android's InetAddress.getAllByNameOnNet, missing on
 * the JVM): names are looked up by the JVM's resolver of this machine, the host's one network.
 * Binding a socket to the network brings the device's clock up to real time (Host.keepClock), so a
 * probe's time starts as it sends. The rest is Robolectric's ShadowNetwork.
 */
@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected void bindSocket(FileDescriptor fd) {
        // The binding runs first, so the clock moves forward only once the socket is bound.
        super.bindSocket(fd);
        Host.keepClock();
    }
}
