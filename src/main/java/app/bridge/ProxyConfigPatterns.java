package app.bridge;

import b3.f_2;

/** Compiled regexes for inspecting proxy configuration text. */
public final class ProxyConfigPatterns {
    public static final ProxyConfigPatterns INSTANCE = new ProxyConfigPatterns();
    /**
     * Matches a domain_suffix array holding both "cn" and "baidu.com", then an outbound of
     * "direct". Case is ignored and dots also match newlines.
     */
    public static final f_2 CN_DIRECT_DOMAIN = new f_2(
        "\"domain_suffix\"\\s*:\\s*\\[[^\\]]*\"cn\"[^\\]]*\"baidu\\.com\"[^\\]]*]"
            + "\\s*,\\s*\"outbound\"\\s*:\\s*\"direct\"",
        util.IoUtils.setOf(new b3.g_2[]{b3.g_2.IGNORE_CASE, b3.g_2.DOT_MATCHES_ALL}));
    public static final f_2 TAG_PROXY = new f_2(0, "\"tag\"\\s*:\\s*\"PROXY\"");
    /**
     * The lazy .*? takes the first "default" after the PROXY tag. Group 1 captures its value.
     */
    public static final f_2 PROXY_DEFAULT_TAG = new f_2(
        "\"tag\"\\s*:\\s*\"PROXY\".*?\"default\"\\s*:\\s*\"([^\"]+)\"",
        util.IoUtils.setOf(new b3.g_2[]{b3.g_2.IGNORE_CASE, b3.g_2.DOT_MATCHES_ALL}));
    /**
     * Requires the middle-dot character, then optional whitespace, before the protocol name.
     */
    public static final f_2 VLESS_MARKER = new f_2(0, "·\\s*VLESS");
    public static final f_2 HYSTERIA2_MARKER = new f_2(0, "·\\s*Hysteria2");

}
