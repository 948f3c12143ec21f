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
    public final int compare(Object object0, Object object1) {
        switch (this.kind) {
            case 0: {
                return IoUtils.compareValues(((Network) object0).toString(), ((Network) object1).toString());
            }
            default: {
                String s = (String) ((Map) object0).get("displayName");
                // A missing displayName compares as "". Locale.ROOT lower-casing makes the order
                // ignore case regardless of device locale.
                if (s == null) {
                    s = "";
                }
                String s1 = s.toLowerCase(Locale.ROOT);
                String s2 = (String) ((Map) object1).get("displayName");
                if (s2 == null) {
                    s2 = "";
                }
                String s3 = s2.toLowerCase(Locale.ROOT);
                return IoUtils.compareValues(s1, s3);
            }
        }
    }
}
