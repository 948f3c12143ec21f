package v2;

/** Null-safe equality and the lateinit check (Kotlin Intrinsics). */
public final class g_2 {
    private g_2() {
    }

    /** areEqual: true when both are null, or when x equals y. */
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    /** Always throws: the named lateinit property was read before it was set. */
    public static void c(String propertyName) {
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }
}
