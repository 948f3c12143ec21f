/*
 * An immutable value holding config, language, mode and scene strings plus an authorization expiry
 * number. Two instances are equal only when all five fields match, and hashCode combines the same
 * five fields. equals and hashCode call methods on the string fields, so all four must be
 * non-null.
 */
package app.bridge;

public final class RuntimeSelection {

    public final String config;
    public final String language;
    public final String mode;
    public final String scene;
    public final long authorizationExpiresAt;

    /**
     * Arguments map in order to config, language, mode, scene and authorizationExpiresAt.
     */
    public RuntimeSelection(String c, String l, String m, String s, long a) {
        this.config = c;
        this.language = l;
        this.mode = m;
        this.scene = s;
        this.authorizationExpiresAt = a;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RuntimeSelection)) return false;
        RuntimeSelection o = (RuntimeSelection) other;
        // Any single differing field, including the expiry, makes two selections unequal.
        return config.equals(o.config) &&
               language.equals(o.language) &&
               mode.equals(o.mode) &&
               scene.equals(o.scene) &&
               authorizationExpiresAt == o.authorizationExpiresAt;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in the same set that equals compares, so equal
        // values hash alike.
        int result = config.hashCode();
        result = 31 * result + language.hashCode();
        result = 31 * result + mode.hashCode();
        result = 31 * result + scene.hashCode();
        result = 31 * result + Long.hashCode(authorizationExpiresAt);
        return result;
    }

    @Override
    public String toString() {
        return "StoredRuntimeSelection(" +
               "config=" + config +
               ", language=" + language +
               ", mode=" + mode +
               ", scene=" + scene +
               ", authorizationExpiresAt=" + authorizationExpiresAt +
               ')';
    }
}
