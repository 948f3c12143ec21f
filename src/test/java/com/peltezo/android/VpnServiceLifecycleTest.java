/*
 * Drives the VPN service through its lifecycle under Robolectric. The tests call the "peltezo/vpn"
 * method channel on the Flutter engine of a real MainActivity, then hand the service starts the
 * app queued to a ServiceController, as Android would, and read the shared status map back through
 * the same channel. Each wait also drains the service's static executor and the main looper, so
 * asynchronous starts, stops and notifications have landed before the assertions run. Every test
 * relies on setUp preparing the host and granting VPN consent. It also relies on tearDown
 * destroying any service and sending a last stop, so shared status does not carry into the next
 * test.
 */
package com.peltezo.android;

import static com.peltezo.android.MainActivityChannelsTest.args;
import static com.peltezo.android.MainActivityChannelsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.UserManager;

import app.bridge.RuntimeSelection;
import app.bridge.StopServiceTask;
import app.net.ProcessTask;

import io.nekohasekai.libbox.CommandServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import messenger.Engine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import start.Host;
import start.ShadowVpnServiceBuilder;
import vpn.status.VpnStatusHelper;

/** The VPN's start, status and stops, driven from the Dart side's channel and by Android's service acts. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceLifecycleTest {
    /**
     * Channel name for every call here: start, stop, status, userStopGeneration,
     * storeRuntimeSelection and setAutoStart all go through it.
     */
    static final String VPN = "peltezo/vpn";
    /**
     * One tun inbound with MTU 9000 and auto_route, a direct outbound, and a PROXY selector whose
     * only choice is direct. That is why the running status reports PROXY selecting direct, and
     * why the established tun's MTU differs from the configured one.
     */
    static final String TUN_CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"mtu\":9000,\"auto_route\":true}],"
        + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"},{\"type\":\"selector\",\"tag\":\"PROXY\",\"outbounds\":[\"direct\"]}]}";

    Application app;
    Engine engine;
    /**
     * Built by runServices or restart and reused, so several intents reach one service instance;
     * tests that want a fresh instance destroy it and set this to null.
     */
    ServiceController<PELTEZOVpnService> controller;
    /**
     * Increases with every delivered start, giving each startCommand or onStartCommand a new start
     * id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // A null prepare result means VPN consent is already granted; tests that take consent away
        // set an Intent instead.
        ShadowVpnService.setPrepareResult(null);
        // Setting up the activity creates the Flutter engine whose channels the tests call.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying before draining lets any work the destroy hands to the executor finish; the
        // final stop then resets the shared status.
        if (controller != null) controller.destroy();
        drain();
        call(engine, VPN, "stop", null);
    }

    /**
     * An authorization expiry one hour ahead, so it stays valid for the whole test.
     */
    static long inAnHour() {
        return System.currentTimeMillis() + 3600000L;
    }

    static Map<String, Object> selection(String config, String language, long expiresAt) {
        // Mode and scene are fixed to "Rule" and "automatic", which the running status later
        // reports as activeMode and storedScene.
        return args("config", config, "language", language, "mode", "Rule", "scene", "automatic", "authorizationExpiresAt", expiresAt);
    }

    /**
     * The raw status map as the channel returns it; values such as tun and errorSequence arrive as
     * strings.
     */
    Map status() {
        return (Map) call(engine, VPN, "status", null).value;
    }

    /** Starts (and delivers to) the service for the intents the app started, as Android would. */
    PELTEZOVpnService runServices() {
        // Asserting that a start is queued catches a channel call that did not start the service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("a service start", intent != null);
        for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Only the first intent creates the service; later intents go to the same instance, as
            // repeated startService calls do on a device.
            if (controller == null) controller = Robolectric.buildService(PELTEZOVpnService.class, intent).create();
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return controller.get();
    }

    /** Android's restart of the sticky service after its process was killed: a null intent. */
    int restart() {
        // The old instance goes first, as a killed process would, and its executor work is drained
        // before a new instance is created with no intent.
        if (controller != null) controller.destroy();
        drain();
        controller = Robolectric.buildService(PELTEZOVpnService.class).create();
        // The returned int is the service's restart mode, compared with 1 (START_STICKY) and 2
        // (START_NOT_STICKY).
        return controller.get().onStartCommand(null, 0, ++startId);
    }

    /** Waits until the service's executor has run what was handed to it. */
    public static void drain() {
        try {
            // Waits on an empty task queued behind the service's pending work; any failure of the
            // wait becomes an AssertionError, so callers need not declare it.
            PELTEZOVpnService.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** MainActivityChannelsTest.await, then the service's executor and the main looper run what they hold. */
    static void await(String what, BooleanSupplier condition) {
        MainActivityChannelsTest.await(what, condition);
        drain();
        // The executor is drained before the looper is idled, so work the executor posts to the
        // main thread also runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Map awaitState(String state) throws InterruptedException {
        // The condition re-reads status through the channel on every poll.
        await(state, () -> state.equals(status().get("state")));
        return status();
    }

    void awaitStopped(PELTEZOVpnService service) throws InterruptedException {
        // isStoppedBySelf becomes true once the service has called stopSelf.
        await("the service's stop", () -> shadowOf(service).isStoppedBySelf());
    }

    PELTEZOVpnService startRunning(Map<String, Object> arguments) throws InterruptedException {
        // The channel must accept the start before the queued service start is delivered.
        assertEquals(Boolean.TRUE, call(engine, VPN, "start", arguments).value);
        PELTEZOVpnService service = runServices();
        awaitState("running");
        return service;
    }

    @Test
    public void startRunsTheCoreWithItsTunAndStopEndsIt() throws Exception {
        // The channel answers at once and reports starting; the core only runs once runServices
        // delivers the start command.
        assertEquals(Boolean.TRUE, call(engine, VPN, "start", selection(TUN_CONFIG, "en", inAnHour())).value);
        assertEquals("starting", status().get("state"));
        PELTEZOVpnService service = runServices();
        Map running = awaitState("running");
        // The comparison keeps key order, so both the set of status keys and their order are
        // checked.
        assertEquals(Arrays.asList("state", "connectionDesired", "userStopGeneration", "error", "errorSequence",
            "interceptionSequence", "startInterceptionSequence", "coreStartSequence", "tun", "uploadBytesPerSec",
            "downloadBytesPerSec", "localUploadBytesPerSec", "localDownloadBytesPerSec", "uploadBytes", "downloadBytes",
            "connectionEvents", "automaticProtocolTransitions", "automaticProtocolProbeSequence",
            "automaticProtocolProbeActive", "selectedOutbounds", "activeMode", "activeScene", "activeConfigDigest",
            "storedMode", "storedScene", "storedConfigDigest"), Arrays.asList(running.keySet().toArray()));
        // tun is reported as the string "true", not a Boolean.
        assertEquals("true", running.get("tun"));
        assertEquals(Boolean.TRUE, running.get("connectionDesired"));
        assertEquals(0L, running.get("userStopGeneration"));
        assertEquals(Collections.singletonMap("PROXY", "direct"), running.get("selectedOutbounds"));
        assertEquals("Rule", running.get("activeMode"));
        assertEquals("automatic", running.get("storedScene"));
        // A non-empty digest that equals the stored one shows that the running config is the
        // stored selection.
        assertFalse(((String) running.get("activeConfigDigest")).isEmpty());
        assertEquals(running.get("activeConfigDigest"), running.get("storedConfigDigest"));

        // The platform interface's tun: MTU 9000 brought to 1500, the app itself left out, one default route.
        Object tun = ReflectionHelpers.getField(ShadowVpnServiceBuilder.established, "mConfig");
        assertEquals(1500, (int) ReflectionHelpers.getField(tun, "mtu"));
        assertEquals(Collections.singletonList(app.getPackageName()), ReflectionHelpers.getField(tun, "disallowedApplications"));
        List<RouteInfo> routes = ReflectionHelpers.getField(ShadowVpnServiceBuilder.established, "mRoutes");
        assertEquals("0.0.0.0/0", routes.get(0).getDestination().toString());
        assertEquals(1, routes.size());
        // An open tun has a positive descriptor; after stop the service holds -1.
        assertTrue(service.tunFd > 0);

        assertEquals(Boolean.TRUE, call(engine, VPN, "stop", null).value);
        awaitStopped(service);
        Map stopped = status();
        assertEquals("stopped", stopped.get("state"));
        assertEquals("false", stopped.get("tun"));
        assertEquals(Boolean.FALSE, stopped.get("connectionDesired"));
        assertEquals(-1, service.tunFd);
    }

    @Test
    public void failedStartsLeaveTheErrorAndStopTheService() throws Exception {
        // A blank config is refused by the channel itself with an error code, before any service
        // start.
        assertEquals("VPN_CONFIG_EMPTY", call(engine, VPN, "start", selection(" ", "en", inAnHour())).error);
        // A mixed inbound on all interfaces with no users; the service refuses it at start and
        // stops itself with the LAN-sharing error.
        String lan = "{\"inbounds\":[{\"type\":\"mixed\",\"listen\":\"0.0.0.0\",\"listen_port\":17890}]}";
        call(engine, VPN, "start", selection(lan, "en", inAnHour()));
        PELTEZOVpnService service = runServices();
        awaitStopped(service);
        Map status = status();
        assertEquals("error", status.get("state"));
        assertEquals("LAN sharing requires authenticated credentials; open the app to refresh the configuration", status.get("error"));

        // The service checks VPN consent itself: here it is gone by the time the service starts.
        controller.destroy();
        controller = null;
        call(engine, VPN, "start", selection(TUN_CONFIG, "en", inAnHour()));
        // Consent is taken away after the channel accepted the start but before the service runs,
        // so only the service's own check can catch it.
        ShadowVpnService.setPrepareResult(new Intent(VpnService.SERVICE_INTERFACE));
        awaitStopped(runServices());
        assertEquals(Arrays.asList("error", "Android VPN permission is no longer granted"), Arrays.asList(status().get("state"), status().get("error")));

        // With no service left, stop resets the shared state: the state and the error the start left.
        controller.destroy();
        controller = null;
        // Draining after the destroy lets its work finish, so stop finds no service left.
        drain();
        assertEquals(Boolean.TRUE, call(engine, VPN, "stop", null).value);
        // errorSequence is reported as the string "0" once reset.
        assertEquals(Arrays.asList("stopped", "", "0"), Arrays.asList(status().get("state"), status().get("error"), status().get("errorSequence")));
    }

    @Test
    public void xrayBridgeRunsBesideTheCoreAndItsExitIsAnError() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is closed again so the bridge can listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String config = "{\"singBox\":" + TUN_CONFIG + ",\"xray\":{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":%d,\"protocol\":\"socks\"}]}}";
        // 70000 lies above the largest TCP port (65535), so the bridge cannot listen, and the
        // error names that address.
        call(engine, VPN, "start", selection(String.format(config, 70000), "en", inAnHour()));
        PELTEZOVpnService service = runServices();
        awaitStopped(service);
        assertEquals("PELTEZOService Xray bridge exited before listening on 127.0.0.1:70000", status().get("error"));
        controller.destroy();
        controller = null;

        service = startRunning(selection(String.format(config, port), "en", inAnHour()));
        // Connecting shows the bridge is listening on the chosen port.
        new Socket("127.0.0.1", port).close();
        // Its output lines with "error", "failed" or "reality", colour codes left out, become the session's error.
        Process output = new ProcessBuilder("printf", "read ERROR\\ndial failed\\n\\033[31mREALITY\\033[0m handshake\\nan ordinary line\\n").start();
        // Runs on the test thread against the current session, so status reflects the output as
        // soon as run returns; errorSequence reaches 3, one per matching line, with the last one
        // kept as the error.
        new ProcessTask(2, output, PELTEZOVpnService.sessions.current.get()).run();
        assertEquals(Arrays.asList("REALITY handshake", "3"), Arrays.asList(status().get("error"), status().get("errorSequence")));
        // Killing the bridge process makes it exit on its own, which the service treats as an
        // error and stops itself.
        service.xrayProcess.destroyForcibly();
        awaitStopped(service);
        Map status = status();
        assertEquals("error", status.get("state"));
        assertTrue((String) status.get("error"), ((String) status.get("error")).startsWith("Xray bridge exited unexpectedly (code "));
    }

    @Test
    public void disconnectAndRevokeAreUserStopsThatOutdateEarlierStarts() throws Exception {
        Map<String, Object> arguments = selection(TUN_CONFIG, "en", inAnHour());
        // The start is tied to user-stop generation 0, the current one.
        arguments.put("expectedUserStopGeneration", 0L);
        assertEquals(Boolean.TRUE, call(engine, VPN, "start", arguments).value);
        // Peeking leaves the intent queued for runServices and keeps it to be delivered again
        // later.
        Intent started = shadowOf(app).peekNextStartedService();
        PELTEZOVpnService service = runServices();
        awaitState("running");

        // The first action of the foreground notification is Disconnect; its saved intent is fed
        // back to the service as the pending intent would deliver it.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4817);
        assertEquals("Disconnect", shown.actions[0].title.toString());
        controller.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        awaitStopped(service);
        assertEquals("stopped", status().get("state"));
        // Disconnect counts as a user stop: the generation moves from 0 to 1.
        assertEquals(1L, call(engine, VPN, "userStopGeneration", null).value);
        assertEquals(Boolean.FALSE, status().get("connectionDesired"));

        // A start issued for the earlier generation is refused, by the channel and by the service.
        assertEquals("VPN_USER_STOPPED", call(engine, VPN, "start", arguments).error);
        controller.destroy();
        // A fresh instance gets the old intent while connectionDesired is forced true, so only the
        // generation check can refuse it; it answers 2 (START_NOT_STICKY) and the state stays
        // stopped.
        controller = Robolectric.buildService(PELTEZOVpnService.class, started).create();
        VpnStatusHelper.setConnectionDesired(app, true);
        assertEquals(2, controller.get().onStartCommand(started, 0, ++startId));
        assertEquals("stopped", status().get("state"));
        controller.destroy();
        controller = null;

        // With the expected generation raised to 1 the start is accepted; onRevoke then counts as
        // a second user stop and raises the generation to 2.
        arguments.put("expectedUserStopGeneration", 1L);
        service = startRunning(arguments);
        service.onRevoke();
        awaitStopped(service);
        assertEquals(2L, call(engine, VPN, "userStopGeneration", null).value);
    }

    @Test
    public void startGateDropsStaleStopsAndLateStarts() throws Exception {
        PELTEZOVpnService service = startRunning(selection(TUN_CONFIG, "en", inAnHour()));
        // Kept to tell the first core's command server from the second one's.
        CommandServer first = service.commandServer;
        // A second start in the same service replaces the first: its core, its generation.
        call(engine, VPN, "start", selection(TUN_CONFIG, "en", inAnHour()));
        runServices();
        await("the second core", () -> service.commandServer != first && "running".equals(status().get("state")));
        // The second start took generation 2, which makes generation 1 stale.
        assertEquals(Long.valueOf(2L), service.startGate.current());
        try {
            service.ensureNotCancelled(1L);
            fail("the first start's generation is stale");
        } catch (CancellationException expected) {
        }

        // Stops that belong to the first start change nothing.
        first.pushServiceStop();
        PELTEZOVpnService.requestStop(service, false, 1L, 2);
        new StopServiceTask(service, 1L, null).run();
        // These stops may go through the executor and the main looper, so both are run before
        // checking that nothing changed.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("running", status().get("state"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The running core's own stop ends it, not as a user stop.
        service.commandServer.pushServiceStop();
        awaitStopped(service);
        assertEquals("stopped", status().get("state"));
        assertEquals(0L, call(engine, VPN, "userStopGeneration", null).value);

        // Once destroyed, the service's gate is closed to a late start.
        controller.destroy();
        controller = null;
        drain();
        // A start reaching an already destroyed service leaves the status stopped and the gate
        // empty.
        service.startVpn(new RuntimeSelection(TUN_CONFIG, "en", "Rule", "automatic", inAnHour()), 99);
        assertEquals("stopped", status().get("state"));
        assertNull(service.startGate.current());
    }

    @Test
    public void systemRestartRestoresTheLastConfigUnlessTheUserStopped() throws Exception {
        startRunning(selection(TUN_CONFIG, "en", inAnHour()));
        // While a connection is still wanted, the restart answers 1 (START_STICKY) and the
        // restarted instance brings the tun back from the stored selection.
        assertEquals(1, restart());
        PELTEZOVpnService restarted = controller.get();
        assertEquals("true", awaitState("running").get("tun"));

        call(engine, VPN, "stop", null);
        awaitStopped(restarted);
        // After the user's stop, the restart answers 2 and the new instance stops itself at once.
        assertEquals(2, restart());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("stopped", status().get("state"));
    }

    @Test
    public void expiredAuthorizationClearsTheWishToStayConnected() throws Exception {
        // The expiry lies one minute in the past; the service still reaches running, but
        // connectionDesired is false.
        startRunning(selection(TUN_CONFIG, "en", System.currentTimeMillis() - 60000L));
        assertEquals(Boolean.FALSE, status().get("connectionDesired"));
    }

    @Test
    public void notificationsSpeakTheLanguageGivenAtStart() throws Exception {
        // The language has a leading space and an underscore, yet the notification texts asserted
        // below come out in Chinese.
        PELTEZOVpnService service = startRunning(selection(TUN_CONFIG, " zh_CN", inAnHour()));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4817);
        assertEquals("已连接", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("断开连接", shown.actions[0].title.toString());
        assertEquals("peltezo_vpn", shown.getChannelId());
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("peltezo_vpn") != null);
        // "fr" expects the same text as English, so a language with no translation falls back to
        // English.
        String[][] expected = {{"es", "Error de conexión"}, {"id", "Kesalahan koneksi"}, {"pt-BR", "Erro de conexão"}, {"fr", "Connection error"}};
        for (String[] language : expected) {
            // Sets the shared language value that localizedResources reads.
            PELTEZOVpnService.language.set(language[0]);
            assertEquals(language[1], service.localizedResources().getString(R.string.vpn_status_error));
        }
    }

    @Test
    public void bootStartsTheStoredSelectionOnlyWithAutoStart() throws Exception {
        Map<String, Object> stored = selection(TUN_CONFIG, "en", inAnHour());
        Map<String, Object> noMode = new LinkedHashMap<>(stored);
        noMode.put("mode", " ");
        // A blank mode makes the selection invalid, so nothing is stored.
        assertEquals("RUNTIME_SELECTION_INVALID", call(engine, VPN, "storeRuntimeSelection", noMode).error);
        assertEquals(Boolean.TRUE, call(engine, VPN, "storeRuntimeSelection", stored).value);

        // With auto start off, the boot broadcast starts no service.
        assertEquals(Boolean.TRUE, call(engine, VPN, "setAutoStart", Collections.singletonMap("enabled", false)).value);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        call(engine, VPN, "setAutoStart", Collections.singletonMap("enabled", true));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Peeking leaves the intent for runServices; its config extra is the stored config.
        assertEquals(TUN_CONFIG, shadowOf(app).peekNextStartedService().getStringExtra("config"));
        runServices();
        assertEquals("true", awaitState("running").get("tun"));
    }

    @Test
    public void canAutoStartNeedsWishConsentUnlockExpiryAndKnownModeAndScene() {
        RuntimeSelection good = new RuntimeSelection(TUN_CONFIG, "en", "Global", "game", inAnHour());
        // False until the auto_start preference is set, even for a valid selection.
        assertFalse(VpnStatusHelper.canAutoStart(app, good));
        VpnStatusHelper.getPreferences(app).edit().putBoolean("auto_start", true).apply();
        assertTrue(VpnStatusHelper.canAutoStart(app, good));
        // Refused one at a time: blank config, lowercase mode, unknown scene, and an expiry one
        // millisecond past.
        List<RuntimeSelection> refused = Arrays.asList(
            new RuntimeSelection(" ", "en", "Global", "game", inAnHour()),
            new RuntimeSelection(TUN_CONFIG, "en", "global", "game", inAnHour()),
            new RuntimeSelection(TUN_CONFIG, "en", "Global", "office", inAnHour()),
            new RuntimeSelection(TUN_CONFIG, "en", "Global", "game", System.currentTimeMillis() - 1L));
        for (RuntimeSelection selection : refused) assertFalse(selection.toString(), VpnStatusHelper.canAutoStart(app, selection));
        // A locked user makes auto start impossible; the unlock is restored before the next check.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        assertFalse(VpnStatusHelper.canAutoStart(app, good));
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        // Taking VPN consent away also refuses auto start.
        ShadowVpnService.setPrepareResult(new Intent(VpnService.SERVICE_INTERFACE));
        assertFalse(VpnStatusHelper.canAutoStart(app, good));
    }

    @Test
    public void validateInboundsAsksCredentialsOfProxyInboundsOpenToTheNetwork() throws Exception {
        // Exactly 32 characters, the length the rule accepts.
        String password = "0123456789abcdef0123456789abcdef";
        // Passes without throwing: loopback listeners and tun need no users, and the http inbound
        // on all interfaces has valid credentials.
        PELTEZOVpnService.validateInbounds("{\"inbounds\":[{\"type\":\"mixed\",\"listen\":\"127.0.0.1\"},{\"type\":\"socks\",\"listen\":\"::1\"},{\"type\":\"tun\"},"
            + "{\"type\":\"http\",\"listen\":\"0.0.0.0\",\"users\":[{\"username\":\"u\",\"password\":\"" + password + "\"}]}]}");
        // A blank username, or a password one character short of 32.
        for (String user : new String[]{"{\"username\":\" \",\"password\":\"" + password + "\"}", "{\"username\":\"u\",\"password\":\"" + password.substring(1) + "\"}"}) {
            try {
                // Each case must throw IllegalStateException; returning normally fails the test
                // with that user's JSON.
                PELTEZOVpnService.validateInbounds("{\"inbounds\":[{\"type\":\"http\",\"listen\":\"0.0.0.0\",\"users\":[" + user + "]}]}");
                fail(user);
            } catch (IllegalStateException expected) {
            }
        }
    }
}
