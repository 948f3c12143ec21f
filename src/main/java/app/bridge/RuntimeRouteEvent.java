/*
 * An immutable route event made of host, outbound, failure and rule strings, each required to be
 * non-null, with value equality over all four. The mask constructor lets callers blank failure or
 * rule, and withFailure copies an event with a new failure.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeRouteEvent {
    public final String failure;
    public final String host;
    public final String outbound;
    public final String rule;

    public RuntimeRouteEvent(
            String host,
            String outbound,
            String failure,
            String rule) {
        // Each getClass() call makes a null argument fail at once with NullPointerException.
        host.getClass();
        outbound.getClass();
        failure.getClass();
        rule.getClass();
        this.host = host;
        this.outbound = outbound;
        this.failure = failure;
        this.rule = rule;
    }

    public RuntimeRouteEvent(
            String host,
            String outbound,
            String failure,
            String rule,
            int defaultsMask) {
        // Bit 4 replaces failure with "" and bit 8 replaces rule with ""; mask 8 keeps the given
        // failure and blanks rule, while mask 12 blanks both.
        this(host, outbound, (defaultsMask & 4) != 0 ? "" : failure, (defaultsMask & 8) != 0 ? "" : rule);
    }

    public static RuntimeRouteEvent withFailure(RuntimeRouteEvent runtimeRouteEvent,
            String failure) {
        String host = runtimeRouteEvent.host;
        String outbound = runtimeRouteEvent.outbound;
        String rule = runtimeRouteEvent.rule;
        host.getClass();
        outbound.getClass();
        rule.getClass();
        // host, outbound and rule carry over unchanged, and the constructor rejects a null
        // failure.
        return new RuntimeRouteEvent(host, outbound, failure, rule);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeRouteEvent)) {
            return false;
        }
        final RuntimeRouteEvent runtimeRouteEvent = (RuntimeRouteEvent) obj;
        if (!Intrinsics.areEqual(this.host, runtimeRouteEvent.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.outbound, runtimeRouteEvent.outbound)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.failure, runtimeRouteEvent.failure)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rule, runtimeRouteEvent.rule)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The fields are folded in the order host, outbound, failure, rule, with the running total
        // multiplied by 31 before each addition.
        return this.rule.hashCode()
                + ((this.failure.hashCode()
                                + ((this.outbound.hashCode() + (this.host.hashCode() * 31)) * 31))
                        * 31);
    }

    @Override
    public final String toString() {
        return "RuntimeRouteEvent(host="
                + this.host
                + ", outbound="
                + this.outbound
                + ", failure="
                + this.failure
                + ", rule="
                + this.rule
                + ")";
    }
}
