/*
 * Implements the core's string iterator with no elements. hasNext is always false, so a caller
 * that checks it first never reaches next, and both constructor ints are ignored.
 */
package iterators;

import io.nekohasekai.libbox.StringIterator;

/** A string iterator with nothing in it (the platform's extra system certificates: none). */
public final class EmptyStringIterator implements StringIterator {
    /** Both ints are merge ids and select nothing: every instance is empty. */
    public EmptyStringIterator(int kind, int index) {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public String next() {
        return "";
    }
}
