package v2;

/** A reference to a function bound to a receiver (Kotlin FunctionReferenceImpl). */
public abstract class f_2 {
    /** The bound receiver. */
    public final Object e;

    public f_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        this.e = receiver;
    }
}
