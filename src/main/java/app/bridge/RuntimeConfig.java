/*
 * An immutable pair of two configuration strings. singBoxConfig must be non-null for equals and
 * hashCode, while xrayConfig may be null and is compared null-safely.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeConfig {
    public final String singBoxConfig;
    public final String xrayConfig;

    public RuntimeConfig(String singBoxConfig, String xrayConfig) {
        this.singBoxConfig = singBoxConfig;
        this.xrayConfig = xrayConfig;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof RuntimeConfig) && this.singBoxConfig.equals(((RuntimeConfig) obj).singBoxConfig) && Intrinsics.areEqual(this.xrayConfig, ((RuntimeConfig) obj).xrayConfig);
    }

    public final int hashCode() {
        String xray = this.xrayConfig;
        // A null xrayConfig counts as 0 in the hash, so ("a", null) hashes to 31 × "a".hashCode().
        return (this.singBoxConfig.hashCode() * 31) + (xray == null ? 0 : xray.hashCode());
    }

    public final String toString() {
        return "RuntimeConfig(singBoxConfig=" + this.singBoxConfig + ", xrayConfig=" + this.xrayConfig + ")";
    }
}
