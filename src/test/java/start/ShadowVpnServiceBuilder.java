/*
 * Replaces the Builder's String overloads, its package check and establish(). Each String form
 * forwards to the matching InetAddress overload on the same builder. establish() records that
 * builder in a static field, so the caller can inspect what was set afterwards.
 */
package start;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of VpnService.Builder under Robolectric: the JVM has no
 * InetAddress.parseNumericAddress, which the builder's String forms call, so these hand the
 * builder's own InetAddress forms the parsed literal; the package check asks the host's package
 * manager; and the system establishes no interface, so
 * establish() keeps the builder (what was set) and hands back one end of a pipe as its descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder of the last interface established. */
    public static volatile VpnService.Builder established;

    /**
     * The real Builder; calls made through it reach its own InetAddress overloads, which this
     * class does not replace.
     */
    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // InetAddress.getByName returns a numeric literal without a lookup, but a host name given
        // here would be looked up. A value that cannot be resolved throws UnknownHostException to
        // the caller.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /** The system's package check, against the packages the host has installed. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // which is what makes the check fail; the returned info is discarded.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The write end is closed at once, so nothing is ever written to the end handed back.
        pipe[1].close();
        // The builder is recorded only after the pipe exists, so a failing createPipe leaves the
        // previous builder in place.
        established = builder;
        return pipe[0];
    }
}
