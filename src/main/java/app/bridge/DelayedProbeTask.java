/*
 * Hands a protocol probe round to the service in two hops. Kind 0 is the form HealthProbeTask
 * posts to the main handler with a delay, and it only re-submits the same data as kind 1 on the
 * shared executor. Kind 1 reads the round from the holder and passes it, with the session and
 * command client, to handleProtocolProbe.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandClient;

import kotlin.jvm.internal.Ref;

public final class DelayedProbeTask implements Runnable {
    public final int kind;
    public final PELTEZOVpnService service;
    public final Ref.ObjectRef holder;
    public final MitmDetectionState session;
    public final CommandClient client;

    public DelayedProbeTask(PELTEZOVpnService pelteZoVpnService, Ref.ObjectRef holder, MitmDetectionState sessionInfo, CommandClient commandClient, int i) {
        this.kind = i;
        this.service = pelteZoVpnService;
        this.holder = holder;
        this.session = sessionInfo;
        this.client = commandClient;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PELTEZOVpnService.executor.execute(new DelayedProbeTask(this.service, this.holder, this.session, this.client, 1));
                return;
            default:
                // The round is read from the holder when the task runs, not when it is built, so
                // the task handles whatever the holder refers to at that moment.
                AutomaticProtocolProbeRound automaticProtocolProbeRound = (AutomaticProtocolProbeRound) this.holder.element;
                this.service.handleProtocolProbe(automaticProtocolProbeRound, this.session, this.client);
                return;
        }
    }
}
