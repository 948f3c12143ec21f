/*
 * A growable, array-backed list that accepts add until isReadOnly is set; after that add throws,
 * but get and size keep working. EMPTY is a shared frozen instance with capacity 0, so adding to
 * it always fails.
 */
package lists;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/** A list that is filled and then frozen (Kotlin buildList). */
public final class ListBuilder extends AbstractList implements RandomAccess {
    /** The shared empty, read-only list that an empty build gives. */
    public static final ListBuilder EMPTY = new ListBuilder(0);

    static {
        EMPTY.isReadOnly = true;
    }

    private Object[] array;
    /** The number of elements added. */
    public int length;
    /** Set once built; from then on the list refuses changes. */
    public boolean isReadOnly;

    public ListBuilder(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("capacity must be non-negative.");
        }
        // Capacity 0 is allowed; the first add grows the array.
        this.array = new Object[initialCapacity];
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= this.length) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + this.length);
        }
        return this.array[index];
    }

    @Override
    public int size() {
        return this.length;
    }

    @Override
    public boolean add(Object element) {
        checkIsMutable();
        if (this.length == this.array.length) {
            // Growth doubles the capacity, and max with length + 1 moves 0 to 1, so capacities run
            // 0, 1, 2, 4, 8.
            this.array = Arrays.copyOf(this.array, Math.max(this.length * 2, this.length + 1));
        }
        this.array[this.length++] = element;
        // Raising modCount lets AbstractList's iterators detect an add made during iteration and
        // fail fast.
        this.modCount++;
        return true;
    }

    /** Throws once the list has been built. */
    public void checkIsMutable() {
        if (this.isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
