package app.bridge;

/** Holds a single value. */
public final class ObjectHolder {
    /**
     * Fixed at construction. There is no equals override, so holders compare by identity.
     */
    public final Object value;
    public ObjectHolder(Object value) { this.value = value; }
}
