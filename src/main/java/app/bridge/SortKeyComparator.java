/*
 * Orders items in one of two ways chosen by kind. Kind 0 compares Networks by their toString text.
 * Any other kind compares maps by their "displayName" entry, lower-cased with Locale.ROOT, with a
 * missing name taken as an empty string.
 */
package app.bridge;

import android.net.Network;

import util.IoUtils;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class SortKeyComparator implements Comparator {
    public final int kind;

    public SortKeyComparator(int n) {
        this.kind = n;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0: {
                // The order follows the text of toString only.
                return IoUtils.compareValues(((Network) left).toString(), ((Network) right).toString());
            }
            default: {
                String leftName = (String) ((Map) left).get("displayName");
                if (leftName == null) {
                    leftName = "";
                }
                // Locale.ROOT makes the key independent of the device locale; "Beta" and "alpha"
                // compare as "beta" and "alpha".
                String leftKey = leftName.toLowerCase(Locale.ROOT);
                String rightName = (String) ((Map) right).get("displayName");
                if (rightName == null) {
                    rightName = "";
                }
                String rightKey = rightName.toLowerCase(Locale.ROOT);
                return IoUtils.compareValues(leftKey, rightKey);
            }
        }
    }
}
