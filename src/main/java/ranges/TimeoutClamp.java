/*
 * Keeps an int within inclusive bounds. For example, clamp(50, 100, 5000) gives 100 and
 * clamp(9000, 100, 5000) gives 5000.
 */
package ranges;

/** Range clamping (Kotlin coerceIn). */
public final class TimeoutClamp {
    private TimeoutClamp() {
    }

    /** value limited to [min, max]. */
    public static int clamp(int value, int min, int max) {
        // An inverted range throws instead of picking either bound.
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        }
        return value < min ? min : Math.min(value, max);
    }
}
