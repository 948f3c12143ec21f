/*
 * An unchecked IllegalStateException that carries a message and its cause.
 */
package app.bridge;

public final class ResolveStateException extends IllegalStateException {
    public ResolveStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
