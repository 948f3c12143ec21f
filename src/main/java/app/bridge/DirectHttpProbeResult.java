/*
 * Immutable pair of an HTTP status code and a response body, compared by value.
 */
package app.bridge;

public final class DirectHttpProbeResult {
    public final int statusCode;
    public final String body;

    public DirectHttpProbeResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectHttpProbeResult)) {
            return false;
        }
        final DirectHttpProbeResult directHttpProbeResult = (DirectHttpProbeResult) obj;
        // Both equals and hashCode dereference body, so they expect it to be non-null.
        return this.statusCode == directHttpProbeResult.statusCode
                && this.body.equals(directHttpProbeResult.body);
    }

    @Override
    public final int hashCode() {
        // Computes statusCode * 31 plus the body hash, so status 200 contributes 6200.
        return this.body.hashCode()
                + (Integer.hashCode(this.statusCode) * 31);
    }

    @Override
    public final String toString() {
        return "DirectHttpProbeResult(statusCode=" + this.statusCode + ", body=" + this.body + ")";
    }
}
