/*
 * When run, this task checks whether the start gate is still on the generation captured in
 * startedAt and has not been cancelled. If so, it stops the core and posts a StopServiceTask for
 * that generation to the main handler; otherwise it does nothing.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

public final class ConnectionTimeoutTask implements Runnable {
    public final PELTEZOVpnService service;
    public final long startedAt;

    public ConnectionTimeoutTask(PELTEZOVpnService pelteZoVpnService, long j) {
        this.service = pelteZoVpnService;
        this.startedAt = j;
    }

    @Override
    public final void run() {
        PELTEZOVpnService pelteZoVpnService = this.service;
        long j = this.startedAt;
        SequenceGuard sequenceGuard = pelteZoVpnService.startGate;
        boolean current;
        // Both gate fields are read in one hold of the gate's lock, so they form a consistent
        // pair.
        synchronized (sequenceGuard) {
            current = !sequenceGuard.cancelled && j == sequenceGuard.generation;
        }
        // A cancelled gate or a different generation means this timeout no longer applies, so the
        // service is left untouched.
        if (!current) {
            return;
        }
        PELTEZOVpnService.stopCoreWithDefaults(pelteZoVpnService, false, false, 2);
        pelteZoVpnService.mainHandler.post(new StopServiceTask(pelteZoVpnService, j, null));
    }
}
