/*
 * Runs one of three service-side updates, chosen by kind. Kind 0 sets the service status to error,
 * records the throwable's message for the session and posts an error notification. Kind 1 copies a
 * snapshot's selected outbounds into proxySettings and brings the automatic probe state in line
 * with the group selected under PROXY: it resets that state, calls scheduleProbe, or hands a
 * finished round to a DelayedProbeTask. Any other kind stops the session for each flagged
 * connection entry and records each route event.
 */
package app.bridge;

import android.app.NotificationManager;
import android.os.SystemClock;

import com.peltezo.android.PELTEZOVpnService;
import com.peltezo.android.R;

import vpn.status.VpnStatusHelper;

import io.nekohasekai.libbox.CommandClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VpnStateUpdater implements Function0 {
    public final int kind;
    public final Object state;
    public final Object service;
    public final Object request;

    /**
     * This constructor always builds kind 1; it stores the snapshot in state, the service in
     * service and the log handler in request.
     */
    public VpnStateUpdater(OutboundGroupsSnapshot state, PELTEZOVpnService service, ClientLogHandler request) {
        this.kind = 1;
        this.state = state;
        this.service = service;
        this.request = request;
    }

    /**
     * The general constructor takes request before service, in a different parameter order from
     * the kind 1 constructor; callers must match that order.
     */
    public VpnStateUpdater(Object state, Object request, Object service, int kind) {
        this.kind = kind;
        this.state = state;
        this.request = request;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        int i;
        switch (this.kind) {
            case 0: {
                MitmDetectionState sessionInfo = (MitmDetectionState) this.state;
                Throwable th = (Throwable) this.request;
                PELTEZOVpnService pelteZoVpnService = (PELTEZOVpnService) this.service;
                PELTEZOVpnService.serviceState.status.set("error");
                String message = th.getMessage();
                // With no message, th.toString() is used instead, which still gives at least the
                // class name.
                VpnErrorRecord openSessionIfCurrent = VpnStatusHelper.openSessionIfCurrent(sessionInfo, message == null ? th.toString() : message);
                // When openSessionIfCurrent returns null, the session's existing record supplies
                // the message shown in the notification.
                if (openSessionIfCurrent == null) {
                    openSessionIfCurrent = sessionInfo.state.get().record;
                }
                // The text is the localized error status, a colon and the record's message;
                // notifying again under the same id replaces the earlier notification that has
                // that id.
                pelteZoVpnService.getSystemService(NotificationManager.class).notify(4817, pelteZoVpnService.buildNotification(pelteZoVpnService.localizedResources().getString(R.string.vpn_status_error) + ": " + openSessionIfCurrent.message));
                return Unit.INSTANCE;
            }
            case 1: {
                OutboundGroupsSnapshot profileSnapshot = (OutboundGroupsSnapshot) this.state;
                PELTEZOVpnService vpnService = (PELTEZOVpnService) this.service;
                ClientLogHandler logHandler = (ClientLogHandler) this.request;
                ProxySettings proxySettings = PELTEZOVpnService.proxySettings;
                Map values = profileSnapshot.selected;
                int size = values.size();
                // Takes a copy of the snapshot values, so later changes to the snapshot map do not
                // reach proxySettings. An empty map becomes EmptyMap.INSTANCE, a single entry becomes a
                // singleton map, and a larger map becomes a LinkedHashMap that keeps the entry
                // order.
                proxySettings.values = (Map) (size != 0 ? size != 1 ? new LinkedHashMap(values) : Collections.singletonMap(((Map.Entry) values.entrySet().iterator().next()).getKey(), ((Map.Entry) values.entrySet().iterator().next()).getValue()) : util.EmptyMap.INSTANCE);
                Iterable iterable = profileSnapshot.automaticGroups;
                MitmDetectionState session = logHandler.session;
                Map map = (Map) proxySettings.values;
                String selectedGroup = (String) map.get("PROXY");
                if (selectedGroup == null) {
                    selectedGroup = "";
                }
                // A linear search for the first automatic group whose name equals the PROXY
                // selection; match stays null if none does.
                Iterator it = iterable.iterator();
                Object match;
                while (true) {
                    if (!it.hasNext()) {
                        match = null;
                        break;
                    }
                    match = it.next();
                    if (((AutomaticProtocolGroupSnapshot) match).group.equals(selectedGroup)) {
                        break;
                    }
                }
                AutomaticProtocolGroupSnapshot automaticProtocolGroupSnapshot = (AutomaticProtocolGroupSnapshot) match;
                Object probeLock = vpnService.probeLock;
                // With no automatic group under PROXY, every piece of probe state goes back to its
                // idle value, and no probe is scheduled.
                if (automaticProtocolGroupSnapshot == null) {
                    synchronized (probeLock) {
                        vpnService.currentSelection = null;
                        vpnService.pendingProbe = null;
                        vpnService.probeBackoff.reset();
                        // removeCallbacksAndMessages drops only callbacks and messages posted with
                        // scheduleToken as their token, so other work queued on the main handler
                        // stays queued.
                        vpnService.mainHandler.removeCallbacksAndMessages(vpnService.scheduleToken);
                        vpnService.probeScheduled = false;
                        vpnService.lastProbeTime = 0L;
                    }
                    return Unit.INSTANCE;
                } else {
                    synchronized (probeLock) {
                        vpnService.currentSelection = automaticProtocolGroupSnapshot;
                        // When update answers true (the group, primary, backup or selection has
                        // changed and the backoff was reset), the pending round and any queued
                        // probe are dropped so that a fresh one gets scheduled below.
                        if (vpnService.probeBackoff.update(automaticProtocolGroupSnapshot, SystemClock.elapsedRealtime())) {
                            vpnService.pendingProbe = null;
                            vpnService.mainHandler.removeCallbacksAndMessages(vpnService.scheduleToken);
                            vpnService.probeScheduled = false;
                            vpnService.lastProbeTime = 0L;
                        }
                    }
                    AutomaticProtocolProbeRound automaticProtocolProbeRound;
                    // The pending round is read in a separate hold of probeLock, after any reset
                    // done in the block above.
                    synchronized (vpnService.probeLock) {
                        automaticProtocolProbeRound = vpnService.pendingProbe;
                    }
                    // No pending round, or a round for a different group, means scheduleProbe is
                    // called for the newly selected group.
                    if (automaticProtocolProbeRound == null || !automaticProtocolProbeRound.group.equals(automaticProtocolGroupSnapshot.group)) {
                        vpnService.scheduleProbe(session);
                        return Unit.INSTANCE;
                    }
                    // The pending round is only finished when every probed outbound reports a positive value above its baseline
                    List listOf = util.ListUtils.listOf(new String[]{automaticProtocolProbeRound.primary, automaticProtocolProbeRound.backup});
                    if (!listOf.isEmpty()) {
                        for (String outbound : (List<String>) listOf) {
                            // An outbound with no result in this snapshot means the round cannot
                            // be judged yet, so scheduleProbe is called instead of finishing the
                            // round.
                            ProtocolProbeResult latencyStats = automaticProtocolGroupSnapshot.probes.get(outbound);
                            if (latencyStats == null) {
                                vpnService.scheduleProbe(session);
                                return Unit.INSTANCE;
                            }
                            ProtocolProbeResult baselineStats = automaticProtocolProbeRound.baseline.get(outbound);
                            long j = latencyStats.testedAt;
                            // For example, a test time of 1200 against a baseline of 1000 passes. A
                            // time of 1000 against 1000, or a time of 0, fails. Without a baseline,
                            // any positive test time passes.
                            if (j > 0L && (baselineStats == null || j > baselineStats.testedAt)) {
                                continue;
                            }
                            vpnService.scheduleProbe(session);
                            return Unit.INSTANCE;
                        }
                    }
                    CommandClient commandClient = vpnService.commandClient;
                    // Without a command client the finished round stays pending and nothing
                    // further is queued.
                    if (commandClient == null) {
                        return Unit.INSTANCE;
                    }
                    // A fresh holder passes the finished round to a kind 1 DelayedProbeTask, which
                    // runs handleProtocolProbe on the executor right away rather than after a
                    // delay.
                    Ref.ObjectRef roundHolder = new Ref.ObjectRef();
                    roundHolder.element = automaticProtocolProbeRound;
                    PELTEZOVpnService.executor.execute(new DelayedProbeTask(vpnService, roundHolder, session, commandClient, 1));
                    return Unit.INSTANCE;
                }
            }
            default: {
                // In this branch, state holds the connection entries, request holds the log
                // handler and service holds the route events.
                ArrayList entries = (ArrayList) this.state;
                ClientLogHandler logHandler = (ClientLogHandler) this.request;
                ArrayList parsedItems = (ArrayList) this.service;
                int entryCount = entries.size();
                for (i = 0; i < entryCount; i++) {
                    tuple.ConnectionEntry connectionEntry = (tuple.ConnectionEntry) entries.get(i);
                    String message = (String) connectionEntry.first;
                    // Only entries whose second value is true stop the session, with their first
                    // value as the message; an entry whose flag is false is skipped.
                    if (((Boolean) connectionEntry.second).booleanValue()) {
                        VpnStatusHelper.stopSessionIfCurrent(logHandler.session, message);
                    }
                }
                int itemCount = parsedItems.size();
                for (int index = 0; index < itemCount; index++) {
                    RuntimeRouteEvent parsedItem = (RuntimeRouteEvent) parsedItems.get(index);
                    // Each route event is recorded with an empty string as the second argument,
                    // after all the flagged entries have been handled.
                    VpnStatusHelper.recordConnectionEvent(parsedItem, "");
                }
                return Unit.INSTANCE;
            }
        }
    }
}
