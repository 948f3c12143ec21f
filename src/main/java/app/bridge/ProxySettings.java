/*
 * Holds a volatile values field that setConfig replaces with a RuntimeSelectionSnapshot and
 * putValue replaces with a copied map.
 */
package app.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ProxySettings {
    public volatile Object values;

    public void setConfig(String first, String second, String third) {
        first.getClass();
        second.getClass();
        third.getClass();
        this.values = new RuntimeSelectionSnapshot(first, second, third);
    }

    public synchronized void putValue(String key, String value) {
        value.getClass();
        Map map = (Map) this.values;
        map.getClass();
        // Copying and then swapping, under the synchronized lock, stops two concurrent puts from
        // losing each other's entries.
        LinkedHashMap linkedHashMap = new LinkedHashMap(map);
        linkedHashMap.put(key, value);
        this.values = linkedHashMap;
    }
}
