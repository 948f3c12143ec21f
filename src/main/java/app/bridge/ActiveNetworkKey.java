package app.bridge;

/**
 * Sort key for a network: false for the captured active network and true for any other, so the
 * active network sorts first. kind 1 is the one used.
 */
public final class ActiveNetworkKey implements u2.l_2 {
    public final int kind;
    public final Object captured;

    public ActiveNetworkKey(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object f(Object network) {
        return Boolean.valueOf(!v2.g_2.a(network, this.captured));
    }
}
