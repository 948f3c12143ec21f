package u2;

/** A function of one argument (Kotlin Function1). */
public interface l_2 {
    /** Applies the function to the argument and returns its value, or i2.g_2.a when it has none. */
    Object f(Object obj);
}
