/*
 * Wraps one ErrorReporter in a final field, fixed at construction and never replaced.
 */
package vpn.status;

/** Holds the Result that ProcessTask kind 1 answers on the main thread. */
public final class MainThreadResult {
    public final ErrorReporter delegate;

    public MainThreadResult(ErrorReporter delegate) {
        this.delegate = delegate;
    }
}
