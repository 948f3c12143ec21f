/*
 * Runs the whole path from the Dart channel to the running core. Setup keeps a listening socket on
 * the backup port and reserves a closed primary port, then starts the VPN through peltezo/vpn with
 * the resulting config. It builds the service from the intent the activity started and waits until
 * status reports running with a selection for the group. Tests push output through the service's
 * own command client, or let probe rounds run on the looper clock, and read everything back
 * through the status method, whose values are strings.
 */
package com.peltezo.android;

import static app.bridge.CoreRulesTest.BACKUP;
import static app.bridge.CoreRulesTest.GROUP;
import static app.bridge.CoreRulesTest.PRIMARY;
import static com.peltezo.android.MainActivityChannelsTest.args;
import static com.peltezo.android.MainActivityChannelsTest.await;
import static com.peltezo.android.VpnServiceLifecycleTest.drain;
import static com.peltezo.android.VpnServiceLifecycleTest.inAnHour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.bridge.CoreRulesTest;
import com.peltezo.android.MainActivityChannelsTest.Answer;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.StatusMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import messenger.Engine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Core output, the automatic protocol and outbound switching as the Dart side sees them: a service
 * started through the channel runs a config whose PROXY selects "X · Automatic" (primary
 * "X · VLESS" on a closed local port, backup "X · Hysteria2" on a listening one); the core's
 * output and the switches come back in status.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreOutputTest {
    Engine engine;
    ServiceController<PELTEZOVpnService> service;
    ServerSocket backup, primary;
    int primaryPort;
    String config;

    @Before
    public void startService() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // The backup port keeps a listening socket for the whole test; stopService closes it.
        backup = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Binding and closing at once leaves primaryPort free with nothing listening, so primary
        // probes fail until a test binds it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            primaryPort = closed.getLocalPort();
        }
        config = CoreRulesTest.config(primaryPort, backup.getLocalPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        assertEquals(Boolean.TRUE, call("start", args("config", config, "language", "en", "authorizationExpiresAt", inAnHour())).value);
        // start only queues the service; the test builds it from the started intent and runs
        // onStartCommand itself.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        service = Robolectric.buildService(PELTEZOVpnService.class, intent).create().startCommand(0, 1);
        // Waits on status, because the core's groups appear only after it has started.
        await("the running core's groups", () -> "running".equals(status().get("state")) && selected().containsKey(GROUP));
    }

    @After
    public void stopService() throws Exception {
        // Destroys the service before closing the sockets, then drains what the teardown queued.
        service.destroy();
        drain();
        backup.close();
        if (primary != null) primary.close();
    }

    @Test
    public void coreOutputReachesStatus() throws Exception {
        CommandClient core = service.get().commandClient;
        // An inbound line names no outbound, so it adds no route event; only two events are listed
        // below.
        core.pushLog(4, "INFO[0001] inbound/tun[tun-in]: inbound connection to www.example.org:443");
        // The ANSI color codes around ERROR are dropped in the recorded error, and the host is
        // lowercased.
        core.pushLog(2, "\u001B[31mERROR\u001B[0m[0002] connection: open connection to WWW.Example.COM:443 using outbound/vless[" + PRIMARY + "]: dial tcp: connect: connection refused");
        // The MITM warning becomes the latest error, and interceptionSequence reads 2.
        core.pushLog(3, "WARN[0003] reality verification: received real certificate (potential MITM or redirection)");
        // Fields in order: 1200 and 3400 bytes per second up and down, then 120000 and 340000
        // bytes in total.
        core.pushStatus(new StatusMessage(1200, 3400, 120000, 340000));
        core.pushConnectionEvents(new ConnectionEvents(new ConnectionEvent(0, "e1",
            new Connection("c1", "Cdn.Example.NET.", "[2001:db8::1]:443", "PROXY", "final", "PROXY", GROUP, BACKUP))));
        // Waits for the last piece of each kind: the second error, the download total and the
        // connection event.
        await("the core's output", () -> "2".equals(status().get("errorSequence")) && "340000".equals(status().get("downloadBytes"))
            && ((String) status().get("connectionEvents")).contains("c1"));

        Map status = status();
        assertEquals("WARN[0003] reality verification: received real certificate (potential MITM or redirection)", status.get("error"));
        assertEquals("2", status.get("interceptionSequence"));
        assertEquals("1200", status.get("uploadBytesPerSec"));
        assertEquals("3400", status.get("downloadBytesPerSec"));
        assertEquals("120000", status.get("uploadBytes"));
        JSONArray events = new JSONArray((String) status.get("connectionEvents"));
        assertEquals(2, events.length());
        JSONObject route = events.getJSONObject(0);
        assertEquals("www.example.com", route.getString("host"));
        assertEquals(PRIMARY, route.getString("outbound"));
        assertTrue(route.getString("error").startsWith("ERROR[0002] connection: open connection"));
        JSONObject connection = events.getJSONObject(1);
        // The trailing dot is dropped and the host lowercased; the outbound is BACKUP, not the
        // PROXY or GROUP selectors before it.
        assertEquals("c1 cdn.example.net " + BACKUP + " final", connection.getString("id") + " " + connection.getString("host")
            + " " + connection.getString("outbound") + " " + connection.getString("rule"));
    }

    @Test
    public void automaticProtocolFallsOverAndReturns() throws Exception {
        // With the primary port closed, the probe rounds fail over to the backup without any push
        // from the test.
        await("the switch to the backup", () -> transitions().length() == 1);
        long switchedAt = SystemClock.elapsedRealtime();
        assertEquals(PRIMARY + " -> " + BACKUP, transition(0));
        assertEquals(BACKUP, selected().get(GROUP));

        // Binding the primary's port lets its later probes succeed; reuse-address allows the bind
        // right after the earlier close.
        primary = new ServerSocket();
        primary.setReuseAddress(true);
        primary.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), primaryPort));
        // Each pass waits out one probe round; the loop ends once the return switch is recorded,
        // and fails after 20 rounds.
        for (int round = 0; transitions().length() < 2; round++) {
            assertTrue("returned within 20 rounds", round < 20);
            long started = probeSequence();
            // The looper's clock moves on second by second until the next round starts, then stands
            // still while that round's URL test and evaluation run.
            for (int second = 0; probeSequence() == started; second++) {
                assertTrue("a round within a minute", second < 60);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                drain();
            }
            // A round counts as finished once status reports the probe inactive again.
            await("the round's evaluation", () -> "false".equals(status().get("automaticProtocolProbeActive")));
        }
        assertEquals(BACKUP + " -> " + PRIMARY, transition(1));
        assertEquals(PRIMARY, selected().get(GROUP));
        // The return came at least 30 seconds of clock time after the failover.
        assertTrue(SystemClock.elapsedRealtime() - switchedAt >= 30000);
    }

    @Test
    public void switchOutboundSelectsAndStores() throws Exception {
        // A successful switch also stores the mode; status reports it as both active and stored.
        Answer known = call("switchOutbound", args("group", "PROXY", "outbound", "direct",
            "config", config, "mode", "Global", "scene", "automatic", "authorizationExpiresAt", inAnHour()));
        assertEquals(Boolean.TRUE, known.value);
        assertEquals("direct", selected().get("PROXY"));
        assertEquals("Global", status().get("activeMode"));
        assertEquals("Global", status().get("storedMode"));

        // A blank group is refused as OUTBOUND_INVALID; an unknown outbound fails as
        // OUTBOUND_SWITCH_FAILED and leaves the earlier selection, direct, in place.
        assertEquals("OUTBOUND_INVALID", call("switchOutbound", args("group", " ", "outbound", "direct")).error);
        assertEquals("OUTBOUND_SWITCH_FAILED", call("switchOutbound", args("group", "PROXY", "outbound", "nowhere")).error);
        assertEquals("direct", selected().get("PROXY"));
    }

    Answer call(String method, Object arguments) {
        return MainActivityChannelsTest.call(engine, "peltezo/vpn", method, arguments);
    }

    /**
     * Every helper reads a fresh status map through the channel; nothing is cached between reads.
     */
    Map status() {
        return (Map) call("status", null).value;
    }

    Map selected() {
        return (Map) status().get("selectedOutbounds");
    }

    long probeSequence() {
        // Sequence values arrive as strings and are parsed here.
        return Long.parseLong((String) status().get("automaticProtocolProbeSequence"));
    }

    JSONArray transitions() {
        try {
            // A parse failure is rethrown as AssertionError, so transitions() declares no checked
            // exception and can be used inside await conditions.
            return new JSONArray((String) status().get("automaticProtocolTransitions"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    String transition(int index) throws Exception {
        JSONObject switched = transitions().getJSONObject(index);
        return switched.getString("from") + " -> " + switched.getString("to");
    }
}
