/*
 * Hands out generation numbers so that callbacks tagged with an old generation can be refused.
 * Every method synchronizes on the instance, and a generation counts as current only while active
 * is true and cancelled is false.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

public final class SequenceGuard {
    public long generation;
    public boolean active;
    public boolean cancelled;

    public final synchronized Long current() {
        long result;
        // Returns null, not the number, while inactive or cancelled.
        if (cancelled || !active) {
            return null;
        }
        result = generation;

        return result;
    }

    public final synchronized boolean isCurrent(long n) {
        return !cancelled && active && n == generation;
    }

    public final synchronized boolean runIfCurrent(long n, Function0 callback) {
        if (!isCurrent(n)) {
            return false;
        }
        // The callback runs while the monitor is held, so advance() cannot slip in between the
        // check and the call.
        callback.invoke();
        return true;
    }

    public final synchronized long advance() {
        // Advancing also clears active, so current() returns null and isCurrent is false for every
        // generation until active is set again.
        active = false;

        generation += 1;
        return generation;
    }
}
