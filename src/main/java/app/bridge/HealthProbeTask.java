/*
 * Starts an automatic protocol health probe round for the service's current group selection. Kind
 * 0 only re-submits the same data as kind 1 on the executor. Kind 1 creates a round from the
 * selection under probeLock, unless there is no selection or a round is already pending, and
 * records it in pendingProbe. It then posts a DelayedProbeTask to run 16000 ms later and starts a
 * URL test for the round's group. If the session, service state, PROXY selection or command client
 * rules the probe out, it withdraws the round it created.
 */
package app.bridge;

import android.os.SystemClock;
import android.util.Log;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Map;

public final class HealthProbeTask implements Runnable {
    public final int kind;
    public final PELTEZOVpnService service;
    public final MitmDetectionState session;

    public HealthProbeTask(PELTEZOVpnService pelteZoVpnService, MitmDetectionState sessionInfo, int i) {
        this.kind = i;
        this.service = pelteZoVpnService;
        this.session = sessionInfo;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PELTEZOVpnService.executor.execute(new HealthProbeTask(this.service, this.session, 1));
                return;
            default:
                PELTEZOVpnService pelteZoVpnService = this.service;
                MitmDetectionState sessionInfo = this.session;
                // The holder carries the new round out of the synchronized block and into the
                // delayed task.
                Ref.ObjectRef holder = new Ref.ObjectRef();
                synchronized (pelteZoVpnService.probeLock) {
                    // The flag is cleared on every kind 1 run, including the runs that return
                    // early just below.
                    pelteZoVpnService.probeScheduled = false;
                    AutomaticProtocolGroupSnapshot automaticProtocolGroupSnapshot = pelteZoVpnService.currentSelection;
                    // With no selection, or with a round already in flight, this run starts
                    // nothing and leaves the existing pending round untouched.
                    if (automaticProtocolGroupSnapshot == null || pelteZoVpnService.pendingProbe != null) {
                        return;
                    }
                    AutomaticProtocolProbeRound round = new AutomaticProtocolProbeRound(automaticProtocolGroupSnapshot.group, automaticProtocolGroupSnapshot.primary, automaticProtocolGroupSnapshot.backup, automaticProtocolGroupSnapshot.probes);
                    holder.element = round;
                    pelteZoVpnService.pendingProbe = round;
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes, so lastProbeTime is a monotonic timestamp.
                    pelteZoVpnService.lastProbeTime = SystemClock.elapsedRealtime();
                    PELTEZOVpnService.probeCount.incrementAndGet();
                }
                // The probe goes ahead only for the current session while the service state reads
                // running; otherwise the round is withdrawn at the bottom of the method.
                if (PELTEZOVpnService.sessions.isCurrent(sessionInfo) && PELTEZOVpnService.serviceState.currentState().equals("running")) {
                    // If the PROXY entry in proxySettings no longer names this round's group, the
                    // round is dropped before any test is started.
                    if (!Intrinsics.areEqual(((Map) PELTEZOVpnService.proxySettings.values).get("PROXY"), ((AutomaticProtocolProbeRound) holder.element).group)) {
                        synchronized (pelteZoVpnService.probeLock) {
                            // The round is cleared only if it is still the pending one, so a round
                            // that has since taken its place is left alone.
                            if (Intrinsics.areEqual(pelteZoVpnService.pendingProbe, holder.element)) {
                                pelteZoVpnService.pendingProbe = null;
                                return;
                            }
                            return;
                        }
                    }
                    CommandClient commandClient = pelteZoVpnService.commandClient;
                    if (commandClient == null) {
                        synchronized (pelteZoVpnService.probeLock) {
                            if (Intrinsics.areEqual(pelteZoVpnService.pendingProbe, holder.element)) {
                                pelteZoVpnService.pendingProbe = null;
                                return;
                            }
                            return;
                        }
                    }
                    // The follow-up task is posted before urlTest starts, so the round still gets
                    // evaluated 16000 ms later even if urlTest throws.
                    pelteZoVpnService.mainHandler.postDelayed(new DelayedProbeTask(pelteZoVpnService, holder, sessionInfo, commandClient, 0), 16000L);
                    try {
                        commandClient.urlTest(((AutomaticProtocolProbeRound) holder.element).group);
                        return;
                    } catch (Throwable th) {
                        // A failed urlTest is only logged; the round stays pending until the
                        // delayed task handles it.
                        Log.w("PELTEZOVpnService", "automatic protocol health probe failed", th);
                        return;
                    }
                }
                synchronized (pelteZoVpnService.probeLock) {
                    if (Intrinsics.areEqual(pelteZoVpnService.pendingProbe, holder.element)) {
                        pelteZoVpnService.pendingProbe = null;
                    }
                }
                return;
        }
    }
}
