/*
 * Builds lists over the given varargs array with Arrays.asList, so the list has a fixed size and
 * writes go through to that array.
 */
package util;

import java.util.Arrays;
import java.util.List;

/** List builders (Kotlin listOf). */
public final class ListUtils {
    private ListUtils() {
    }

    /** listOf(vararg): a fixed-size list over the elements, nulls allowed. */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Arrays.asList(elements);
    }
}
