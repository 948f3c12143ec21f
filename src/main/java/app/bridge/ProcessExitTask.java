/*
 * Handles the exit of a bridge process, but only when that process is still the one the service
 * holds, its session is current and the start gate still matches the captured generation. In that
 * case it sets the service status to error, records the exit code in the session message, stops
 * the core and posts a StopServiceTask for that generation.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

import vpn.status.VpnStatusHelper;

public final class ProcessExitTask implements Runnable {
    public final PELTEZOVpnService service;
    public final Process process;
    public final MitmDetectionState session;
    public final long startedAt;
    public final int exitCode;

    public ProcessExitTask(PELTEZOVpnService pelteZoVpnService, Process process, MitmDetectionState sessionInfo, long j, int i) {
        this.service = pelteZoVpnService;
        this.process = process;
        this.session = sessionInfo;
        this.startedAt = j;
        this.exitCode = i;
    }

    @Override
    public final void run() {
        PELTEZOVpnService pelteZoVpnService = this.service;
        Process process = this.process;
        MitmDetectionState sessionInfo = this.session;
        long j = this.startedAt;
        int i = this.exitCode;
        if (pelteZoVpnService.xrayProcess == process && PELTEZOVpnService.sessions.isCurrent(sessionInfo)) {
            SequenceGuard sequenceGuard = pelteZoVpnService.startGate;
            // The generation check and the error recording share one hold of the gate's lock, so
            // the status is never set for a generation that has already been replaced.
            synchronized (sequenceGuard) {
                if (!sequenceGuard.isCurrent(j)) {
                    return;
                }
                PELTEZOVpnService.serviceState.status.set("error");
                // For example, exit code 1 gives a message that ends in "(code 1)".
                VpnStatusHelper.openSessionIfCurrent(sessionInfo, "Xray bridge exited unexpectedly (code " + i + ")");
            }
            PELTEZOVpnService.stopCoreWithDefaults(pelteZoVpnService, true, false, 2);
            // The same generation is passed to StopServiceTask, so the stop is tied to the start
            // attempt that owned this process.
            pelteZoVpnService.mainHandler.post(new StopServiceTask(pelteZoVpnService, j, null));
        }
    }
}
