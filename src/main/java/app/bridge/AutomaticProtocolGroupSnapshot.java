/*
 * Immutable value object for one automatic group's state: the group name, its selected, primary
 * and backup outbounds, and the probe results. Two snapshots are equal when every one of these
 * fields matches. The probes map is stored as passed in, so equality and hashing follow its
 * current contents.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

/** Snapshot of an automatic protocol group: selected, primary and backup outbounds plus probe results. */
public final class AutomaticProtocolGroupSnapshot {
    public final String group;
    public final String selected;
    public final String primary;
    public final String backup;
    /**
     * Map equality compares entries, so equal results held in different map types still count as
     * equal.
     */
    public final java.util.Map<String, ProtocolProbeResult> probes;
    public AutomaticProtocolGroupSnapshot(String group, String selected, String primary,
                                   String backup,
                                   java.util.Map<String, ProtocolProbeResult> probes) {
        this.group = group; this.selected = selected;
        this.primary = primary; this.backup = backup; this.probes = probes;
    }

    @Override
    public final boolean equals(Object o) {
        // A snapshot is equal to itself. Otherwise the other object must be the same class with
        // all five fields equal. Only selected is compared null-tolerantly through areEqual; the
        // other fields call equals directly, so they must be non-null.
        if (this != o) {
            if (o instanceof AutomaticProtocolGroupSnapshot) {
                AutomaticProtocolGroupSnapshot other = (AutomaticProtocolGroupSnapshot) o;
                if (group.equals(other.group) && Intrinsics.areEqual(selected, other.selected)
                        && primary.equals(other.primary) && backup.equals(other.backup)
                        && probes.equals(other.probes)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash folds the same five fields that equals checks, in declaration order, with
        // multiplier 31. Equal snapshots therefore hash equally.
        int result = group.hashCode() * 31;
        result = (selected.hashCode() + result) * 31;
        result = (primary.hashCode() + result) * 31;
        result = (backup.hashCode() + result) * 31;
        return probes.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AutomaticProtocolGroupSnapshot(group=" + group + ", selected=" + selected + ", primary=" + primary
                + ", backup=" + backup + ", probes=" + probes + ")";
    }
}
