/*
 * Precompiled regular expressions applied to proxy configuration text. They are held as static
 * constants, so each pattern is compiled once when the class loads.
 */
package app.bridge;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Compiled regexes for inspecting proxy configuration text. */
public final class ProxyConfigPatterns {
    public static final ProxyConfigPatterns INSTANCE = new ProxyConfigPatterns();
    /**
     * Matches a domain_suffix array that holds two specific entries, followed by an outbound set
     * to direct. The match ignores case and allows whitespace around the colons and comma.
     */
    public static final Regex CN_DIRECT_DOMAIN = new Regex(
        "\"domain_suffix\"\\s*:\\s*\\[[^\\]]*\"cn\"[^\\]]*\"baidu\\.com\"[^\\]]*]"
            + "\\s*,\\s*\"outbound\"\\s*:\\s*\"direct\"",
        util.IoUtils.setOf(new RegexOption[]{RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL}));
    public static final Regex TAG_PROXY = new Regex("\"tag\"\\s*:\\s*\"PROXY\"");
    /**
     * The lazy .*? stops at the first default after the PROXY tag, and group 1 captures that
     * value.
     */
    public static final Regex PROXY_DEFAULT_TAG = new Regex(
        "\"tag\"\\s*:\\s*\"PROXY\".*?\"default\"\\s*:\\s*\"([^\"]+)\"",
        util.IoUtils.setOf(new RegexOption[]{RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL}));
    /**
     * Each marker matches a middle dot followed by the protocol name, with optional whitespace
     * between them.
     */
    public static final Regex VLESS_MARKER = new Regex("·\\s*VLESS");
    public static final Regex HYSTERIA2_MARKER = new Regex("·\\s*Hysteria2");

}
