/*
 * Checks the network diagnostics and device facts answered on peltezo/vpn, on a host that
 * start.Host sets up to look like a device with networks. setUp connects the networks, starts a
 * local echo HTTP server on a free port and creates the activity. Tests send calls with vpn and
 * wait for the answers from the worker threads. Several tests clear the networks and add their
 * own, with ids, transports and owners, to check ordering, fallback and conflict rules. tearDown
 * releases any stalled server handler before stopping the server.
 */
package com.peltezo.android;

import static com.peltezo.android.MainActivityChannelsTest.args;
import static com.peltezo.android.MainActivityChannelsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import app.bridge.BoundNetwork;
import app.bridge.NetworkTracker;
import com.peltezo.android.MainActivityChannelsTest.Answer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import messenger.Engine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;
import start.Host;

/** The network diagnostics and device facts on peltezo/vpn, on a host set up as a device (start.Host). */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosticsTest {
    /**
     * Android's legacy type numbers (0 for mobile, 1 for Wi-Fi, 9 for Ethernet); passed to
     * Host.addNetwork, they come back as the network's toString in the ordering test.
     */
    static final int WIFI = ConnectivityManager.TYPE_WIFI, MOBILE = ConnectivityManager.TYPE_MOBILE, ETHERNET = ConnectivityManager.TYPE_ETHERNET;
    final Context app = RuntimeEnvironment.getApplication();
    final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Holds the stalled handler; tearDown counts it down so stopping the server is not left
     * waiting on it.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    Engine engine;

    @Before
    public void setUp() throws Exception {
        Host.connectNetworks(app);
        // Port 0 lets the system pick a free port; url reads the one chosen.
        server = Host.echoServer(0);
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    @After
    public void tearDown() {
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Calls on peltezo/vpn and waits for the answer that comes from a worker thread. */
    Answer vpn(String method, Object... keysAndValues) {
        return call(engine, "peltezo/vpn", method, args(keysAndValues));
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static Map map(Answer answer) {
        return (Map) answer.value;
    }

    @Test
    public void lookupHttpAndPingGoOverThePhysicalNetworkToThisMachine() throws Exception {
        // Spaces around the host are trimmed before the lookup.
        assertTrue(((List) map(vpn("directDnsLookup", "host", " localhost ", "timeoutMs", 3000)).get("addresses")).contains("127.0.0.1"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Probe", "peltezo");
        // A header whose value is blank is left out of the request.
        headers.put("X-Blank", " ");
        Map http = map(vpn("directHttpGet", "url", url("/probe"), "timeoutMs", 5000, "headers", headers));
        assertEquals(200, http.get("statusCode"));
        String body = (String) http.get("body");
        // The echo body starts with the request line; header names read as the server side
        // normalises them, first letter upper case and the rest lower case.
        assertTrue(body, body.startsWith("GET /probe\n") && body.contains("X-probe: peltezo") && !body.contains("X-blank"));
        // Shows the request went through a socket bound to the physical network rather than the
        // default route.
        assertTrue(shadowOf(connectivity.getActiveNetwork()).boundSocketCount() > 0);
        Integer latency = (Integer) vpn("measureNodeLatency", "host", "127.0.0.1", "port", 443, "timeoutMs", 4000).value;
        assertTrue(String.valueOf(latency), latency != null && latency >= 1);
    }

    @Test
    public void hostAndUrlChecksAnswerWithoutAnyLookup() throws Exception {
        Map badHost = map(vpn("directDnsLookup", "host", "bad host"));
        assertTrue(badHost.containsKey("addresses") && badHost.get("addresses") == null);
        // A 254-character name is over the 253-character limit, so addresses is null without a
        // lookup.
        assertNull(map(vpn("directDnsLookup", "host", "a" + "b".repeat(253))).get("addresses"));
        // Only http URLs are fetched; others get an error entry.
        assertTrue(map(vpn("directHttpGet", "url", "ftp://localhost/file")).containsKey("error"));
        assertNull(vpn("measureNodeLatency", "host", " ", "port", 443).value);
    }

    @Test
    public void httpBodyComesFromTheErrorStreamIsCappedAtOneMebibyteAndTheWatchdogEndsAStalledRequest() throws Exception {
        // A 404 still returns its body, read from the error stream.
        Map notFound = map(vpn("directHttpGet", "url", url("/gone?status=404"), "timeoutMs", 5000));
        assertEquals(404, notFound.get("statusCode"));
        assertTrue(((String) notFound.get("body")).startsWith("GET /gone"));
        // 0x100000 is 1,048,576 bytes, exactly the cap; 0x100001 is one byte over it.
        for (int size : new int[]{0x100000, 0x100001}) {
            server.createContext("/size" + size, exchange -> {
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("x".repeat(size).getBytes());
                }
            });
        }
        assertEquals(0x100000, ((String) map(vpn("directHttpGet", "url", url("/size1048576"), "timeoutMs", 15000)).get("body")).length());
        assertEquals("a body over the cap is left out", "", map(vpn("directHttpGet", "url", url("/size1048577"), "timeoutMs", 15000)).get("body"));
        server.createContext("/stall", exchange -> {
            // Declares 100 bytes but sends 7 and then blocks, so the client waits on a read that
            // never completes.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("partial".getBytes());
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        long start = System.currentTimeMillis();
        // The watchdog ends the stalled read and answers this fixed error text.
        assertEquals("direct HTTP timed out", map(vpn("directHttpGet", "url", url("/stall"), "timeoutMs", 1)).get("error"));
        assertTrue("a 1 ms timeout is raised to 1000 ms", System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void networksAreValidatedFirstThenActiveThenByTransportAndNameLeavingOutVpnsAndThoseWithoutInternet() {
        // Starts from no networks, so only the ones added below take part.
        shadowOf(connectivity).clearAllNetworks();
        Host.addNetwork(app, 3, NetworkCapabilities.TRANSPORT_WIFI, true, -1, "wlan1");
        Host.addNetwork(app, WIFI, NetworkCapabilities.TRANSPORT_WIFI, true, -1, "wlan0");
        Host.addNetwork(app, 12, NetworkCapabilities.TRANSPORT_ETHERNET, false, -1, "eth1");
        Host.addNetwork(app, ETHERNET, NetworkCapabilities.TRANSPORT_ETHERNET, true, -1, "eth0");
        // The cellular network 0 is made the active one.
        Host.activate(app, Host.addNetwork(app, MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, true, -1, "rmnet0"));
        Host.addNetwork(app, 17, NetworkCapabilities.TRANSPORT_VPN, true, 10234, "tun0");
        Network noInternet = Host.addNetwork(app, 7, NetworkCapabilities.TRANSPORT_WIFI, true, -1, "wlan2");
        shadowOf(connectivity).setNetworkCapabilities(noInternet, new NetworkCapabilities(connectivity.getNetworkCapabilities(noInternet)).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        List<String> order = new ArrayList<>();
        // Expected order: validated before not, and among validated ones the active 0 first; then
        // Ethernet 9 before Wi-Fi, and wlan0 (1) before wlan1 (3) by name; the unvalidated 12
        // comes last. The VPN 17 and the network 7 without INTERNET are left out.
        for (Object bound : (List) new NetworkTracker(3, app).invoke()) order.add(((BoundNetwork) bound).network.toString());
        assertEquals(Arrays.asList("0", "9", "1", "3", "12"), order);
    }

    @Test
    public void latencyFallsBackToTheActiveNetworkOnlyWhenAllowedAndNotAVpn() throws Exception {
        shadowOf(connectivity).clearAllNetworks();
        Network wifi = Host.addNetwork(app, WIFI, NetworkCapabilities.TRANSPORT_WIFI, true, -1, "wlan0");
        Host.activate(app, wifi);
        // The only network lacks INTERNET, so no network qualifies and only the default-route
        // fallback can measure.
        shadowOf(connectivity).setNetworkCapabilities(wifi, new NetworkCapabilities(connectivity.getNetworkCapabilities(wifi)).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertTrue((Integer) vpn("measureNodeLatency", "host", "127.0.0.1", "port", 443, "timeoutMs", 4000).value >= 1);
        // With the fallback turned off, latency is null.
        assertNull(vpn("measureNodeLatency", "host", "127.0.0.1", "port", 443, "timeoutMs", 4000, "allowDefaultRouteFallback", false).value);
        Host.activate(app, Host.addNetwork(app, ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN, true, 10234, "tun0"));
        // When the active network is a VPN, the fallback is not used, so latency is null, and the
        // DNS lookup has no network either.
        assertNull(vpn("measureNodeLatency", "host", "127.0.0.1", "port", 443, "timeoutMs", 4000).value);
        assertNull(map(vpn("directDnsLookup", "host", "localhost")).get("addresses"));
    }

    @Test
    public void routeTableListsTheActiveNetworkFirstAndEachRouteOnce() throws Exception {
        shadowOf(connectivity).clearAllNetworks();
        // Each route is written destination>gateway; a route given without a gateway is answered
        // with an empty one.
        Host.addNetwork(app, MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, true, -1, "rmnet0", "0.0.0.0/0>10.0.0.1");
        Host.activate(app, Host.addNetwork(app, WIFI, NetworkCapabilities.TRANSPORT_WIFI, true, -1, "wlan0", "0.0.0.0/0>192.168.1.1", "192.168.1.0/24"));
        Host.addNetwork(app, 5, NetworkCapabilities.TRANSPORT_WIFI, false, -1, "wlan0", "0.0.0.0/0>192.168.1.1", "10.1.0.0/16>0.0.0.0");
        List<Map> routes = (List<Map>) vpn("routeTable").value;
        List<String> rows = new ArrayList<>();
        for (Map route : routes) rows.add(route.get("destination") + " " + route.get("gateway") + " " + route.get("interface"));
        assertEquals(Arrays.asList("0.0.0.0/0 192.168.1.1 wlan0", "192.168.1.0/24  wlan0", "0.0.0.0/0 10.0.0.1 rmnet0", "10.1.0.0/16  wlan0"), rows);
    }

    @Test
    public void onlyAnotherAppsVpnIsAConflict() throws Exception {
        // With no VPN network there is no conflict.
        assertNull(vpn("vpnConflict").value);
        // A VPN owned by this process's uid is not a conflict.
        Network own = Host.addNetwork(app, 17, NetworkCapabilities.TRANSPORT_VPN, true, Process.myUid(), "tun0");
        assertNull(vpn("vpnConflict").value);
        shadowOf(connectivity).removeNetwork(own);
        Host.addNetwork(app, 18, NetworkCapabilities.TRANSPORT_VPN, true, -1, "");
        // An owner of -1 counts as unknown; with an empty interface name the conflict is reported
        // as VPN/TUN.
        assertEquals("without VPN consent an unknown owner is another app", "VPN/TUN", map(vpn("vpnConflict")).get("interface"));
        ShadowVpnService.setPrepareResult(null);
        assertNull("with VPN consent an unknown owner is this app", vpn("vpnConflict").value);
        // A VPN owned by another uid is a conflict even with consent granted, and its interface
        // name is reported.
        Host.addNetwork(app, 19, NetworkCapabilities.TRANSPORT_VPN, true, 10234, "tun7");
        Map conflict = map(vpn("vpnConflict"));
        assertEquals(Boolean.TRUE, conflict.get("active"));
        assertEquals("tun7", conflict.get("interface"));
    }

    @Test
    public void deviceInfoNamesTheDeviceAndMachineIdIsTheTrimmedLowerCaseAndroidId() throws Exception {
        // Surrounding spaces are trimmed and the id is lower-cased.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " 5FD933C6F0392491 ");
        assertEquals("5fd933c6f0392491", vpn("guestMachineId").value);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With no Android id set, the machine id is an empty string, not null.
        assertEquals("", vpn("guestMachineId").value);
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("moto g54 5G");
        Map info = map(vpn("deviceInfo"));
        // The manufacturer gets an upper-case first letter and is put before the model.
        assertEquals("Motorola moto g54 5G", info.get("name"));
        assertEquals(Build.SUPPORTED_ABIS[0], info.get("architecture"));
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel 8");
        // A model that already starts with the manufacturer's name, ignoring case, is used alone.
        assertEquals("google Pixel 8", map(vpn("deviceInfo")).get("name"));
        ShadowBuild.setManufacturer(" ");
        ShadowBuild.setModel("");
        // A blank manufacturer and an empty model fall back to a fixed name.
        assertEquals("PELTEZO Android", map(vpn("deviceInfo")).get("name"));
    }
}
