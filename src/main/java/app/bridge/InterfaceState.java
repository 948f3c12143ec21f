/*
 * Remembers the last group, primary, backup and selected strings and reports whether a new
 * snapshot changed them. A change resets both counters and the staleness limit and records the
 * time. Before the first change the fields keep Java defaults, including staleAfterMs of 0.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import util.ListUtils;

import java.util.List;

public final class InterfaceState {

    public List<String> interfaces;
    public long timestamp;
    public int firstCount;
    public int secondCount;
    public long staleAfterMs;

    public final boolean update(AutomaticProtocolGroupSnapshot snapshot, long nowMs) {

        List<String> next = ListUtils.listOf(new String[]{
                snapshot.group,
                snapshot.primary,
                snapshot.backup,
                snapshot.selected
        });

        // An unchanged snapshot keeps the existing counters and timestamp.
        if (Intrinsics.areEqual(this.interfaces, next)) {
            return false;
        }

        // Reset runs before assigning, so the new snapshot starts with zero counters and a 5000 ms
        // staleness limit.
        reset();

        this.interfaces = next;
        this.timestamp  = nowMs;

        return true;
    }

    public final void reset() {
        this.interfaces  = null;
        this.timestamp   = 0L;
        this.firstCount  = 0;
        this.secondCount = 0;
        this.staleAfterMs = 5000L;
    }
}
