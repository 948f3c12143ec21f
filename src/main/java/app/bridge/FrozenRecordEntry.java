/*
 * Value pair that MitmDetectionState swaps as a whole in its compare-and-set loop.
 * AtomicReference.compareAndSet compares by reference, not by this class's equals.
 */
package app.bridge;

/** Atomic snapshot for MitmDetectionState — record + frozen flag updated as one unit. */
public final class FrozenRecordEntry {
    public final VpnErrorRecord record;
    public final boolean frozen;
    public FrozenRecordEntry(VpnErrorRecord record, boolean frozen) {
        this.record = record; this.frozen = frozen;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof FrozenRecordEntry) {
                FrozenRecordEntry other = (FrozenRecordEntry) o;
                // The record is compared with its own equals, so it must be non-null.
                if (record.equals(other.record) && frozen == other.frozen) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines record then flag with multiplier 31, consistent with equals.
        int result = record.hashCode() * 31;
        return Boolean.hashCode(frozen) + result;
    }

    @Override
    public final String toString() {
        return "Entry(record=" + record + ", frozen=" + frozen + ")";
    }
}
