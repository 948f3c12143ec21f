/*
 * Turns routing log lines into RuntimeRouteEvent values. parseRouteEvent extracts the bracketed
 * outbound tag and the connection target with the static regexes, runs the target through
 * canonicalHost, and treats lines matching errorPattern as failures. canonicalHost trims the
 * value, removes a trailing dot, a numeric port and IPv6 brackets, and lowercases it. It returns
 * localhost and IPv6 literals unchanged, range-checks dotted IPv4 octets, and sends every other
 * name through domainNormalizer for IDNA conversion. The regexes and the normalizer are built once
 * in the static initializer.
 */
package app.bridge;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import java.util.List;
import java.util.Locale;

public final class HostNormalizer {
    public static final Regex connectionHostPattern;
    public static final Regex connectionIpv6Pattern;
    public static final DomainNormalizer domainNormalizer;
    public static final Regex errorPattern;
    public static final Regex ipv4Pattern;
    public static final Regex outboundPattern;

    static {
        HostNormalizer hostNormalizer = new HostNormalizer();
        outboundPattern = new Regex("outbound/[^\\[]+\\[([^]]+)]");
        connectionIpv6Pattern = new Regex(
                "(?:connection|packet connection)\\s+to\\s+\\[([0-9a-f:]+)](?::\\d+)?");
        connectionHostPattern = new Regex(
                "(?:connection|packet connection)\\s+to\\s+(\\S+)");
        ipv4Pattern = new Regex(
                "\\d{1,3}(?:\\.\\d{1,3}){3}");
        errorPattern = new Regex(
                "(?:^|\\s)(?:ERROR|FATAL)(?:\\[|\\s|:)|i/o timeout|connection refused|network (?:is )?unreachable");
        // Kind 1 selects DomainNormalizer's IDNA branch, so invoking it maps a name to lowercase
        // ASCII or to "".
        domainNormalizer = new DomainNormalizer(1, hostNormalizer, HostNormalizer.class,
                "canonicalDomain", "canonicalDomain(Ljava/lang/String;)Ljava/lang/String;", 0,
                1);
    }

    public static String canonicalHost(String value) {
        String host = text.StringUtils.trim(value).toString();
        if (text.StringUtils.endsWith(host, ".", false)) {
            host = host.substring(0, host.length() - 1);
        }
        if (!host.startsWith("[")) {
            // A port is stripped only from an unbracketed value with exactly one colon, because an
            // unbracketed IPv6 literal has several; example.com:443 becomes example.com, while
            // host:abc keeps its suffix since abc is not numeric.
            int colonCount = 0;
            for (int i = 0; i < host.length(); i++) {
                if (host.charAt(i) == ':') {
                    colonCount++;
                }
            }
            // A single colon means "host:port"; drop a numeric port
            if (colonCount == 1) {
                int colonIndex = text.StringUtils.indexOfChar(host, ':');

                if (text.StringUtils.toIntOrNull(host.substring(colonIndex + 1)) != null) {
                    host = host.substring(0, colonIndex);
                }
            }
        }
        // A bracketed value keeps only the text before its first ], so [2001:db8::1]:443 becomes
        // 2001:db8::1.
        if (host.startsWith("[") && text.StringUtils.containsChar(host, ']')) {
            host = host.substring(1, text.StringUtils.indexOfChar(host, ']'));
        }
        Locale locale = Locale.ROOT;
        String lowerCase = host.toLowerCase(locale);
        if (lowerCase.equals("localhost")) {
            return lowerCase;
        }
        // Any remaining colon marks an IPv6 literal, which is returned without IDNA conversion.
        if (text.StringUtils.containsChar(lowerCase, ':')) {
            return lowerCase;
        }
        if (ipv4Pattern.toPattern().matcher(lowerCase).matches()) {
            List octets = text.StringUtils.split(lowerCase, new char[]{'.'});
            if (!octets.isEmpty()) {
                int index = 0;
                while (index < octets.size()) {
                    String octet = (String) octets.get(index);
                    IntProgression range = IntProgression.Companion.fromClosedRange(0, 255, 1);
                    Integer octetValue = text.StringUtils.toIntOrNull(octet);
                    if (octetValue != null) {
                        int intValue = octetValue;
                        if (intValue >= 0 && intValue <= range.getLast()) {
                            index++;
                            continue;
                        }
                    }
                    return "";
                }
            }
            return lowerCase;
        }
        return (String) domainNormalizer.invoke(
                lowerCase);
    }

    public static RuntimeRouteEvent parseRouteEvent(String line) {
        // A line with no outbound tag is not a route event, and null is returned.
        MatchResult outboundMatch = outboundPattern.find(line, 0);
        String host = null;
        String outboundGroup = outboundMatch != null ? CollectionsKt.lastOrNull(outboundMatch.getGroupValues()) : null;
        if (outboundGroup != null) {
            outboundGroup = text.StringUtils.trim(outboundGroup).toString();
        }
        String outbound = outboundGroup != null ? outboundGroup : "";
        if (outbound.length() == 0) {
            return null;
        }
        // The bracketed IPv6 form is tried first so that its group holds the bare address; only
        // when it fails does the broader pattern take the next non-space token.
        MatchResult ipv6Match = connectionIpv6Pattern.find(line, 0);
        String target = ipv6Match != null ? CollectionsKt.lastOrNull(ipv6Match.getGroupValues()) : null;
        if (target == null) {
            MatchResult hostMatch = connectionHostPattern.find(line, 0);
            target = hostMatch != null ? CollectionsKt.lastOrNull(hostMatch.getGroupValues()) : null;
        }
        if (target != null) {
            host = text.StringUtils.trim(target).toString();
        }
        if (host == null) {
            host = "";
        }
        String canonicalHost = canonicalHost(host);
        // A target that is missing or fails canonicalization also produces null.
        if (canonicalHost.length() == 0) {
            return null;
        }
        // Mask 8 sets rule to ""; failure holds the whole line when it matches errorPattern, and
        // "" otherwise.
        return new RuntimeRouteEvent(canonicalHost, outbound,
                errorPattern.containsMatchIn(line) ? line : "", null, 8);
    }
}
