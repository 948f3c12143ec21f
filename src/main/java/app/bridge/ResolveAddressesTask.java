/*
 * Background job that resolves a host through the activity's prober. It delivers a one-entry map,
 * holding either the addresses or an error message, to the pending callback.
 */
package app.bridge;

import com.peltezo.android.MainActivity;

import java.util.Collections;
import java.util.Map;

public final class ResolveAddressesTask implements Runnable { public final MainActivity activity; public final String host; public final int timeoutMs; public final PendingMapResult callback;
        public ResolveAddressesTask(MainActivity a, String h, int t, PendingMapResult cb) {
            activity = a; host = h; timeoutMs = t; callback = cb;
        }
        @Override public void run() {
            Map<String, Object> payload;
            // resolveHost takes the timeout first and the host second, the reverse of this
            // constructor's order.
            try { payload = Collections.singletonMap("addresses",
                ((DirectProbe) activity.directHttpProber.getValue()).resolveHost(timeoutMs,
                host)); }
            catch (Exception e) {
                // A null message falls back to toString, so the error value stays non-null.
                String msg = e.getMessage(); payload = Collections.singletonMap("error", msg != null ? msg : e.toString());
            }
            callback.deliver(payload);
        }
    }
