/*
 * Turns a list iterator into a backward iterator: hasNext and next map to hasPrevious and
 * previous, so the last element comes first. remove keeps Iterator's default and throws.
 */
package collect;

import java.util.Iterator;
import java.util.ListIterator;

/** Walks a list from its end to its start. delegate is positioned after the last element. */
public final class ReversedIterator implements Iterator {
    public final ListIterator delegate;

    public ReversedIterator(ListIterator delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return this.delegate.hasPrevious();
    }

    @Override
    public Object next() {
        return this.delegate.previous();
    }
}
