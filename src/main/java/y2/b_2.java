package y2;

/** A progression of ints from first to last by step (Kotlin IntProgression). */
public class b_2 {
    /** The last element actually reached: last itself when step is 1. */
    public final int e;

    public b_2(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        if (step > 0) {
            this.e = first >= last ? last : last - mod(mod(last, step) - mod(first, step), step);
        } else {
            this.e = first <= last ? last : last + mod(mod(first, -step) - mod(last, -step), -step);
        }
    }

    private static int mod(int a, int b) {
        int m = a % b;
        return m >= 0 ? m : m + b;
    }
}
