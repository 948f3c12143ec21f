/*
 * Immutable value object pairing a group's primary and backup outbounds with the probe results
 * kept as the round's baseline. Equality, hashing and printing cover all four fields.
 */
package app.bridge;

/** Probe round of an automatic protocol group with its baseline results. */
public final class AutomaticProtocolProbeRound {
    public final String group;
    public final String primary;
    public final String backup;
    /**
     * This map is stored as passed in, so later changes to the caller's map show through equals
     * and hashCode.
     */
    public final java.util.Map<String, ProtocolProbeResult> baseline;
    public AutomaticProtocolProbeRound(String group, String primary, String backup,
                                java.util.Map<String, ProtocolProbeResult> baseline) {
        this.group = group; this.primary = primary; this.backup = backup; this.baseline = baseline;
    }

    @Override
    public final boolean equals(Object o) {
        // An object is equal to itself. Otherwise the other object must be the same class with all
        // four fields equal. Each field is compared with equals, so none may be null.
        if (this != o) {
            if (o instanceof AutomaticProtocolProbeRound) {
                AutomaticProtocolProbeRound other = (AutomaticProtocolProbeRound) o;
                if (group.equals(other.group) && primary.equals(other.primary) && backup.equals(other.backup)
                        && baseline.equals(other.baseline)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds group, primary, backup and baseline in that order with multiplier 31, matching the
        // fields that equals checks.
        int result = group.hashCode() * 31;
        result = (primary.hashCode() + result) * 31;
        result = (backup.hashCode() + result) * 31;
        return baseline.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AutomaticProtocolProbeRound(group=" + group + ", primary=" + primary + ", backup=" + backup
                + ", baseline=" + baseline + ")";
    }
}
