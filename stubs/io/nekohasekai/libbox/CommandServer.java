package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the libbox core's command server and the service it runs. It keeps the config of
 * the running service, the selections of its selector groups and the URL test results of its
 * outbounds; command clients connect to the started server. On a service start it opens the tun
 * interface through the platform when the config has a tun inbound.
 */
public final class CommandServer {
    /** The started server, the one command clients connect to. */
    static volatile CommandServer running;

    final CommandServerHandler handler;
    final PlatformInterface platform;
    private JSONObject config;
    private final Map<String, String> selections = new HashMap<>();
    /** Outbound tag -> {test time (ms since the epoch), delay (ms, 0 = failed)}. */
    private final Map<String, long[]> tests = new HashMap<>();

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * Only marks this server as the one clients join, whereas libbox's server opens a socket and
     * listens for clients.
     */
    public void start() {
        running = this;
    }

    /**
     * Unlike libbox, no proxy service runs here. The config is only parsed and kept, selections
     * and test results are reset, and only the first tun inbound is opened through the platform,
     * with just mtu and auto_route passed on.
     */
    public void startOrReloadService(String configContent, OverrideOptions options) {
        JSONObject parsed = Libbox.parseConfig(configContent);
        synchronized (this) {
            config = parsed;
            selections.clear();
            tests.clear();
        }
        JSONArray inbounds = parsed.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            int fd = platform.openTun(new TunOptions(inbound.optInt("mtu", 9000), inbound.optBoolean("auto_route")));
            if (fd <= 0) {
                closeService();
                throw new IllegalStateException("open tun interface: the platform created no interface");
            }
            return;
        }
    }

    public synchronized void closeService() {
        config = null;
        selections.clear();
        tests.clear();
    }

    public void close() {
        closeService();
        if (running == this) running = null;
    }

    /** Hook for a driver or test: the core stops its service by itself and tells the app. */
    public void pushServiceStop() {
        handler.serviceStop();
    }

    static boolean isGroup(JSONObject outbound) {
        String type = outbound.optString("type");
        return type.equals("selector") || type.equals("urltest");
    }

    /** The outbound groups as they stand: items with their last tests, and each selection. */
    synchronized List<OutboundGroup> groups() {
        List<OutboundGroup> groups = new ArrayList<>();
        JSONArray outbounds = config == null ? null : config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (!isGroup(outbound)) continue;
            String tag = outbound.optString("tag");
            List<String> members = members(tag);
            List<OutboundGroupItem> items = new ArrayList<>();
            String best = null;
            for (String member : members) {
                long[] test = tests.get(member);
                items.add(new OutboundGroupItem(member, test == null ? 0L : test[0], test == null ? 0 : (int) test[1]));
                if (test != null && test[1] > 0 && (best == null || test[1] < tests.get(best)[1])) best = member;
            }
            // A selector keeps the chosen outbound, else its default, else its first; a urltest
            // group uses its fastest tested outbound.
            String selected = selections.get(tag);
            // A urltest group here takes the lowest recorded delay with no tolerance, whereas
            // sing-box keeps the current outbound unless another is faster by more than the
            // group's tolerance.
            if (selected == null && outbound.optString("type").equals("urltest")) selected = best;
            if (selected == null) selected = outbound.optString("default").isEmpty() ? members.get(0) : outbound.optString("default");
            groups.add(new OutboundGroup(tag, outbound.optString("type"), selected, items));
        }
        return groups;
    }

    /** Throws IllegalArgumentException when no service runs or it has no group with that tag. */
    synchronized List<String> members(String group) {
        JSONObject outbound = outbound(group);
        if (outbound == null || !isGroup(outbound)) {
            throw new IllegalArgumentException("outbound group not found: " + group);
        }
        JSONArray members = outbound.optJSONArray("outbounds");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) tags.add(members.optString(i));
        return tags;
    }

    synchronized JSONObject outbound(String tag) {
        JSONArray outbounds = config == null ? null : config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            if (outbounds.optJSONObject(i).optString("tag").equals(tag)) return outbounds.optJSONObject(i);
        }
        return null;
    }

    synchronized void select(String group, String outbound) {
        if (!members(group).contains(outbound)) {
            throw new IllegalArgumentException("outbound not found in group " + group + ": " + outbound);
        }
        if (!outbound(group).optString("type").equals("selector")) {
            throw new IllegalArgumentException("outbound group is not a selector: " + group);
        }
        selections.put(group, outbound);
    }

    synchronized void recordTest(String tag, long time, int delay) {
        tests.put(tag, new long[]{time, delay});
    }
}
