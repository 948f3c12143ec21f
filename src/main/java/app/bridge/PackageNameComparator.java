package app.bridge;

import java.util.Comparator;
import java.util.Map;

/**
 * Ties left by the base comparator are broken by packageName. A missing name compares as an empty
 * string, so such maps sort first instead of failing.
 */
public final class PackageNameComparator implements Comparator {
    public final SortKeyComparator base;

    public PackageNameComparator(SortKeyComparator sortKeyComparator) {
        this.base = sortKeyComparator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int compare = this.base.compare(obj, obj2);
        if (compare != 0) {
            return compare;
        }
        Map map = (Map) obj;
        Map map2 = (Map) obj2;
        String str = (String) map.get("packageName");
        if (str == null) {
            str = "";
        }
        String str2 = (String) map2.get("packageName");
        return util.IoUtils.compareValues(str, str2 != null ? str2 : "");
    }
}
