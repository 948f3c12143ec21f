/*
 * A deferred task switched by kind: kind 0 resolves a host name to all its addresses, and any
 * other kind sets a shared flag and disconnects an HttpURLConnection.
 */
package app.bridge;

import android.net.Network;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LookupOrDisconnectTask implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public LookupOrDisconnectTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Network network = (Network) this.first;
                String host = (String) this.second;
                InetAddress[] addresses;
                try {
                    // The lookup goes through the given Network when there is one; a null Network,
                    // or a null array from it, falls back to the process-wide InetAddress
                    // resolver.
                    if (network == null || (addresses = network.getAllByName(host)) == null) {
                        addresses = InetAddress.getAllByName(host);
                    }
                } catch (UnknownHostException e) {
                    // UnknownHostException is rethrown unchecked because Function0.invoke declares
                    // no checked exceptions.
                    throw sneakyThrow(e);
                }
                return addresses;
            default:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.first;
                HttpURLConnection httpURLConnection = (HttpURLConnection) this.second;
                // The flag is set before disconnect(), so it already reads true while the
                // connection is being torn down.
                atomicBoolean.set(true);
                httpURLConnection.disconnect();
                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
