/*
 * Builds maps from ConnectionEntry pairs that keep the order the keys were first inserted, and
 * answers the shared EmptyMap instance when no pairs are given.
 */
package util;

import tuple.ConnectionEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map builders (Kotlin mapOf). */
public final class MapUtils {
    private MapUtils() {
    }

    /** mapOf(pairs): keys in argument order, a later pair replacing an earlier one with the same key. */
    public static Map mapOf(ConnectionEntry... pairs) {
        if (pairs.length == 0) {
            return EmptyMap.INSTANCE;
        }
        // Initial capacity: 2 pairs give 3 and 6 pairs give 6 + 6/3 = 8, so the pairs fit in with
        // room to spare.
        LinkedHashMap map = new LinkedHashMap(pairs.length < 3 ? pairs.length + 1 : pairs.length + pairs.length / 3);
        for (ConnectionEntry pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
