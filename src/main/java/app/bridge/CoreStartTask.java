/*
 * Brings the VPN core up for one start token. It stops any running core, opens a fresh
 * interception-tracking session, then goes through the permission and authorization checks, config
 * parsing and validation, an optional secondary core, the command server and the client
 * connection, checking for cancellation between the slow steps. On success the connected task runs
 * through the gate. A failure while the token is still current records the error, stops the core
 * and posts a service stop to the main thread; a cancellation or a stale token only stops the
 * core.
 */
package app.bridge;

import android.net.VpnService;
import android.util.Log;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import java.util.concurrent.CancellationException;

/** Starts the VPN core for one start token, re-checking between steps that the token is still current. */
public final class CoreStartTask implements Runnable { public final PELTEZOVpnService service; public final long token; public final RuntimeSelection config; public final int startId;
        public CoreStartTask(PELTEZOVpnService s, long t, RuntimeSelection c, int id) {
            service = s; token = t; config = c; startId = id;
        }
        @Override public void run() {
            PELTEZOVpnService vpnService = service;
            SequenceGuard gate = vpnService.startGate;
            long startToken = token;
            // A newer start or a stop may have replaced this token while the task was queued. In
            // that case the task returns without touching anything.
            if (!gate.isCurrent(startToken)) return;
            PELTEZOVpnService.stopCoreWithDefaults(vpnService, false, true, 1);
            // The gate is checked again because the token may have changed during the stop above.
            if (!gate.isCurrent(startToken)) return;
            RuntimeSelection selection = config; String configText = selection.config; String language = selection.language; String mode = selection.mode; String scene = selection.scene;
            PELTEZOVpnService.sessionCounter.incrementAndGet();
            PELTEZOVpnService.serviceState.status.set("starting");
            SessionResolver sessions = PELTEZOVpnService.sessions;
            MitmDetectionState session = new MitmDetectionState();
            sessions.current.set(session);
            // Seeds the last config version from the new session's interception sequence.
            PELTEZOVpnService.lastConfigVersion.set(session.state.get().record.interceptionSequence);
            try {
                if (text.StringUtils.isBlank(configText)) throw new IllegalStateException("PELTEZOService config is empty");
                if (VpnService.prepare(vpnService) != null) throw new IllegalStateException("Android VPN permission is no longer granted");
                vpnService.checkAuthorization(selection, startToken);
                RuntimeConfig runtimeConfig = util.IoUtils.parseRuntimeConfig(configText);
                String singBox = runtimeConfig.singBoxConfig;
                PELTEZOVpnService.validateInbounds(singBox);
                vpnService.setupLibbox();
                vpnService.ensureNotCancelled(startToken);
                String xray = runtimeConfig.xrayConfig;
                // The secondary config is optional. When present, it starts before the main config
                // is checked and served.
                if (xray != null) vpnService.startXray(xray, session, startToken);
                Libbox.checkConfig(singBox);
                vpnService.ensureNotCancelled(startToken);
                CommandServer server = Libbox.newCommandServer(new CoreServerHandler(startToken, vpnService, session), vpnService);
                vpnService.commandServer = server;
                server.start();
                vpnService.ensureNotCancelled(startToken);
                server.startOrReloadService(singBox, new OverrideOptions());
                vpnService.ensureNotCancelled(startToken);
                vpnService.connectCommandClient(session, startToken);
                // Authorization is checked a second time after connecting, in case it changed
                // during startup.
                vpnService.checkAuthorization(selection, startToken);
                // runIfCurrent returns false when the token has gone stale. That case is turned
                // into a cancellation so the catch block takes the quiet branch.
                if (!gate.runIfCurrent(startToken, new ConnectedNotificationTask(
                        vpnService, configText, language, mode, scene, selection))) {
                    throw new CancellationException("VPN start cancelled");
                }
            } catch (Throwable thr) {
                // Only a real failure on a still-current token is reported. Cancellations and
                // stale tokens skip the error state and the service stop.
                if (gate.isCurrent(startToken) && !(thr instanceof CancellationException)) {
                    Log.e("PELTEZOVpnService", "core startup failed", thr);
                    gate.runIfCurrent(startToken, new VpnStateUpdater(session, thr, vpnService, 0));
                    // The second argument is false while this start is still current. Otherwise it
                    // is true only when another token holds the gate.
                    vpnService.stopCore(true, gate.isCurrent(startToken) ? false : gate.current() != null);
                    final Integer lastId = Integer.valueOf(startId);
                    vpnService.mainHandler.post(new StopServiceTask(vpnService, startToken, lastId));
                } else {
                    PELTEZOVpnService.stopCoreWithDefaults(vpnService, false, gate.current() != null, 1);
                }
            }
        }
    }
