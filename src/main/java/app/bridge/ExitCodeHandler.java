/*
 * Receives a process exit code as a boxed Integer and moves the handling onto the service's
 * executor. It queues a ProcessExitTask carrying the process, session, start generation and code,
 * then returns Unit.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ExitCodeHandler implements Function1 {
    public final PELTEZOVpnService service;
    public final Process process;
    public final MitmDetectionState session;
    public final long startedAt;

    public ExitCodeHandler(PELTEZOVpnService pelteZoVpnService, Process process, MitmDetectionState sessionInfo, long j) {
        this.service = pelteZoVpnService;
        this.process = process;
        this.session = sessionInfo;
        this.startedAt = j;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be an Integer; any other type throws ClassCastException here, before
        // anything is queued.
        int exitCode = ((Integer) obj).intValue();
        PELTEZOVpnService pelteZoVpnService = this.service;
        Process process = this.process;
        MitmDetectionState sessionInfo = this.session;
        long j = this.startedAt;
        PELTEZOVpnService.executor.execute(new ProcessExitTask(pelteZoVpnService, process, sessionInfo, j, exitCode));
        return Unit.INSTANCE;
    }
}
