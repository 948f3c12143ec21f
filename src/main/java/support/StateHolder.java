/*
 * Two atomic slots shared between threads without a lock. status is read through currentState, and
 * service stays null until something stores the live instance in it.
 */
package support;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Service-wide state: the status string ("stopped", "starting", "running" or "error") and the
 * live service instance, which onCreate sets and onDestroy clears.
 */
public final class StateHolder {
    public final AtomicReference status = new AtomicReference<>("stopped");
    public final AtomicReference service = new AtomicReference<>();

    public StateHolder(int kind) {
    }

    /** Never null: the status starts as "stopped". */
    public final String currentState() {
        return (String) status.get();
    }
}
