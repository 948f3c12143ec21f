package u2;

/** A function of no arguments (Kotlin Function0). */
public interface a_2 {
    /** Runs the function and returns its value, or i2.g_2.a when it has none. */
    Object d();
}
