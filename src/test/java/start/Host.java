/*
 * Prepares the device each test runs on, in the order setUp calls its steps. It copies an
 * executable binary into the app's native library directory and sets the ABI to match this
 * machine. It then installs launcher apps through the shadow package manager, adds two connected
 * shadow networks with routes, and sets a device identity and a random ANDROID_ID. Finally it ties
 * the emulated SystemClock to real time. keepClock only acts after followRealTime has recorded its
 * baselines. echoServer stands apart as a local HTTP server for the tests.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpServer;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the start runs on, set up as a device would have it before the app starts: what the
 * jobs need of the host (installed apps, networks, the app's native libraries).
 */
public final class Host {
    /**
     * Baselines recorded by followRealTime: real nanoTime and the device clock at the same moment;
     * zero means followRealTime has not been called.
     */
    private static long realStartNanos;
    private static long clockStartNanos;

    private Host() {
    }

    public static void setUp(Application app) throws IOException {
        installNativeLibraries(app);
        installLauncherApps(app);
        connectNetworks(app);
        identifyDevice(app);
        followRealTime();
    }

    /**
     * From now on the device's clock (SystemClock, which the app and the main looper read) follows
     * real time: keepClock moves it up to the real time elapsed since this call, never back.
     */
    public static synchronized void followRealTime() {
        realStartNanos = System.nanoTime();
        clockStartNanos = SystemClock.elapsedRealtimeNanos();
    }

