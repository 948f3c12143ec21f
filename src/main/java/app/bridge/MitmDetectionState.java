package app.bridge;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** MITM detection: sequence only increments when frozen=false; atomic snapshot prevents races. */
public final class MitmDetectionState {
    /**
     * Starts with an empty line, sequence 0, interception 0 and not frozen.
     */
    public final AtomicReference<FrozenRecordEntry> state = new AtomicReference<>(
        new FrozenRecordEntry(new VpnErrorRecord("", 0L, 0L), false));
    public VpnErrorRecord recordLine(String line, boolean interceptionDetected) {
        while (true) {
            FrozenRecordEntry current = state.get();
            // Snapshot both fields atomically — never read record and frozen separately.
            boolean isFrozen = current.frozen;
            VpnErrorRecord currentRecord = current.record;
            long previous = currentRecord.sequence;
            // Once frozen, no more lines are counted and the frozen record is returned unchanged.
            if (isFrozen) return currentRecord;
            // For example, previous 4 gives next 5, and a matching line also sets the interception
            // to 5.
            long next = previous + 1L;
            String lower = line.toLowerCase(Locale.ROOT);
            // A matching line marks the interception at this record's sequence number.
            long interception = lower.contains("reality")
                    && lower.contains("received real certificate")
                    && (lower.contains("potential mitm") || lower.contains("redirection"))
                ? previous + 1L : currentRecord.interceptionSequence;
            VpnErrorRecord updated = new VpnErrorRecord(line, next, interception);
            // The frozen flag comes from the caller's interceptionDetected, not from the line
            // match.
            FrozenRecordEntry proposed = new FrozenRecordEntry(updated, interceptionDetected);
            // If another thread swapped the state first, the loop retries on the fresh snapshot,
            // so no sequence number is handed out twice.
            if (state.compareAndSet(current, proposed)) return updated;
        }
    }
}
