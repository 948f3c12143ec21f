package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.peltezo.android.BootReceiver;
import com.peltezo.android.MainActivity;
import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.StatusMessage;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import message.MethodCall;
import messenger.Engine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import vpn.status.ErrorReporter;

/**
 * The start: MainActivity launched under Robolectric with the Flutter stand-in engine, the Dart
 * side played from the call script named by -Dscript=FILE, and the host's few acts. Not a test:
 * the suite does not run it (see README, "Start"). Each script line is one act:
 * <pre>
 *   launch [URI]                    MainActivity launched (by a link, when given); else at the first act
 *   call CHANNEL METHOD [JSON]      a method call from the Dart side
 *   result CODE RESULT [URI]        an activity result (consent screen, picker, payment screen)
 *   intent URI                      a new intent with a link, while the app runs
 *   consent yes|no                  whether VPN consent exists
 *   services                        run the service intents the app started, as Android would
 *   boot                            the boot broadcast
 *   core log LEVEL TEXT | core status UP DOWN UPTOTAL DOWNTOTAL | core groups
 *                                   core output pushed into the running service's command client
 *   wait MS                         let the main looper and the executors run
 *   destroy                         the activity is destroyed
 * </pre>
 * Every answer is printed with the number of the act it answers; calls the app makes to the Dart
 * side are printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScript {
    final PrintStream out = System.out;
    ActivityController<MainActivity> activityController;
    ServiceController<PELTEZOVpnService> serviceController;
    int startId;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("name the call script with -Dscript=FILE");
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        Host.setUp(RuntimeEnvironment.getApplication());
        int act = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            act++;
            out.println("[" + act + "] " + line);
            try {
                if (line.startsWith("launch")) {
                    launch(line.substring(6).trim());
                    continue;
                }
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
        if (activityController != null) activityController.pause().stop().destroy();
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activityController.get().getFlutterEngine().setDartHandler(new Engine.DartHandler() {
            @Override
            public void onMethodCall(String channel, MethodCall call, ErrorReporter reply) {
                out.println("<- " + channel + " " + call.method + " " + json(call.arguments));
            }
        });
    }

    void perform(int act, String line, Engine engine) throws Exception {
        String[] parts = line.split("\\s+", 4);
        Application app = RuntimeEnvironment.getApplication();
        switch (parts[0]) {
            case "call": {
                Object arguments = parts.length > 3 ? fromJson(new JSONTokener(parts[3]).nextValue()) : null;
                engine.callFromDart(parts[1], new MethodCall(parts[2], arguments), new Printer(act));
                break;
            }
            case "result": {
                Intent data = parts.length > 3 ? new Intent().setData(Uri.parse(parts[3])) : null;
                activityController.get().onActivityResult(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), data);
                break;
            }
            case "intent":
                activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
                break;
            case "consent":
                ShadowVpnService.setPrepareResult(parts[1].equals("yes") ? null : new Intent("android.net.vpn.PREPARE"));
                break;
            case "services":
                runServices(app);
                break;
            case "boot":
                new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "core":
                pushCore(line.split("\\s+", 4));
                break;
            case "wait":
                long until = System.currentTimeMillis() + Long.parseLong(parts[1]);
                while (System.currentTimeMillis() < until) {
                    idle();
                    Thread.sleep(20);
                }
                break;
            case "destroy":
                activityController.pause().stop().destroy();
                activityController = null;
                break;
            default:
                throw new IllegalArgumentException("unknown act " + parts[0]);
        }
    }

    /** Starts, and stops, the service as Android would for what the app asked since the last act. */
    void runServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceController == null) {
                serviceController = Robolectric.buildService(PELTEZOVpnService.class, intent).create();
            }
            out.println("   service start #" + (++startId) + " " + intent.getAction());
            serviceController.withIntent(intent).startCommand(0, startId);
            idle();
        }
        stopServiceIfAsked(app);
    }

    void stopServiceIfAsked(Application app) {
        if (serviceController == null) return;
        boolean stopped = shadowOf(serviceController.get()).isStoppedBySelf();
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        if (stopped) {
            out.println("   service destroyed");
            serviceController.destroy();
            serviceController = null;
        }
    }

    void pushCore(String[] parts) {
        PELTEZOVpnService service = serviceController == null ? null : serviceController.get();
        if (service == null || service.commandClient == null) throw new IllegalStateException("no running core");
        switch (parts[1]) {
            case "log":
                service.commandClient.pushLog(Integer.parseInt(parts[2]), parts[3]);
                break;
            case "status": {
                String[] n = parts[2].concat(" ").concat(parts.length > 3 ? parts[3] : "").trim().split("\\s+");
                service.commandClient.pushStatus(new StatusMessage(Long.parseLong(n[0]), Long.parseLong(n[1]), Long.parseLong(n[2]), Long.parseLong(n[3])));
                break;
            }
            case "groups":
                service.commandClient.pushGroups();
                break;
            default:
                throw new IllegalArgumentException("unknown core output " + parts[1]);
        }
    }

    void idle() {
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
            out.println("[" + act + "] => error " + code + ": " + message + (details == null ? "" : " " + json(details)));
        }

        @Override
        public void notImplemented() {
            out.println("[" + act + "] => notImplemented");
        }
    }

    static String json(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            StringBuilder head = new StringBuilder();
            for (int i = 0; i < Math.min(8, bytes.length); i++) head.append(String.format("%02x", bytes[i]));
            return "{\"bytes\":" + bytes.length + ",\"head\":\"" + head + "\"}";
        }
        Object wrapped = JSONObject.wrap(value);
        String text = wrapped == null || wrapped == JSONObject.NULL ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
        return text.replace("\\/", "/");
    }

    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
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
        return value == JSONObject.NULL ? null : value;
    }
}
