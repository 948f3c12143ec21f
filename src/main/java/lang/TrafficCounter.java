/*
 * A single public long that a lambda and its caller can both read and update.
 */
package lang;

/** A mutable long shared between a function and its caller (Kotlin Ref.LongRef). */
public final class TrafficCounter {
    public long value;
}
