/*
 * An immutable value of a probe's test time and measured delay, whose equals compares both fields.
 */
package app.bridge;

public final class ProtocolProbeResult {
    public final long testedAt;
    public final int delayMs;

    public ProtocolProbeResult(long testedAt, int delayMs) {
        this.testedAt = testedAt;
        this.delayMs = delayMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtocolProbeResult)) {
            return false;
        }
        ProtocolProbeResult protocolProbeResult = (ProtocolProbeResult) obj;
        return this.testedAt == protocolProbeResult.testedAt && this.delayMs == protocolProbeResult.delayMs;
    }

    public final int hashCode() {
        // For example, testedAt 1000 and delayMs 50 give 31 × 1000 + 50 = 31050.
        return Integer.hashCode(this.delayMs) + (Long.hashCode(this.testedAt) * 31);
    }

    public final String toString() {
        return "ProtocolProbeResult(testedAt=" + this.testedAt + ", delayMs=" + this.delayMs + ")";
    }
}
