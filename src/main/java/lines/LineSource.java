/*
 * Adapts a BufferedReader to an Iterable of lines by reading one line ahead in hasNext and handing
 * it out in next. The reader is shared, so every iterator draws from the same position. Nothing
 * here closes the reader; that stays with its owner.
 */
package lines;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The lines of a reader, read lazily one at a time until the end (Kotlin lineSequence()). */
public final class LineSource implements Iterable<String> {
    private final BufferedReader reader;

    /** kind changes nothing. */
    public LineSource(int kind, BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            private String nextValue;
            private boolean done;

            @Override
            public boolean hasNext() {
                // nextValue holds the line read ahead. done stops further reads once readLine has
                // returned null, so extra hasNext calls at the end leave the reader alone.
                if (this.nextValue == null && !this.done) {
                    try {
                        this.nextValue = reader.readLine();
                    } catch (IOException e) {
                        // Iterator methods cannot throw checked exceptions, so a read failure
                        // surfaces unchecked.
                        throw new UncheckedIOException(e);
                    }
                    if (this.nextValue == null) {
                        this.done = true;
                    }
                }
                return this.nextValue != null;
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                String value = this.nextValue;
                // Clearing the slot makes the next hasNext read a fresh line instead of returning
                // this one again.
                this.nextValue = null;
                return value;
            }
        };
    }
}
