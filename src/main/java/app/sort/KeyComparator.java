package app.sort;

import util.IoUtils;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

/** Comparator implementation that compares derived keys in configured priority order. */
public final class KeyComparator implements Comparator {
    public final Function1[] keyGetters;

    /** Stores the key getters used for each comparison, in priority order. */
    public KeyComparator(Function1[] keyGetters) {
        // The array is kept as given; its order is the comparison priority.
        this.keyGetters = keyGetters;
    }

    /** Applies standard Java comparator semantics to two records. */
    @Override
    public final int compare(Object o1, Object o2) {
        for (Function1 keyGetter : this.keyGetters) {
            Comparable key1 = (Comparable) keyGetter.invoke(o1);
            Comparable key2 = (Comparable) keyGetter.invoke(o2);
            int result = IoUtils.compareValues(key1, key2);
            // Zero means equal; stop at the first key that differs.
            if (result != 0) return result;
        }

        // Reached when every key compares equal or there are no key getters.
        return 0;
    }
}