    /** Brings the device's clock up to real time, once followRealTime was called; until then the caller's steps move it. */
    public static synchronized void keepClock() {
        if (realStartNanos == 0) return;
        // Target minus current device time: with the clock starting at 1000 ns, 500 ns of real
        // time gone and the device at 1200 ns, it is 300 ns behind and advances by 300. A negative
        // result changes nothing.
        long behind = clockStartNanos + (System.nanoTime() - realStartNanos) - SystemClock.elapsedRealtimeNanos();
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(behind));
    }

    /** The launcher apps of the device: Camera, Mail (two launcher activities, one package) and weather. */
    public static void installLauncherApps(Context context) {
        // Three packages but four launcher activities, since Mail gets Inbox and Compose.
        installLauncherApp(context, "com.example.camera", "Camera", 0xff3366cc, "Camera");
        installLauncherApp(context, "org.example.mail", "Mail", 0xffcc3333, "Inbox", "Compose");
        installLauncherApp(context, "com.example.weather", "weather", 0xff33aa55, "Forecast");
    }

    /** Installs one app with a label, a plain one-colour icon and the given launcher activities. */
    public static void installLauncherApp(Context context, String packageName, String label, int iconColor, String... activities) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The package is installed before its icon and activities are attached to it.
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new ColorDrawable(iconColor));
        for (String activity : activities) {
            // The activity class is the package plus the activity name, e.g.
            // "org.example.mail.Inbox".
            ComponentName component = new ComponentName(packageName, packageName + "." + activity);
            packages.addActivityIfNotPresent(component);
            // A MAIN plus LAUNCHER filter makes the activity show up in launcher queries.
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, launcher);
        }
    }

    /**
     * As Android's installer does: the device's ABI (this machine's) in Build.SUPPORTED_ABIS, and
     * the app's native libraries, here the Xray stand-in, executable in its nativeLibraryDir.
     */
    public static void installNativeLibraries(Application app) throws IOException {
        // "aarch64" or "arm64" map to arm64-v8a; every other architecture maps to x86_64.
        String abi = System.getProperty("os.arch").matches("aarch64|arm64") ? "arm64-v8a" : "x86_64";
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{abi});
        // The directory is named after the ABI, so the library sits where that ABI expects it;
        // mkdirs' result is not checked.
        File dir = new File(app.getDataDir(), "app-lib/" + abi);
        dir.mkdirs();
        File xray = new File(dir, "libdwzvpn_xray.so");
        // The source path is relative to the working directory; REPLACE_EXISTING lets setUp run
        // again over an earlier copy.
        Files.copy(new File("stubs/xray/libdwzvpn_xray.so").toPath(), xray.toPath(), StandardCopyOption.REPLACE_EXISTING);
        xray.setExecutable(true);
        // Pointing nativeLibraryDir here is how the app finds the executable.
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    /** The device's make and model (Build) and its ANDROID_ID, 64 random bits in hex as Android makes it. */
    public static void identifyDevice(Context context) {
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setBrand("motorola");
        ShadowBuild.setModel("moto g54 5G");
        ShadowBuild.setDevice("cancunf");
        ShadowBuild.setProduct("cancunf_g");
        // %016x always gives 16 hex digits, padding small values with zeros and printing negative
        // longs as their two's-complement bits.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
    }

    /**
     * The device's networks: Wi-Fi (wlan0, the active network) and mobile data (rmnet0), both with
     * internet, validated, and their routes. Lookups, HTTP and pings on them reach this machine
     * (HostNetwork, HostDnsResolver, HostLinux).
     */
    public static void connectNetworks(Context context) {
        // The shadow's default networks are cleared so only the two below exist.
        shadowOf(connectivity(context)).clearAllNetworks();
        // Wi-Fi uses its legacy type number as netId so activate can find its NetworkInfo; it has
        // IPv4 and IPv6 subnets and default routes.
        Network wifi = addNetwork(context, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, true, -1, "wlan0",
            "192.168.1.0/24", "0.0.0.0/0>192.168.1.1", "fe80::/64", "::/0>fe80::1");
        addNetwork(context, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, true, -1, "rmnet0",
            "10.64.12.0/24", "0.0.0.0/0>10.64.12.1");
        activate(context, wifi);
    }

    /**
     * A network that comes up with netId (a legacy type number, ConnectivityManager.TYPE_*, for one
     * that may become the active network) and transport: with internet, validated or not, not a VPN
     * unless the transport is VPN, then owned by ownerUid (-1: not known). Its interface and routes,
     * each "DESTINATION" or "DESTINATION>GATEWAY".
     */
    public static Network addNetwork(Context context, int netId, int transport, boolean validated, int ownerUid, String iface, String... routes) {
        ShadowConnectivityManager networks = shadowOf(connectivity(context));
        Network network = ShadowNetwork.newInstance(netId);
        // The NetworkInfo is connected and uses netId as its legacy type.
        networks.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, netId, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // A VPN transport also loses NOT_VPN, as a real VPN network does.
        if (transport == NetworkCapabilities.TRANSPORT_VPN) shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // -1 marks the owner as not known.
        capabilities.setOwnerUid(ownerUid);
        networks.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(iface);
        for (String route : routes) {
            String[] parts = route.split(">");
            InetAddress gateway = parts.length > 1 ? literal(parts[1]) : null;
            link.addRoute(new RouteInfo(new IpPrefix(parts[0]), gateway, iface, RouteInfo.RTN_UNICAST));
        }
        networks.setLinkProperties(network, link);
        return network;
    }

    /** The network (added with its legacy type number as netId) becomes the default (active) one. */
    public static void activate(Context context, Network network) {
        // The NetworkInfo registered for the network becomes the active one.
        shadowOf(connectivity(context)).setActiveNetworkInfo(connectivity(context).getNetworkInfo(network));
    }

    static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static InetAddress literal(String address) {
        try {
            // Only literal addresses are passed here; a lookup failure becomes an
            // IllegalArgumentException naming the address.
            return InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    /**
     * A local HTTP server on 127.0.0.1 (port 0: any free one) answering every request with status
     * 200 (or the query's status=NNN) and a body that echoes the request: its line, then each header
     * "Name: value". Stopped by the caller.
     */
    public static HttpServer echoServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // One handler at "/" serves every path.
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            // Copying into a TreeMap sorts header names, so the echoed body's header order does
            // not depend on the request.
            for (Map.Entry<String, List<String>> header : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
                for (String value : header.getValue()) echo.append(header.getKey()).append(": ").append(value).append('\n');
            }
            String query = exchange.getRequestURI().getQuery();
            // The whole query must be "status=" and three digits; substring(7) skips "status=", so
            // "status=404" gives 404 and any other query gives 200.
            int status = query != null && query.matches("status=\\d{3}") ? Integer.parseInt(query.substring(7)) : 200;
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, so the body is written in one
            // piece.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
