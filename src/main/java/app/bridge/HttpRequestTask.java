/*
 * Background job that runs a direct HTTP probe through the activity's lazily created prober. It
 * delivers either a status code and body map or a single error entry to the pending callback.
 */
package app.bridge;

import com.peltezo.android.MainActivity;

import java.util.Collections;
import java.util.Map;

public final class HttpRequestTask implements Runnable { public final MainActivity activity; public final String url; public final int timeoutMs; public final Map<String, String> headers; public final PendingMapResult callback;
        public HttpRequestTask(MainActivity activity, String url, int timeoutMs,
                        Map<String, String> headers, PendingMapResult callback) {
            this.activity = activity; this.url = url; this.timeoutMs = timeoutMs;
            this.headers = headers; this.callback = callback;
        }
        @Override public void run() {
            Map<String, Object> payload;
            try {
                DirectHttpProbeResult r = ((DirectProbe) activity.directHttpProber.getValue()).probe(url, timeoutMs,
                    headers);
                payload = util.MapUtils.mapOf(new tuple.ConnectionEntry[]{new tuple.ConnectionEntry("statusCode", r.statusCode),
                    new tuple.ConnectionEntry("body", r.body)});
            } catch (Exception e) {
                String msg = e.getMessage();
                // Falls back to toString when the exception has no message, so the error value is
                // never null.
                payload = Collections.singletonMap("error", msg != null ? msg : e.toString());
            }
            callback.deliver(payload);
        }
    }
