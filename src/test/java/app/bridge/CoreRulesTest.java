/*
 * Drives the service's rules for core output directly, without the Dart channel. Before each test,
 * a new service gets an active start gate of generation 1, a current MitmDetectionState session
 * and a running status. It then starts a command server with the two-outbound config and connects
 * a client whose handler reports into that session. Tests push log lines, connection events or
 * hand-made probe rounds, then call drain so queued work finishes before they assert. Results are
 * read from static state in PELTEZOVpnService, such as switchEvents, pendingLogs and
 * proxySettings, which persists across tests.
 */
package app.bridge;

import static com.peltezo.android.VpnServiceLifecycleTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import tuple.ConnectionEntry;
import vpn.status.VpnStatusHelper;

/**
 * The rules that core output, the automatic protocol and outbound switching rest on: route events
 * from log lines, error and MITM records, the outbound a connection event names, the 120-event
 * cap, the probe's failover and return, stale rounds and sessions, and a switch whose outcome is
 * cancelled or cannot be confirmed. A service of start generation 1 runs the stand-in core; its
 * client reports through ClientLogHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * The tags contain a middle dot (U+00B7), so every assertion on them also covers a non-ASCII
     * tag.
     */
    public static final String GROUP = "X \u00b7 Automatic", PRIMARY = "X \u00b7 VLESS", BACKUP = "X \u00b7 Hysteria2";
    ServiceController<PELTEZOVpnService> controller;
    PELTEZOVpnService service;
    MitmDetectionState session;
    CommandClient client;
    /**
     * Probe timestamps start here; each round adds 1000, so every round's results are newer than
     * the previous round's.
     */
    long testedAt = 1000;

    @Before
    public void runCore() throws Exception {
        controller = Robolectric.buildService(PELTEZOVpnService.class).create();
        service = controller.get();
        // Handlers built with generation 1 match this start; a handler carrying 0 counts as an
        // older start, and its lines are ignored.
        synchronized (service.startGate) {
            service.startGate.active = true;
            service.startGate.generation = 1;
        }
        session = new MitmDetectionState();
        // Only lines from a handler that holds this current session reach it; a handler with any
        // other session is treated as stale.
        PELTEZOVpnService.sessions.current.set(session);
        PELTEZOVpnService.serviceState.status.set("running");
        CommandServer server = Libbox.newCommandServer(service, service);
        service.commandServer = server;
        server.start();
        // Both ports are 0; the tests here never dial, they feed probe results by hand through
        // round.
        server.startOrReloadService(config(0, 0), new OverrideOptions());
        client = connect(new ClientLogHandler(1, service, session));
        service.commandClient = client;
        // After drain, the proxy settings hold PRIMARY as the group's selection, the first member
        // listed for GROUP in the config.
        drain();
        assertEquals(PRIMARY, selection(GROUP));
    }

    @After
    public void stopCore() throws Exception {
        // Destroying through the controller runs the service's teardown; drain lets what the
        // teardown queued finish before the next test.
        controller.destroy();
        drain();
    }

    /** PROXY selects GROUP or "direct"; GROUP holds PRIMARY and BACKUP, on 127.0.0.1 at these ports. */
    public static String config(int primaryPort, int backupPort) {
        // Built by string concatenation with no escaping, which works because no tag contains a
        // quote or backslash.
        return "{\"outbounds\":[{\"type\":\"selector\",\"tag\":\"PROXY\",\"outbounds\":[\"" + GROUP + "\",\"direct\"]},"
            + "{\"type\":\"selector\",\"tag\":\"" + GROUP + "\",\"outbounds\":[\"" + PRIMARY + "\",\"" + BACKUP + "\"]},"
            + "{\"type\":\"vless\",\"tag\":\"" + PRIMARY + "\",\"server\":\"127.0.0.1\",\"server_port\":" + primaryPort + "},"
            + "{\"type\":\"hysteria2\",\"tag\":\"" + BACKUP + "\",\"server\":\"127.0.0.1\",\"server_port\":" + backupPort + "},"
            + "{\"type\":\"direct\",\"tag\":\"direct\"}]}";
    }

    static CommandClient connect(ClientLogHandler handler) {
        // Each handler carries a start generation and a session, so connect lets a test push lines
        // through a handler other than the one set up in runCore.
        CommandClient connected = Libbox.newCommandClient(handler, new CommandClientOptions());
        connected.connect();
        return connected;
    }

    static Object selection(String group) {
        // Reads the live per-group selection map the service keeps; null means no selection is
        // recorded for that group.
        return ((Map) PELTEZOVpnService.proxySettings.values).get(group);
    }

    static String route(String line) {
        RuntimeRouteEvent event = HostNormalizer.parseRouteEvent(line);
        // Condenses a parsed event to host | outbound | failure. It writes "failed" when the
        // failure is the whole log line, and answers null when the line is not a route event.
        return event == null ? null : event.host + " | " + event.outbound + " | " + (event.failure.equals(line) ? "failed" : event.failure);
    }

    @Test
    public void routeEventsFromLogLines() {
        // An IPv6 target loses its brackets and port and is lowercased; the error line becomes the
        // failure as a whole.
        assertEquals("2001:db8::1 | X \u00b7 Hysteria2 | failed",
            route("ERROR[0001] connection: open packet connection to [2001:DB8::1]:53 using outbound/hysteria2[X \u00b7 Hysteria2]: i/o timeout"));
        // A non-ASCII host comes back in punycode form, and the bracketed tag is trimmed; an info
        // line has an empty failure.
        assertEquals("xn--bcher-kva.example | A | ", route("INFO[0002] connection: open connection to B\u00fccher.Example:443 using outbound/vless[ A ]"));
        // A trailing dot is dropped, the host is lowercased, and a target without a port still
        // parses.
        assertEquals("example.com | direct | ", route("open connection to Example.COM. using outbound/direct[direct]"));
        // Text after the bracketed outbound marks the event as failed, even on a line with no
        // level prefix.
        assertEquals("localhost | direct | failed", route("open connection to LOCALHOST:8080 using outbound/direct[direct]: connection refused"));
        // An octet above 255 makes the host invalid, so the line yields no event; the next line
        // has no using outbound/ part, so it yields none either.
        assertNull(route("open connection to 300.1.2.3:443 using outbound/vless[A]: connection refused"));
        assertNull(route("open connection to example.com:443: no outbound named"));
    }

    @Test
    public void logLinesRecordErrorsAndMitmForTheCurrentSessionOnly() throws Exception {
        client.pushLog(2, "ERROR[0001] first failure");
        client.pushLog(3, "WARN[0002] reality: received real certificate (potential MITM or redirection)");
        client.pushLog(4, "INFO[0003] read: connection reset by peer");
        client.pushLog(4, "INFO[0004] an ordinary line");
        // A handler holding a new session that is not the current one: its error must not reach
        // the current record.
        connect(new ClientLogHandler(1, service, new MitmDetectionState())).pushLog(2, "ERROR from an old session");
        // The same session, but with generation 0, an older start than the gate's 1.
        connect(new ClientLogHandler(0, service, session)).pushLog(2, "ERROR from an old start");
        drain();
        // The record keeps the last line that counts: the connection-reset info line counts, the
        // ordinary info line after it does not, and neither stale handler changes anything.
        assertEquals(new VpnErrorRecord("INFO[0003] read: connection reset by peer", 3, 2), session.state.get().record);

        // A start failure freezes the record: later lines no longer count.
        VpnStatusHelper.openSessionIfCurrent(session, "start failed");
        client.pushLog(2, "ERROR[0005] after the failure");
        drain();
        // The failure message becomes the record and its first counter moves from 3 to 4; the
        // error pushed afterwards leaves the record unchanged.
        assertEquals(new VpnErrorRecord("start failed", 4, 2), session.state.get().record);
    }

    @Test
    public void connectionEventsNameTheirOutboundAndTheLast120AreKept() throws Exception {
        // Of the five events, e3 has no host or destination and e4 is of type 2, so neither yields
        // an entry; three remain.
        List events = VpnStatusHelper.collectConnectionEvents(new ConnectionEvents(
            new ConnectionEvent(0, "e1", new Connection("", "Video.Example.COM", "[2001:db8::2]:443", "PROXY", " rule ", "direct", PRIMARY)),
            new ConnectionEvent(1, "e2", new Connection("c2", "", "[2001:DB8::3]:443", " fallback ", "", "PROXY", "auto")),
            new ConnectionEvent(0, "e3", new Connection("c3", "", "", "PROXY", "", PRIMARY)),
            new ConnectionEvent(2, "e4", new Connection("c4", "example.org", "", "PROXY", "", PRIMARY)),
            new ConnectionEvent(0, "e5", new Connection("c5", "example.net", "", "PROXY", "", PRIMARY, "Proxy"))));
        assertEquals(3, events.size());
        // e1's connection id is empty, so the event id e1 is used. The host is lowercased and the
        // rule is trimmed.
        assertEquals("e1 video.example.com direct rule", describe((ConnectionEntry) events.get(0)));
        // With no host, the IPv6 destination stands in, lowercased and without brackets or port.
        assertEquals("c2 2001:db8::3 fallback ", describe((ConnectionEntry) events.get(1)));
        // The trailing "Proxy" entry does not become the outbound; PRIMARY does.
        assertEquals("c5 example.net " + PRIMARY + " ", describe((ConnectionEntry) events.get(2)));

        // Reset first: the checks on the first entry below hold only if the queue starts from this
        // test's events.
        VpnStatusHelper.resetTrafficCounters();
        // 125 events, the eleventh carrying id c10. The 120 cap keeps h5 through h124.
        for (int i = 0; i < 125; i++) VpnStatusHelper.recordConnectionEvent(new RuntimeRouteEvent("h" + i + ".example", "direct", "", ""), i == 10 ? "c10" : "");
        // Reusing id c10 removes the earlier h10 entry and appends the new one. That gives 119 + 1
        // = 120, so h5 stays first. Without the removal, 121 entries would have pushed h5 out.
        VpnStatusHelper.recordConnectionEvent(new RuntimeRouteEvent("again.example", "direct", "", ""), "c10");
        assertEquals(120, PELTEZOVpnService.pendingLogs.size());
        assertEquals("h5.example", ((JSONObject) PELTEZOVpnService.pendingLogs.getFirst()).getString("host"));
        JSONObject last = (JSONObject) PELTEZOVpnService.pendingLogs.getLast();
        assertEquals("c10 again.example", last.getString("id") + " " + last.getString("host"));
    }

    static String describe(ConnectionEntry entry) {
        // Each collected entry pairs the parsed route event (first) with the connection's id
        // (second).
        RuntimeRouteEvent event = (RuntimeRouteEvent) entry.first;
        return entry.second + " " + event.host + " " + event.outbound + " " + event.rule;
    }

    /** One finished probe round with these delays (0 = failed), tested now; answers the selection after it. */
    String round(int primaryDelay, int backupDelay) throws Exception {
        // The baseline is the previous snapshot's probe map, or an empty one on the first round.
        // The selected outbound carries over from the previous snapshot, PRIMARY at the start.
        AutomaticProtocolGroupSnapshot before = service.currentSelection;
        Map<String, ProtocolProbeResult> baseline = before == null ? new LinkedHashMap<>() : before.probes;
        Map<String, ProtocolProbeResult> probes = new LinkedHashMap<>();
        testedAt += 1000;
        probes.put(PRIMARY, new ProtocolProbeResult(testedAt, primaryDelay));
        probes.put(BACKUP, new ProtocolProbeResult(testedAt, backupDelay));
        service.currentSelection = new AutomaticProtocolGroupSnapshot(GROUP, before == null ? PRIMARY : before.selected, PRIMARY, BACKUP, probes);
        service.pendingProbe = new AutomaticProtocolProbeRound(GROUP, PRIMARY, BACKUP, baseline);
        // The round passed in is the pending one, so it is evaluated; drain then runs any switch
        // it queued.
        service.handleProtocolProbe(service.pendingProbe, session, client);
        drain();
        return service.currentSelection.selected;
    }

    @Test
    public void probeFailsOverAtOnceAndReturnsAfterThreeGoodRoundsAnd30Seconds() throws Exception {
        // switchEvents is static and shared by every test, so it is cleared under its lock before
        // switches are counted.
        synchronized (PELTEZOVpnService.switchEventsLock) {
            PELTEZOVpnService.switchEvents.clear();
        }
        // Both delays are 0, so neither outbound is usable and the selection stays on PRIMARY.
        assertEquals(PRIMARY, round(0, 0));
        // The primary fails while the backup answers, so the switch happens in this same round and
        // a switch event records the move.
        assertEquals(BACKUP, round(0, 7));
        assertEquals(BACKUP, selection(GROUP));
        JSONObject switched = (JSONObject) PELTEZOVpnService.switchEvents.getLast();
        assertEquals(PRIMARY + " -> " + BACKUP, switched.getString("from") + " -> " + switched.getString("to"));

        // The primary answers again, but three good rounds with no clock advance since the
        // failover are not enough to return.
        assertEquals(BACKUP, round(3, 7));
        assertEquals(BACKUP, round(3, 7));
        assertEquals("three good rounds, under 30 s", BACKUP, round(3, 7));
        // A failed primary round resets the good-round count even though time keeps passing.
        assertEquals(BACKUP, round(0, 7));
        // Moves the clock 30 seconds on, so from here on only the good-round count holds the
        // return back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals(BACKUP, round(3, 7));
        assertEquals("a failed round started the count again", BACKUP, round(3, 7));
        // This is the third good round since the reset, with 30 seconds passed, so the group
        // returns to PRIMARY. Only the failover and this return were recorded.
        assertEquals(PRIMARY, round(3, 7));
        assertEquals(PRIMARY, selection(GROUP));
        assertEquals(2, PELTEZOVpnService.switchEvents.size());
    }

    @Test
    public void staleRoundsAndSessionsChangeNothing() throws Exception {
        // One good round, so the snapshot has probe results to serve as the pending round's
        // baseline.
        round(3, 7);
        AutomaticProtocolProbeRound pending = new AutomaticProtocolProbeRound(GROUP, PRIMARY, BACKUP, service.currentSelection.probes);
        service.pendingProbe = pending;
        service.currentSelection = new AutomaticProtocolGroupSnapshot(GROUP, PRIMARY, PRIMARY, BACKUP, new LinkedHashMap<>());
        // An unchanged eventSequence afterwards shows that no event was recorded.
        long switches = PELTEZOVpnService.eventSequence.get();

        // A round object other than the pending one is ignored and leaves the pending round in
        // place.
        service.handleProtocolProbe(new AutomaticProtocolProbeRound(GROUP, PRIMARY, BACKUP, new LinkedHashMap<>()), session, client);
        assertSame("another round is still awaited", pending, service.pendingProbe);

        synchronized (service.probeLock) {
            // Clears queued callbacks and the scheduled flag under probeLock, so the check below
            // sees only what the stale-session call does.
            service.mainHandler.removeCallbacksAndMessages(null);
            service.probeScheduled = false;
        }
        // The pending round, paired with a session that is not current, is used up (pendingProbe
        // becomes null), but nothing is scheduled or switched.
        service.handleProtocolProbe(pending, new MitmDetectionState(), client);
        assertNull(service.pendingProbe);
        assertFalse("an old session schedules no further round", service.probeScheduled);
        assertEquals(switches, PELTEZOVpnService.eventSequence.get());
        assertEquals(PRIMARY, selection(GROUP));
    }

    @Test
    public void switchWithAStaleStartRollsBackOrStopsUnconfirmed() throws Exception {
        try {
            // Generation 0 differs from the gate's 1, so the switch throws CancellationException;
            // after drain the group is back on PRIMARY.
            VpnStatusHelper.switchOutbound(service, 0, GROUP, BACKUP, "", "", "", null);
            fail("a stale start's switch is cancelled");
        } catch (CancellationException expected) {
            drain();
            assertEquals("rolled back", PRIMARY, selection(GROUP));
        }

        // An empty settings map leaves no previous PROXY selection to restore. The unconfirmed
        // switch therefore stops the VPN and throws IllegalStateException caused by
        // ResolveStateException.
        PELTEZOVpnService.proxySettings.values = new LinkedHashMap<>();
        try {
            VpnStatusHelper.switchOutbound(service, 0, "PROXY", "direct", "", "", "", null);
            fail("no previous outbound to roll back to");
        } catch (IllegalStateException expected) {
            assertEquals("Outbound switch outcome could not be confirmed; VPN stopped", expected.getMessage());
            assertTrue(expected.getCause() instanceof ResolveStateException);
        }
    }
}
