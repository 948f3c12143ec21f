/*
 * An immutable pair of two untyped values, printed as "(first, second)".
 */
package tuple;

/** Two values held together (Kotlin Pair). */
public final class ConnectionEntry {
    public final Object first;
    public final Object second;

    public ConnectionEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
