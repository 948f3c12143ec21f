/*
 * Holds the state for caching results derived from a config string. The fields are public and
 * mutable, so callers read and write them together while holding this object's monitor. The two
 * function fields are the computations that produce the digest and the selection kept in the
 * cached fields.
 */
package probe;

import app.bridge.DomainNormalizer;
import app.bridge.HashAndFormatFunction;
import app.bridge.ProxyConfigPatterns;

/**
 * Config-derived cache, guarded by its own monitor: the last config seen, its SHA-256 digest and
 * the selection parsed from it. A different config clears both cached values.
 */
public final class ProbeStore {
    public Object lastConfig;
    public Object cachedSelection;
    public Object cachedDigest;
    /** Config text to its lower-case SHA-256 hex. */
    public final Object digestKeyFunction = new HashAndFormatFunction(1);
    /** Config text to the RuntimeSelectionSnapshot (mode and scene) it implies. */
    public final Object selectionKeyFunction = new DomainNormalizer(1, ProxyConfigPatterns.INSTANCE, ProxyConfigPatterns.class,
            "summarize", "summarize(Ljava/lang/String;)Lapp/bridge/RuntimeSelectionSnapshot;", 0, 0);
}
