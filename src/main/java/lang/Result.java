/*
 * Carries an outcome in one Object: a plain value for success or a Failure wrapping the Throwable.
 * A callback can pass either through a single channel, and exceptionOrNull tells them apart.
 */
package lang;

import java.io.Serializable;

/** A boxed Result (Kotlin Result): value is the success value, or a Failure for a failure. */
public final class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    /** exceptionOrNull: the Throwable of a failed outcome, or null for a successful one. */
    public static Throwable exceptionOrNull(Object result) {
        // A null value counts as success, so exceptionOrNull(null) is null.
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

    /** The failed outcome of a Result: it boxes the caught Throwable (Kotlin Result.Failure). */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ")";
        }
    }
}
