package start;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host stand-in for a Network's own lookup (Android's InetAddress.getAllByNameOnNet, missing on
 * the JVM): names are looked up by the JVM's resolver of this machine, the host's one network.
 * The rest, such as sockets bound to the network, is Robolectric's ShadowNetwork.
 */
@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
