/*
 * Makes HTTP requests and DNS lookups bound to the first network that NetworkTracker returns. Both
 * probe and resolveHost first check their input. They pass the caller's timeout through
 * TimeoutClamp with limits of 1000 and 15000 ms, and they log and return null when the input is
 * invalid or no network is listed. For probe, a watchdog from RequestScheduler covers the whole
 * request and sets a flag when it fires. A flagged request becomes an IllegalStateException even
 * if it otherwise finished. Response bodies are read up to 1 MiB, and duplicate resolved addresses
 * are removed in order.
 */
package app.bridge;

import android.content.Context;

import chars.CharMatcher;
import ranges.TimeoutClamp;
import scheduling.RequestScheduler;
import text.Charsets;
import text.StringUtils;
import util.IoUtils;
import util.Logger;
import vpn.status.ScheduledTask;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DirectProbe {
    public static final ScheduledThreadPoolExecutor EXECUTOR;
    public final NetworkTracker networks;
    public final RequestScheduler scheduler;

    static {
        // A single worker thread, so tasks on this executor run one at a time.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(1));
        // Cancelled tasks leave the queue at once, not when their delay runs out.
        executor.setRemoveOnCancelPolicy(true);
        EXECUTOR = executor;
    }

    public DirectProbe(Context context) {
        this.networks = new NetworkTracker(3, context);
        this.scheduler = new RequestScheduler(2);
    }

    /**
     * Returns the status code and body, null when the URL or network is unusable, or throws on I/O
     * failure or timeout.
     */
    public final DirectHttpProbeResult probe(String string, int n, Map map) throws IOException {
        URL url;
        try {
            // Any parse failure, including a malformed URI or toURL failing, just leaves url null.
            URI uri = new URI(StringUtils.trim(string).toString());
            String scheme = uri.getScheme();
            String lowerScheme = (scheme == null ? null : scheme.toLowerCase(Locale.ROOT));
            String host = !Intrinsics.areEqual(lowerScheme, "http") && !Intrinsics.areEqual(lowerScheme, "https") ? null : uri.getHost();
            if (host != null && !StringUtils.isBlank(host)) {
                url = uri.toURL();
            } else {
                url = null;
            }
        } catch (Throwable e) {
            url = null;
        }
        if (url != null) {
            int timeout = TimeoutClamp.clamp(n, 1000, 15000);
            List list = (List) this.networks.invoke();
            // Only the first listed network is tried; an empty list leads to the no-network log
            // and null.
            BoundNetwork boundNetwork = (BoundNetwork) (list.isEmpty() ? null : list.get(0));
            if (boundNetwork != null) {
                URLConnection urlConnection = boundNetwork.network.openConnection(url);
                if (urlConnection instanceof HttpURLConnection) {
                    HttpURLConnection connection = (HttpURLConnection) urlConnection;
                    AtomicBoolean timedOut = new AtomicBoolean(false);
                    // Watchdog for the whole request; sets timedOut when it fires
                    LookupOrDisconnectTask disconnectTask = new LookupOrDisconnectTask(1, timedOut, connection);
                    // Scheduled before the connection is configured, so the watchdog covers
                    // connecting, sending and reading the body.
                    ScheduledTask scheduledTask = (ScheduledTask) this.scheduler.schedule(timeout, disconnectTask);
                    Future future = scheduledTask.future;
                    try {
                        connection.setInstanceFollowRedirects(true);
                        connection.setUseCaches(false);
                        // Connecting waits at most 5000 ms: a timeout of 12000 gives connect 5000
                        // and read 12000, while 3000 gives 3000 for both.
                        connection.setConnectTimeout(Math.min(5000, timeout));
                        connection.setReadTimeout(timeout);
                        for (Object entry : map.entrySet()) {
                            String key = (String) ((Map.Entry) entry).getKey();
                            String value = (String) ((Map.Entry) entry).getValue();
                            // Entries with a blank key or value are skipped and not sent as empty
                            // headers.
                            if (!StringUtils.isBlank(key) && !StringUtils.isBlank(value)) {
                                connection.setRequestProperty(key, value);
                            }
                        }
                        int responseCode = connection.getResponseCode();
                        InputStream stream;
                        // For status 400 and above the body comes from the error stream, which may
                        // be null and then yields an empty body.
                        if (responseCode >= 400) {
                            stream = connection.getErrorStream();
                        } else {
                            stream = connection.getInputStream();
                        }
                        String body = null;
                        if (stream != null) {
                            try {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                byte[] buffer = new byte[0x2000];
                                while (true) {
                                    int read = stream.read(buffer);
                                    if (read < 0) {
                                        // The body is decoded only at end of stream; when the size
                                        // cap stops the loop first, body stays null and the result
                                        // carries an empty string.
                                        body = output.toString(Charsets.DEFAULT.name());
                                        break;
                                    }
                                    // Responses are capped at 1 MiB
                                    if (output.size() + read > 0x100000) {
                                        Logger.info("direct probe response is too large");
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                }
                            } catch (Throwable throwable) {
                                // On a read failure the stream is closed with the failure attached
                                // and the same throwable is rethrown.
                                IoUtils.closeFinally(stream, throwable);
                                throw throwable;
                            }
                            stream.close();
                        }
                        String text = body == null ? "" : body;
                        DirectHttpProbeResult result = new DirectHttpProbeResult(responseCode, text);
                        // A response that completed after the watchdog fired is still reported as
                        // a timeout.
                        if (timedOut.get()) {
                            throw new IllegalStateException("direct HTTP timed out");
                        }
                        return result;
                    } catch (Exception exception) {
                        // Any failure once the watchdog has fired is reported as a timeout,
                        // keeping the original exception as the cause.
                        if (timedOut.get()) {
                            throw new IllegalStateException("direct HTTP timed out", exception);
                        }
                        throw exception;
                    } finally {
                        // cancel(false) stops a watchdog that has not yet run but does not
                        // interrupt one in progress; the connection is disconnected on every path.
                        future.cancel(false);
                        connection.disconnect();
                    }
                }
                Logger.info("direct probe URL is not HTTP");
                return null;
            }
            Logger.info("no physical network is available");
            return null;
        }
        Logger.info("direct probe URL must use http or https");
        return null;
    }

    /**
     * Returns the distinct address strings for the host, or null when the host is invalid or no
     * network is listed.
     */
    public final List resolveHost(int n, String string) throws InterruptedException, UnknownHostException, ExecutionException {
        String s = StringUtils.trim(string).toString();
        // The trimmed host must be 1 to 253 characters long.
        if (s.length() <= 0 || s.length() > 0xFD) {
            Logger.warn("invalid direct DNS host");
            return null;
        }
        for (int i = 0; i < s.length(); ++i) {
            // Any character that CharMatcher matches rejects the whole host.
            if (CharMatcher.matches(s.charAt(i))) {
                Logger.warn("invalid direct DNS host");
                return null;
            }
        }
        int timeout = TimeoutClamp.clamp(n, 1000, 15000);
        List list = (List) this.networks.invoke();
        BoundNetwork boundNetwork = (BoundNetwork) (list.isEmpty() ? null : list.get(0));
        if (boundNetwork != null) {
            InetAddress[] addresses = BoundNetwork.resolver.resolve(boundNetwork.network, s, timeout);
            ArrayList arrayList = new ArrayList();
            int count = addresses.length;
            for (int i = 0; i < count; ++i) {
                // Addresses whose text is null or blank after trimming are skipped.
                String hostAddress = addresses[i].getHostAddress();
                String address = null;
                if (hostAddress != null) {
                    String trimmed = StringUtils.trim(hostAddress).toString();
                    if (trimmed != null && trimmed.length() > 0) {
                        address = trimmed;
                    }
                }
                if (address != null) {
                    arrayList.add(address);
                }
            }
            // LinkedHashSet drops duplicates but keeps resolver order, so [a, b, a] becomes [a,
            // b].
            return CollectionsKt.toList(new LinkedHashSet(arrayList));
        }
        Logger.info("no physical network is available");
        return null;
    }
}
