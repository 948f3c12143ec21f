/*
 * Reads the file named by the script system property, sets up the host through Host.setUp, and
 * runs each non-blank, non-comment line as one numbered act through perform, echoing the line
 * first. MainActivity, the VPN service and the payment screen each live in a controller field that
 * the acts create, drive and clear again. idle() runs after every act to advance the clock, drain
 * the main looper and tear down a service that asked to stop. Answers from the app are printed
 * through Printer with the act number, so a reply arriving during a later act still names the act
 * it answers.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.peltezo.android.BootReceiver;
import com.peltezo.android.MainActivity;
import com.peltezo.android.PELTEZOVpnService;
import com.peltezo.android.PaymentActivity;
import com.peltezo.android.R;

import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.StatusMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import message.MethodCall;
import messenger.Engine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import vpn.status.ErrorReporter;

/**
 * The start: MainActivity launched under Robolectric with the Flutter stand-in engine, the Dart
 * side played from the call script named by -Dscript=FILE, and the host's few acts. Not a test:
 * the suite does not run it (see README, "Start"). Each script line is one act:
 * <pre>
 *   launch [URI]                    MainActivity launched (by a link, when given); else at the first act
 *   call CHANNEL METHOD [JSON]      a method call from the Dart side ($CACHE: the app's cache folder)
 *   result CODE RESULT [URI]        an activity result (consent screen, picker, payment screen)
 *   intent URI                      a new intent with a link, while the app runs
 *   consent yes|no                  whether VPN consent exists
 *   services                        run the service intents the app started, as Android would
 *   boot                            the boot broadcast
 *   restart                         the system restarts the (sticky) service with a null intent
 *   revoke                          the system takes the VPN away from the running service (another VPN app starts)
 *   notification                    the notification the service shows now: title, text and its actions' titles
 *   tap LABEL                       the user taps the shown notification's action LABEL (its intent goes out)
 *   installs allowed|denied         whether this app may request package installs
 *   download PATH                   the Dart side's update download: the file saved in cache/verified-updates
 *   file PATH                       the user's file (relative to the script) served as a content URI, printed
 *   payment close|back|retry|browser|go URL
 *                                   an act on the payment screen the app started; its result goes back
 *   core log LEVEL TEXT | core status UP DOWN UPTOTAL DOWNTOTAL | core groups | core stop
 *   core connection {"id","domain","destination","outbound","rule","chain":[..],"type":0|1}
 *                                   core output pushed into the running service's command client (stop: the
 *                                   core's command server stops the service by itself)
 *   listen PORT | unlisten PORT     a local server (loopback) opens or closes that TCP port, e.g. an outbound's server
 *   http PORT                       a local HTTP server on 127.0.0.1:PORT echoing each request (line, headers; ?status=NNN)
 *   othervpn UID IFACE              another app's VPN (owner UID, interface IFACE) comes up as a network
 *   wait MS                         let the main looper and the executors run (the clock follows real time)
 *   destroy                         the activity is destroyed
 * </pre>
 * Every answer is printed with the number of the act it answers; calls the app makes to the Dart
 * side are printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScript {
    /**
     * Act echoes, answers and the app's calls all go to standard output.
     */
    final PrintStream out = System.out;
    /**
     * Null until the first act or launch, and again after destroy; most acts rely on it being set.
     */
    ActivityController<MainActivity> activityController;
    /**
     * Null while no service runs; runServices and restartService create it, and stopServiceIfAsked
     * clears it.
     */
    ServiceController<PELTEZOVpnService> serviceController;
    /**
     * One counter shared by starts and restarts, so ids keep rising across service instances.
     */
    int startId;
    ActivityController<PaymentActivity> paymentController;
    /**
     * The request code the payment screen was started with, kept to deliver its result back to
     * MainActivity.
     */
    int paymentRequest;
    /**
     * Counts served files, so each one gets a distinct URI even when names repeat.
     */
    int servedFiles;
    /**
     * Open local servers by port, so unlisten can close the one that listen opened.
     */
    final Map<Integer, ServerSocket> listening = new HashMap<>();

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("name the call script with -Dscript=FILE");
        // The whole script is read before Host.setUp, so a missing file fails before anything is
        // set up.
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        Host.setUp(RuntimeEnvironment.getApplication());
        int act = 0;
        for (String raw : lines) {
            String line = raw.trim();
            // Blank lines and lines starting with # are skipped and take no act number.
            if (line.isEmpty() || line.startsWith("#")) continue;
            act++;
            out.println("[" + act + "] " + line);
            try {
                // launch takes the rest of the line as the link; continue skips the idle() at the
                // end of the loop for this act.
                if (line.startsWith("launch")) {
                    launch(line.substring(6).trim());
                    continue;
                }
                // Any other act first launches MainActivity from the launcher when none runs,
                // including after a destroy act.
                if (activityController == null) launch("");
                perform(act, line, activityController.get().getFlutterEngine());
            } catch (Exception e) {
                out.println("[" + act + "] failed: " + e);
            }
            idle();
        }
        out.flush();
    }

    /** Launches MainActivity as the launcher (or a link, when given) would; a running one is destroyed first. */
    void launch(String link) {
        // The running activity goes through pause, stop and destroy before the new one is built,
        // so only one MainActivity is driven at a time.
        if (activityController != null) activityController.pause().stop().destroy();
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Each launch sets this handler on the new activity's engine after setup() returns. It
        // prints every call the app makes to the Dart side as channel, method and arguments in
        // JSON.
        activityController.get().getFlutterEngine().setDartHandler(new Engine.DartHandler() {
            @Override
            public void onMethodCall(String channel, MethodCall call, ErrorReporter reply) {
                out.println("<- " + channel + " " + call.method + " " + json(call.arguments));
            }
        });
    }

    void perform(int act, String line, Engine engine) throws Exception {
        // The split keeps at most four fields, so the last one keeps its spaces: call ch m {"a":
        // 1} gives call, ch, m and the whole JSON.
        String[] parts = line.split("\\s+", 4);
        Application app = RuntimeEnvironment.getApplication();
        switch (parts[0]) {
            case "call": {
                // $CACHE is replaced by the cache folder's canonical path before parsing, and
                // fromJson turns the JSON into plain maps, lists and values; with no JSON the
                // arguments are null.
                Object arguments = parts.length > 3 ? fromJson(new JSONTokener(parts[3].replace("$CACHE", app.getCacheDir().getCanonicalPath())).nextValue()) : null;
                // A new Printer for each call ties its answer to this act number, whenever the
                // answer comes.
                engine.callFromDart(parts[1], new MethodCall(parts[2], arguments), new Printer(act));
                break;
            }
            case "result": {
                // The result carries an Intent with the URI as its data only when a third field is
                // given; otherwise it has no data.
                Intent data = parts.length > 3 ? new Intent().setData(Uri.parse(parts[3])) : null;
                activityController.get().onActivityResult(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), data);
                break;
            }
            case "intent":
                // Everything after the word intent is the link, so the link may contain spaces.
                activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
                break;
            case "consent":
                // A null prepare result means consent already exists; no makes prepare return an
                // intent with the PREPARE action instead.
                ShadowVpnService.setPrepareResult(parts[1].equals("yes") ? null : new Intent("android.net.vpn.PREPARE"));
                break;
            case "services":
                runServices(app);
                break;
            case "boot":
                // The receiver is called directly with the application, not through a broadcast.
                new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "restart":
                restartService();
                break;
            case "revoke":
                serviceController.get().onRevoke();
                break;
            case "notification": {
                Notification shown = shownNotification(app);
                StringBuilder actions = new StringBuilder();
                // Each action's title is appended in brackets after the notification's title and
                // text.
                for (Notification.Action action : shown.actions) actions.append(" [").append(action.title).append(']');
                out.println("   " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
                break;
            }
            case "tap": {
                String label = line.substring(4).trim();
                for (Notification.Action action : shownNotification(app).actions) {
                    // Every action whose title equals LABEL exactly has its PendingIntent sent; a
                    // label that matches none does nothing.
                    if (label.contentEquals(action.title)) action.actionIntent.send();
                }
                break;
            }
            case "installs":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(parts[1].equals("allowed"));
                break;
            case "file": {
                // The path is resolved beside the script file, not against the working directory.
                File file = Paths.get(System.getProperty("script")).resolveSibling(line.substring(5).trim()).toFile();
                Uri uri = Uri.parse("content://start.files/" + (++servedFiles) + "/" + Uri.encode(file.getName()));
                // The file is opened only when the app reads the URI, so a missing file fails at
                // that point, as UncheckedIOException.
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new FileInputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                out.println("   serving " + file + " as " + uri);
                break;
            }
            case "download": {
                // Only the file's base name is kept: download updates/app.apk lands as
                // cache/verified-updates/app.apk, replacing any file already there.
                File update = new File(app.getCacheDir(), "verified-updates/" + Paths.get(parts[1]).getFileName());
                update.getParentFile().mkdirs();
                Files.copy(Paths.get(System.getProperty("script")).resolveSibling(parts[1]), update.toPath(), StandardCopyOption.REPLACE_EXISTING);
                out.println("   saved as " + update.getCanonicalPath());
                break;
            }
            case "payment":
                // The line is split again into at most three fields, so a URL after go keeps
                // everything to the end of the line.
                payment(line.split("\\s+", 3));
                break;
            case "core":
                // The line is split again into at most four fields: core, the kind, then two more,
                // the last of which holds the rest of the line.
                pushCore(line.split("\\s+", 4));
                break;
            case "listen":
                listen(Integer.parseInt(parts[1]));
                break;
            case "unlisten":
                listening.remove(Integer.parseInt(parts[1])).close();
                break;
            case "http":
                out.println("   serving HTTP on " + Host.echoServer(Integer.parseInt(parts[1])).getAddress());
                break;
            case "othervpn":
                Host.addNetwork(app, ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN, true, Integer.parseInt(parts[1]), parts[2], "0.0.0.0/0", "::/0");
                break;
            case "wait": {
                // Real time passes in 20 ms sleeps with an idle() after each, so wait 100 runs
                // about five idles, and delayed posts run as the clock reaches them.
                long until = System.currentTimeMillis() + Long.parseLong(parts[1]);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(20);
                    idle();
                }
                break;
            }
            case "destroy":
                // Clearing the controller makes the next act launch a new MainActivity.
                activityController.pause().stop().destroy();
                activityController = null;
                break;
            default:
                throw new IllegalArgumentException("unknown act " + parts[0]);
        }
    }

    /** A local server on the loopback address: accepts connections on the port and closes them. */
    void listen(int port) throws IOException {
        // Address reuse lets a port closed by unlisten be bound again at once, even while its
        // connections linger in TIME_WAIT.
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        listening.put(port, server);
        Thread acceptor = new Thread(() -> {
            // The loop ends once unlisten closes the server: accept then throws and isClosed is
            // true.
            while (!server.isClosed()) {
                try (Socket accepted = server.accept()) {
                    // Closed once the other side has closed (or after a second), so no reset reaches it.
                    accepted.setSoTimeout(1000);
                    accepted.getInputStream().read();
                } catch (IOException closed) {
                    // the port was closed (unlisten) or the connection went away
                }
            }
        }, "listen-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        out.println("   listening on " + server.getInetAddress().getHostAddress() + ":" + port);
    }

    /** The service's notification (its one id) as the status bar shows it. */
    static Notification shownNotification(Application app) {
        // Reads the notification posted under id 4817 from the shadow NotificationManager; no
        // other id is looked at.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4817);
        if (shown == null) throw new IllegalStateException("no notification is shown");
        return shown;
    }

    /** Starts, and stops, the service as Android would for what the app asked since the last act. */
    void runServices(Application app) {
        Intent intent;
        // Drains every start the app requested since the last act, in order. The first start
        // builds and creates the service, and later ones reuse it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceController == null) {
                serviceController = Robolectric.buildService(PELTEZOVpnService.class, intent).create();
            }
            out.println("   service start #" + (++startId) + " " + intent.getAction());
            // Each start gets the next startId, and the looper is idled between starts, so work a
            // start posts runs before the next start is delivered.
            serviceController.withIntent(intent).startCommand(0, startId);
            idle();
        }
        // Once all starts are delivered, a stopSelf or stopService request destroys the service.
        stopServiceIfAsked(app);
    }

    /** As Android restarts a sticky service whose process was killed: a new one, a null intent. */
    void restartService() {
        // The old service is destroyed first, so only the new instance is held.
        if (serviceController != null) serviceController.destroy();
        serviceController = Robolectric.buildService(PELTEZOVpnService.class).create();
        out.println("   service restart #" + (++startId) + " (null intent)");
        // onStartCommand is called directly with a null intent, as a sticky restart delivers it;
        // the id continues from the last start.
        serviceController.get().onStartCommand(null, 0, startId);
    }

    void stopServiceIfAsked(Application app) {
        if (serviceController == null) return;
        // The service counts as stopped when it called stopSelf or when any stopService request is
        // queued. The loop drains all queued requests so none is seen again later.
        boolean stopped = shadowOf(serviceController.get()).isStoppedBySelf();
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        if (stopped) {
            out.println("   service destroyed");
            // Destroying and clearing the controller means the next started intent builds a new
            // service.
            serviceController.destroy();
            serviceController = null;
        }
    }

    /**
     * Acts on the payment screen the app started (launched, as Android would, at its first act):
     * close, back, retry, browser (its buttons and the Back key) or go URL (a link on the page).
     * When it finishes, its result goes back to MainActivity.onActivityResult.
     */
    void payment(String[] parts) {
        if (paymentController == null) {
            ShadowActivity.IntentForResult started;
            do {
                // Pops activities started for result until one targets PaymentActivity; the ones
                // before it are dropped, and an empty queue throws.
                started = shadowOf(activityController.get()).getNextStartedActivityForResult();
                if (started == null) throw new IllegalStateException("no payment screen was started");
            } while (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(PaymentActivity.class.getName()));
            // The request code is kept so the result later reaches MainActivity under the code it
            // asked with.
            paymentRequest = started.requestCode;
            paymentController = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup();
            // The WebView's own part: its history holds the first page, later loads run the page callbacks.
            shadowOf(paymentController.get().webView).pushEntryToHistory(paymentController.get().webView.getUrl());
            shadowOf(paymentController.get().webView).performSuccessfulPageLoadClientCallbacks();
        }
        PaymentActivity screen = paymentController.get();
        switch (parts[1]) {
            case "close": case "retry": case "browser":
                // The button is found by its visible text, the string resource for close, retry or
                // open in browser, and the first view with that text is clicked.
                String label = screen.getString(parts[1].equals("close") ? R.string.payment_close : parts[1].equals("retry") ? R.string.payment_retry : R.string.payment_open_browser);
                ArrayList<View> found = new ArrayList<>();
                screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
                found.get(0).performClick();
                // peek leaves the started browser activity in the queue; only its data URI is
                // printed.
                if (parts[1].equals("browser")) out.println("   opened " + shadowOf(screen).peekNextStartedActivity().getData());
                break;
            case "back":
                screen.onBackPressed();
                break;
            case "go":
                // When the page client does not take the URL over, the URL is loaded in the
                // WebView and added to its history by hand, as the WebView's own history would
                // record it.
                if (!shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, parts[2])) {
                    screen.webView.loadUrl(parts[2]);
                    shadowOf(screen.webView).pushEntryToHistory(parts[2]);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown payment act " + parts[1]);
        }
        // idle() lets posted work run before the screen's state is read.
        idle();
        // A finishing screen is destroyed, and its result code and intent go to
        // MainActivity.onActivityResult under the saved request code. Clearing paymentController
        // makes a later payment act look for a newly started screen.
        if (screen.isFinishing()) {
            ShadowActivity shadow = shadowOf(screen);
            out.println("   payment screen finished with result " + shadow.getResultCode());
            paymentController.pause().stop().destroy();
            paymentController = null;
            activityController.get().onActivityResult(paymentRequest, shadow.getResultCode(), shadow.getResultIntent());
        } else {
            // Otherwise the current URL is printed, plus the status text when it is visible.
            out.println("   payment screen at " + screen.webView.getUrl() + (screen.statusText.getVisibility() == View.VISIBLE ? ", showing: " + screen.statusText.getText() : ""));
        }
    }

    void pushCore(String[] parts) throws JSONException {
        PELTEZOVpnService service = serviceController == null ? null : serviceController.get();
        // Core output needs a running service whose commandClient is set; otherwise the act fails
        // before pushing anything.
        if (service == null || service.commandClient == null) throw new IllegalStateException("no running core");
        switch (parts[1]) {
            case "log":
                service.commandClient.pushLog(Integer.parseInt(parts[2]), parts[3]);
                break;
            case "status": {
                // For core status 10 20 300 400 the split gives status, 10 and "20 300 400".
                // Joining these and splitting again yields the four numbers 10, 20, 300 and 400,
                // passed in script order.
                String[] n = parts[2].concat(" ").concat(parts.length > 3 ? parts[3] : "").trim().split("\\s+");
                service.commandClient.pushStatus(new StatusMessage(Long.parseLong(n[0]), Long.parseLong(n[1]), Long.parseLong(n[2]), Long.parseLong(n[3])));
                break;
            }
            case "groups":
                service.commandClient.pushGroups();
                break;
            case "stop":
                // stop goes to commandServer rather than to the client.
                service.commandServer.pushServiceStop();
                break;
            case "connection": {
                // The split cut the JSON at its first whitespace, so the two pieces are joined
                // again with a single space.
                JSONObject c = new JSONObject(parts[2] + (parts.length > 3 ? " " + parts[3] : ""));
                JSONArray chain = c.optJSONArray("chain");
                // A missing chain gives an empty tag array.
                String[] tags = new String[chain == null ? 0 : chain.length()];
                for (int i = 0; i < tags.length; i++) tags[i] = chain.getString(i);
                // Missing fields default to 0 or empty strings, and the id serves for both the
                // event and the connection.
                service.commandClient.pushConnectionEvents(new ConnectionEvents(new ConnectionEvent(c.optLong("type"), c.optString("id"),
                    new Connection(c.optString("id"), c.optString("domain"), c.optString("destination"), c.optString("outbound"), c.optString("rule"), tags))));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown core output " + parts[1]);
        }
    }

    void idle() {
        // The device's clock follows real time, so delayed posts fall due as on a device.
        Host.keepClock();
        // Runs everything due on the main looper; a service that asked to stop during that run is
        // then destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        if (serviceController != null) stopServiceIfAsked(RuntimeEnvironment.getApplication());
    }

    /** Prints the answer to one call, whenever it comes. */
    final class Printer implements ErrorReporter {
        final int act;

        Printer(int act) {
            this.act = act;
        }

        @Override
        public void success(Object result) {
            out.println("[" + act + "] => " + json(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            // Details are printed only when present, in the same JSON form as results.
            out.println("[" + act + "] => error " + code + ": " + message + (details == null ? "" : " " + json(details)));
        }

        @Override
        public void notImplemented() {
            out.println("[" + act + "] => notImplemented");
        }
    }

    static String json(Object value) {
        // Byte arrays print as their length and first eight bytes in hex, so {1, 2, -1} prints as
        // {"bytes":3,"head":"0102ff"}.
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder head = new StringBuilder();
            for (int i = 0; i < Math.min(8, bytes.length); i++) head.append(String.format("%02x", bytes[i]));
            return "{\"bytes\":" + bytes.length + ",\"head\":\"" + head + "\"}";
        }
        // JSONObject.wrap turns maps, lists and arrays into JSON types. Null and JSON null both
        // print as null, and strings are quoted.
        Object wrapped = JSONObject.wrap(value);
        String text = wrapped == null || wrapped == JSONObject.NULL ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
        // Every \/ that org.json writes for a slash is turned back into /.
        return text.replace("\\/", "/");
    }

    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // LinkedHashMap keeps the keys in the order the JSONObject iterates them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as parsed.
        return value == JSONObject.NULL ? null : value;
    }
}
