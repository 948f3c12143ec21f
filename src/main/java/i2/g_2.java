package i2;

/** The single "no value" result (Kotlin Unit). */
public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
