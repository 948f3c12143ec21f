package i2;

/** A boxed Result (Kotlin Result): value is the success value, or a c_2 for a failure. */
public final class d_2 {
    public final Object value;

    public d_2(Object value) {
        this.value = value;
    }

    /** exceptionOrNull: the Throwable of a failed outcome, or null for a successful one. */
    public static Throwable a(Object result) {
        return result instanceof c_2 ? ((c_2) result).exception : null;
    }
}
