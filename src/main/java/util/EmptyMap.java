/*
 * One shared empty map with no entries. AbstractMap's equals compares entries, so it equals any
 * empty Map, and readResolve keeps a deserialized copy identical to INSTANCE.
 */
package util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The shared immutable empty map (Kotlin EmptyMap); it equals any empty Map. */
public final class EmptyMap extends AbstractMap implements Serializable {
    public static final EmptyMap INSTANCE = new EmptyMap();

    private EmptyMap() {
    }

    @Override
    public Set<Map.Entry> entrySet() {
        return Collections.emptySet();
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
