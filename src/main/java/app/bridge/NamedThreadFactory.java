/*
 * Thread factory whose kind number picks the thread name. Every kind produces daemon threads,
 * which do not hold up JVM shutdown.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

/** Creates named daemon threads for the core lifecycle, network timeout and subscription file executors. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }
    @Override public Thread newThread(Runnable runnable) {
        // Kinds 0 and 1 have their own names. Any other value, including a negative one, gets the
        // default name.
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "PELTEZOCoreLifecycle");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "PELTEZONetworkTimeout");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "PELTEZOSubscriptionFile");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
