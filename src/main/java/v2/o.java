package v2;

/** A mutable cell shared between a function and its caller (Kotlin Ref.ObjectRef). */
public final class o {
    public Object d;
}
