/*
 * A function object whose behavior depends on kind. Kind 0 reads proxy configuration text through
 * the ProxyConfigPatterns regexes and summarizes it as a RuntimeSelectionSnapshot. Every other
 * kind converts a host name to lowercase ASCII through IDNA and returns "" when the conversion
 * reports errors. HostNormalizer builds the kind 1 instance used by canonicalHost.
 */
package app.bridge;

import android.icu.text.IDNA;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.MatchResult;

import java.util.Locale;

public final class DomainNormalizer extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public DomainNormalizer(int arity, Object receiver, Class owner, String name, String signature, int flags,
            int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        switch (this.kind) {
            case 0: {
                str.getClass();
                ProxyConfigPatterns proxyConfigPatterns = (ProxyConfigPatterns) this.receiver;
                boolean hasBothMarkers = false;
                // Text that is blank or has no TAG_PROXY match yields the snapshot built with mask
                // 7, whose mode and scene are both "".
                if (!text.StringUtils.isBlank(str) && ProxyConfigPatterns.TAG_PROXY.containsMatchIn(str)) {
                    // The mode is Rule when a CN direct-domain match is present, and Global
                    // otherwise.
                    String mode = ProxyConfigPatterns.CN_DIRECT_DOMAIN.containsMatchIn(str) ? "Rule" : "Global";
                    if (ProxyConfigPatterns.VLESS_MARKER.containsMatchIn(str)
                            && ProxyConfigPatterns.HYSTERIA2_MARKER.containsMatchIn(str)) {
                        hasBothMarkers = true;
                    }
                    String label = null;
                    MatchResult match = ProxyConfigPatterns.PROXY_DEFAULT_TAG.find(str, 0);
                    if (match != null) {
                        // The last group of the first PROXY_DEFAULT_TAG match serves as the label;
                        // with no match the label becomes "".
                        label = CollectionsKt.lastOrNull(match.getGroupValues());
                    }
                    if (label == null) {
                        label = "";
                    }
                    // Mask 4 leaves bits 1 and 2 clear, so mode and scene are kept and only
                    // configDigest is "". The label suffix decides the scene only when both the
                    // VLESS and Hysteria2 markers appear; otherwise the scene is automatic.
                    return new RuntimeSelectionSnapshot(
                            4,
                            mode,
                            hasBothMarkers ? text.StringUtils.endsWith(label, " · Dedicated", true) ? "dedicated"
                                    : text.StringUtils.endsWith(label, " · Game", true) ? "game" : "automatic"
                                    : "automatic");
                }
                return new RuntimeSelectionSnapshot(7, (String) null, (String) null);
            }
            default: {
                str.getClass();
                HostNormalizer hostNormalizer = (HostNormalizer) this.receiver;
                StringBuilder sb = new StringBuilder();
                IDNA.Info info = new IDNA.Info();
                IDNA.getUTS46Instance(18).nameToASCII(str, sb, info);
                if (info.hasErrors()) {
                    return "";
                }
                String ascii = sb.toString();
                // Locale.ROOT keeps lowercasing independent of the device locale.
                Locale locale = Locale.ROOT;
                String lowerCase = ascii.toLowerCase(locale);
                return lowerCase;
            }
        }
    }
}
