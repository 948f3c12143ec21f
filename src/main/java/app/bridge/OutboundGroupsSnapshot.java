/*
 * An immutable pair of the selected map and the automatic-groups list, produced by
 * VpnStatusHelper.parseOutboundGroups and passed to VpnStateUpdater by
 * ClientLogHandler.writeGroups. equals and hashCode use both fields, so either field being null
 * throws NullPointerException.
 */
package app.bridge;

import java.util.List;
import java.util.Map;

public final class OutboundGroupsSnapshot {
    public final Map selected;
    public final List automaticGroups;

    /**
     * The constructor takes the list first, although toString prints the map first.
     */
    public OutboundGroupsSnapshot(List automaticGroups, Map selected) {
        this.selected = selected;
        this.automaticGroups = automaticGroups;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof OutboundGroupsSnapshot) && this.selected.equals(((OutboundGroupsSnapshot) obj).selected) && this.automaticGroups.equals(((OutboundGroupsSnapshot) obj).automaticGroups);
    }

    public final int hashCode() {
        return this.automaticGroups.hashCode() + (this.selected.hashCode() * 31);
    }

    public final String toString() {
        return "OutboundGroupsSnapshot(selected=" + this.selected + ", automaticGroups=" + this.automaticGroups + ")";
    }
}
