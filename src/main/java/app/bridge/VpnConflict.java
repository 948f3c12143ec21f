/*
 * A value holding one interface name; equality and hash depend only on that name, which must be
 * non-null for equals and hashCode.
 */
package app.bridge;

public final class VpnConflict {

    public final String interfaceName;

    public VpnConflict(String i) {
        this.interfaceName = i;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VpnConflict)) return false;
        // Two conflicts on the same interface name are equal.
        return interfaceName.equals(((VpnConflict) other).interfaceName);
    }

    @Override
    public int hashCode() {
        return interfaceName.hashCode();
    }

    @Override
    public String toString() {
        return "VpnConflict(interfaceName=" + interfaceName + ")";
    }
}
