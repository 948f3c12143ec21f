/*
 * Presents a list backwards without copying it. get maps index i to size - 1 - i, size and
 * contents come live from the wrapped list, and iteration walks the wrapped list from its end.
 */
package text;

import collect.ReversedIterator;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/** A read-only view of a list in reverse order (Kotlin asReversed()). */
public final class ReversedView extends AbstractList {
    private final List delegate;

    /** The view is the same for every kind. */
    public ReversedView(int kind, List delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get(int index) {
        // Example: with size 4, index 0 reads delegate index 3 and index 3 reads index 0.
        int size = size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Element index " + index + " must be in range [0.." + (size - 1) + "].");
        }
        return this.delegate.get(size - 1 - index);
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public Iterator iterator() {
        // Starting the list iterator at size puts the cursor after the last element, which is
        // where ReversedIterator expects it.
        return new ReversedIterator(this.delegate.listIterator(this.delegate.size()));
    }
}
