/*
 * An immutable record of an error message with two sequence numbers. Equality compares all three
 * fields, and hashCode combines the same three with multiplier 31. equals tolerates a null
 * message, but hashCode calls message.hashCode and so needs a non-null message.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class VpnErrorRecord {

    public final String message;
    public final long sequence;
    public final long interceptionSequence;

    public VpnErrorRecord(String m, long s, long iS) {
        this.message = m;
        this.sequence = s;
        this.interceptionSequence = iS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VpnErrorRecord)) return false;

        VpnErrorRecord that = (VpnErrorRecord) o;

        // The message is compared null-safely, and both sequence numbers must match exactly.
        return Intrinsics.areEqual(this.message, that.message)
                && this.sequence == that.sequence
                && this.interceptionSequence == that.interceptionSequence;
    }

    @Override
    public int hashCode() {
        int result = message.hashCode();
        result = 31 * result + Long.hashCode(sequence);
        result = 31 * result + Long.hashCode(interceptionSequence);
        return result;
    }

    @Override
    public String toString() {

        return "VpnErrorRecord(message=" + message + ", sequence=" + sequence + ", interceptionSequence=" + interceptionSequence + ")";
    }
}
