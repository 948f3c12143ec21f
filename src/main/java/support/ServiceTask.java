/*
 * Two checks gate a queued core update. The first requires the session to still be, by identity,
 * the one in the service's session holder. Only then is the callback passed to the start gate,
 * together with the generation captured when the task was made. Checking the session first drops
 * updates from a stopped session even when the generation would still match.
 */
package support;

import app.bridge.MitmDetectionState;

import com.peltezo.android.PELTEZOVpnService;

import kotlin.jvm.functions.Function0;

/**
 * Runs one core update on the service executor, but only while the update still belongs to the
 * live session and to the current start generation; a stale update is dropped.
 */
public final class ServiceTask implements Runnable {
    public final PELTEZOVpnService service;
    public final MitmDetectionState session;
    public final long generation;
    public final Function0 callback;
    public final int kind;

    public ServiceTask(PELTEZOVpnService service, MitmDetectionState session, long generation, Function0 callback, int kind) {
        this.service = service;
        this.session = session;
        this.generation = generation;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!PELTEZOVpnService.sessions.isCurrent(session)) return;
        service.startGate.runIfCurrent(generation, callback);
    }
}
