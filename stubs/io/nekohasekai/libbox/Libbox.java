package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the libbox core's entry points. The stand-in core reads the sing-box config (JSON):
 * its outbound groups (selector, urltest) and its tun inbound; it carries no traffic itself.
 */
public final class Libbox {
    static volatile SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    /** Throws IllegalArgumentException when the config is no JSON object or is not a usable config. */
    public static void checkConfig(String config) {
        // Only the JSON shape, the types and the group members are checked here, while sing-box's
        // own check builds the whole config and rejects far more; failures come as unchecked
        // IllegalArgumentException, where the gomobile binding throws a checked Exception.
        parseConfig(config);
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState(ssid, bssid);
    }

    /**
     * Every inbound and outbound needs a type; a selector or urltest group needs outbounds that
     * exist, and its "default", when given, must be one of them.
     */
    static JSONObject parseConfig(String config) {
        try {
            JSONObject root = new JSONObject(config);
            JSONArray inbounds = root.has("inbounds") ? root.getJSONArray("inbounds") : new JSONArray();
            for (int i = 0; i < inbounds.length(); i++) {
                inbounds.getJSONObject(i).getString("type");
            }
            JSONArray outbounds = root.has("outbounds") ? root.getJSONArray("outbounds") : new JSONArray();
            Set<String> tags = new HashSet<>();
            for (int i = 0; i < outbounds.length(); i++) {
                outbounds.getJSONObject(i).getString("type");
                tags.add(outbounds.getJSONObject(i).optString("tag"));
            }
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject group = outbounds.getJSONObject(i);
                if (!CommandServer.isGroup(group)) continue;
                JSONArray members = group.getJSONArray("outbounds");
                Set<String> memberTags = new HashSet<>();
                for (int m = 0; m < members.length(); m++) {
                    if (!tags.contains(members.getString(m))) {
                        throw new IllegalArgumentException("outbound group " + group.optString("tag") + ": outbound not found: " + members.getString(m));
                    }
                    memberTags.add(members.getString(m));
                }
                if (memberTags.isEmpty()) {
                    throw new IllegalArgumentException("outbound group " + group.optString("tag") + ": missing outbounds");
                }
                String preferred = group.optString("default");
                if (!preferred.isEmpty() && !memberTags.contains(preferred)) {
                    throw new IllegalArgumentException("outbound group " + group.optString("tag") + ": default outbound not found: " + preferred);
                }
            }
            return root;
        } catch (JSONException e) {
            throw new IllegalArgumentException("decode config: " + e.getMessage(), e);
        }
    }
}
