/*
 * Main-thread job that removes the foreground notification and stops the service. It does nothing
 * if the start gate was cancelled or moved to another generation after the job was posted.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

public final class StopServiceTask implements Runnable {
        public final PELTEZOVpnService service; public final long token; public final Integer startId;
        public StopServiceTask(PELTEZOVpnService s, long token, Integer sid) {
            service = s; this.token = token; startId = sid;
        }
        @Override public void run() {
            PELTEZOVpnService vpnService = service;
            long startToken = token;
            Integer lastStartId = startId;
            SequenceGuard gate = vpnService.startGate;
            // Both fields are read in one synchronized block on the gate, so a writer that locks
            // the gate cannot change one of them between the two reads.
            synchronized (gate) { if (gate.cancelled || startToken != gate.generation) return; }
            vpnService.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
            // stopSelf with an id stops only if that id is the latest start request, so a newer
            // start keeps the service running. A null id stops the service unconditionally.
            if (lastStartId == null) vpnService.stopSelf();
            else vpnService.stopSelf(lastStartId.intValue());
        }
    }
