package i2;

/** A value computed once, on first use, under a lock (Kotlin SynchronizedLazyImpl). */
public final class e_2 {
    private static final Object UNINITIALIZED = new Object();
    private u2.a_2 initializer;
    private volatile Object value = UNINITIALIZED;

    public e_2(u2.a_2 initializer) {
        this.initializer = initializer;
    }

    /** Returns the value, running the initializer the first time only. */
    public Object a() {
        Object current = this.value;
        if (current != UNINITIALIZED) {
            return current;
        }
        synchronized (this) {
            if (this.value == UNINITIALIZED) {
                this.value = this.initializer.d();
                // The initializer is dropped once used, so what it captured can be collected.
                this.initializer = null;
            }
            return this.value;
        }
    }
}
