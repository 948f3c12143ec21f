/*
 * Orders maps by the base comparator and breaks ties by their packageName strings, so entries with
 * equal sort keys still get a fixed order.
 */
package app.bridge;

import java.util.Comparator;
import java.util.Map;

public final class PackageNameComparator implements Comparator {
    public final SortKeyComparator base;

    public PackageNameComparator(SortKeyComparator sortKeyComparator) {
        this.base = sortKeyComparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        int compare = this.base.compare(left, right);
        if (compare != 0) {
            return compare;
        }
        Map leftMap = (Map) left;
        Map rightMap = (Map) right;
        String leftName = (String) leftMap.get("packageName");
        // A missing packageName on either side counts as the empty string, so such entries are
        // compared instead of causing an error.
        if (leftName == null) {
            leftName = "";
        }
        String rightName = (String) rightMap.get("packageName");
        return util.IoUtils.compareValues(leftName, rightName != null ? rightName : "");
    }
}
