/*
 * An immutable value of mode, scene and config digest strings, all non-null, with equality over
 * all three; the mask constructor fills omitted fields with blanks.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeSelectionSnapshot {
    public final String configDigest;
    public final String mode;
    public final String scene;

    public RuntimeSelectionSnapshot(
            String mode,
            String scene,
            String configDigest) {
        mode.getClass();
        scene.getClass();
        configDigest.getClass();
        this.mode = mode;
        this.scene = scene;
        this.configDigest = configDigest;
    }

    public RuntimeSelectionSnapshot(int defaultsMask, String mode, String scene) {
        // Bit 1 blanks mode and bit 2 blanks scene, and configDigest is always "" here; mask 7
        // gives all three fields empty, while mask 4 keeps mode and scene.
        this((defaultsMask & 1) != 0 ? "" : mode, (defaultsMask & 2) != 0 ? "" : scene, "");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeSelectionSnapshot)) {
            return false;
        }
        final RuntimeSelectionSnapshot runtimeSelectionSnapshot = (RuntimeSelectionSnapshot) obj;
        if (!Intrinsics.areEqual(this.mode, runtimeSelectionSnapshot.mode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.scene, runtimeSelectionSnapshot.scene)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.configDigest, runtimeSelectionSnapshot.configDigest)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds mode, scene and configDigest in that order, multiplying the running total by 31
        // before each addition.
        return this.configDigest.hashCode()
                + ((this.scene.hashCode() + (this.mode.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "RuntimeSelectionSnapshot(mode="
                + this.mode
                + ", scene="
                + this.scene
                + ", configDigest="
                + this.configDigest
                + ")";
    }
}
