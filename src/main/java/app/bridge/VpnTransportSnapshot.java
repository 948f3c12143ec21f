/*
 * Immutable value object pairing a VPN transport's owner UID, which may be null, with its
 * interface name. Equality and hashing go field by field.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

/** Owner UID and interface name of a VPN transport. */
public final class VpnTransportSnapshot {
    public final Integer ownerUid;
    public final String interfaceName;
    public VpnTransportSnapshot(Integer ownerUid, String interfaceName) {
        this.ownerUid = ownerUid; this.interfaceName = interfaceName;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof VpnTransportSnapshot) {
                VpnTransportSnapshot other = (VpnTransportSnapshot) o;
                // ownerUid is compared null-tolerantly, while interfaceName must be non-null.
                if (Intrinsics.areEqual(ownerUid, other.ownerUid) && interfaceName.equals(other.interfaceName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null UID hashes as 0. Example: UID null with name "tun0" gives just the name's hash.
        int result = (ownerUid == null ? 0 : ownerUid.hashCode()) * 31;
        return interfaceName.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "VpnTransportSnapshot(ownerUid=" + ownerUid + ", interfaceName=" + interfaceName + ")";
    }
}
