package tuple;

/** Two values held together (Kotlin Pair): d is the first, e the second. */
public final class ConnectionEntry {
    public final Object d;
    public final Object e;

    public ConnectionEntry(Object first, Object second) {
        this.d = first;
        this.e = second;
    }

    @Override
    public String toString() {
        return "(" + this.d + ", " + this.e + ")";
    }
}
