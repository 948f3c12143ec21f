/*
 * Makes a line source readable only once. The first iterator() takes the source out atomically,
 * and any later call, even from another thread, throws instead of rereading a reader that is
 * already partly consumed.
 */
package lines;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/** Wraps a sequence that can be iterated only once; a second iterator() throws. */
public final class LineIterable implements Iterable<String> {
    private final AtomicReference<LineSource> source;

    public LineIterable(LineSource source) {
        this.source = new AtomicReference<>(source);
    }

    @Override
    public Iterator<String> iterator() {
        LineSource current = this.source.getAndSet(null);
        if (current == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return current.iterator();
    }
}
