/*
 * A one-function sort key that compares each network with the one captured at construction and
 * gives false for a match, so the captured network orders ahead of all others. Intrinsics.areEqual
 * is null-safe, so a null captured value matches only a null network, and kind is stored but never
 * read.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sort key for a network: false for the captured active network and true for any other, so the
 * active network sorts first. kind 1 is the one used.
 */
public final class ActiveNetworkKey implements Function1 {
    public final int kind;
    public final Object captured;

    public ActiveNetworkKey(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object invoke(Object network) {
        return Boolean.valueOf(!Intrinsics.areEqual(network, this.captured));
    }
}
