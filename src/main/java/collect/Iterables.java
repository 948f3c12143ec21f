/*
 * Gives a capacity hint for building a list from an iterable: the exact size when it is known,
 * otherwise a guess of 10.
 */
package collect;

import java.util.Collection;

/** Size hints for iterables (Kotlin collectionSizeOrDefault). */
public final class Iterables {
    private Iterables() {
    }

    /** The size of a Collection, or 10 for any other Iterable. */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
