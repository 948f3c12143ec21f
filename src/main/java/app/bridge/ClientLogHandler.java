/*
 * Receives callbacks from a libbox command client for one VPN session and turns them into work
 * items. Each write callback that carries data first asks PELTEZOVpnService.sessions whether the
 * session captured at construction is still current. If it is, the callback converts the libbox
 * payload into plain values and passes a work object to PELTEZOVpnService.startCoreAsync together
 * with the service, connection id and session. Connection events and traffic counters go out as
 * NetworkTracker kinds 1 and 2, and outbound groups and log lines go out as VpnStateUpdater. A
 * disconnect with a non-blank reason goes to VpnStatusHelper.stopSessionIfCurrent, and the
 * remaining callbacks do nothing.
 */
package app.bridge;

import android.util.Log;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.ServiceStatusMessage;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import vpn.status.VpnStatusHelper;

import java.util.ArrayList;
import java.util.List;

public final class ClientLogHandler implements CommandClientHandler {
    /**
     * These three values are passed unchanged into every startCoreAsync call, so each work item is
     * tied to this handler's session and connection.
     */
    public final PELTEZOVpnService service;
    public final MitmDetectionState session;
    public final long connectionId;

    public ClientLogHandler(long connectionId, PELTEZOVpnService service, MitmDetectionState session) {
        this.service = service;
        this.session = session;
        this.connectionId = connectionId;
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void clearLogs() {
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void connected() {
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void disconnected(String reason) {
        // A null reason, or one for which StringUtils.isBlank returns true, gets no disconnect handling.
        if (reason == null || text.StringUtils.isBlank(reason)) {
            return;
        }
        // Unlike the write callbacks, no isCurrent check is made here; the session and the reason
        // are handed on as they are.
        VpnStatusHelper.stopSessionIfCurrent(this.session, reason);
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void initializeClashMode(StringIterator stringIterator, String mode) {
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void setDefaultLogLevel(int level) {
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void updateClashMode(String mode) {
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeConnectionEvents(ConnectionEvents connectionEvents) {
        MitmDetectionState mitmDetectionState = this.session;
        // Events that arrive while sessions.isCurrent rejects this session are dropped here. They are
        // not kept for later.
        if (PELTEZOVpnService.sessions.isCurrent(mitmDetectionState)) {
            List collectConnectionEvents = VpnStatusHelper.collectConnectionEvents(connectionEvents);
            // An empty list means there is nothing to record, so no work item is scheduled.
            if (collectConnectionEvents.isEmpty()) {
                return;
            }
            // Kind 1 makes NetworkTracker cast each element to tuple.ConnectionEntry and pass its
            // first and second values to VpnStatusHelper.recordConnectionEvent.
            PELTEZOVpnService.startCoreAsync(this.service, this.connectionId, mitmDetectionState, new NetworkTracker(1, collectConnectionEvents));
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeGroups(OutboundGroupIterator outboundGroupIterator) {
        MitmDetectionState mitmDetectionState = this.session;
        if (PELTEZOVpnService.sessions.isCurrent(mitmDetectionState)) {
            OutboundGroupsSnapshot parseOutboundGroups = VpnStatusHelper.parseOutboundGroups(outboundGroupIterator);
            // A null snapshot from parseOutboundGroups is dropped without scheduling an update.
            if (parseOutboundGroups == null) {
                return;
            }
            // Unlike the other updates, this updater also receives the service and this handler.
            PELTEZOVpnService.startCoreAsync(this.service, this.connectionId, mitmDetectionState, new VpnStateUpdater(parseOutboundGroups, this.service, this));
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeLogs(LogIterator logIterator) {
        // A null iterator returns before the session check is made.
        if (logIterator == null) {
            return;
        }
        MitmDetectionState mitmDetectionState = this.session;
        if (PELTEZOVpnService.sessions.isCurrent(mitmDetectionState)) {
            // lines gets one tuple.ConnectionEntry per kept message, pairing the text with a
            // Boolean flag; routeEvents gets route events parsed from messages at level 2 or
            // below.
            ArrayList lines = new ArrayList();
            ArrayList routeEvents = new ArrayList();
            while (logIterator.hasNext()) {
                LogEntry next = logIterator.next();
                String message = next.getMessage();
                if (message == null) {
                    continue;
                } else {
                    // The logcat line and everything collected use the stripped text, not the raw
                    // message, and an entry whose stripped text is blank is dropped completely.
                    String stripPattern = VpnStatusHelper.stripPattern(message);
                    if (!text.StringUtils.isBlank(stripPattern)) {
                        Log.i("PELTEZOVpnService", "core[" + next.getLevel() + "]: " + stripPattern);
                        // For example, a level 4 message containing "reset" is logged and flagged
                        // but never parsed for a route event, while a level 1 message that
                        // parseRouteEvent cannot read yields null and still adds its line.
                        if (next.getLevel() <= 2) {
                            RuntimeRouteEvent parseRouteEvent = HostNormalizer.parseRouteEvent(stripPattern);
                            if (parseRouteEvent != null) {
                                routeEvents.add(RuntimeRouteEvent.withFailure(parseRouteEvent, stripPattern));
                            }
                        }
                        // Flag errors/warnings and messages mentioning reality or reset
                        lines.add(new tuple.ConnectionEntry(stripPattern, Boolean.valueOf(next.getLevel() <= 2 || text.StringUtils.containsText(stripPattern, "reality", true) || text.StringUtils.containsText(stripPattern, "reset", true))));
                    }
                }
            }
            // If every entry was null or rejected by StringUtils.isBlank, nothing is posted. Route events are
            // only posted together with at least one line.
            if (lines.isEmpty()) {
                return;
            }
            // Lines and route events travel together in one VpnStateUpdater, and routeEvents may
            // be empty here.
            VpnStateUpdater vpnStateUpdater = new VpnStateUpdater(lines, this, routeEvents, 2);
            PELTEZOVpnService.startCoreAsync(this.service, this.connectionId, mitmDetectionState, vpnStateUpdater);
        }
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeServiceStatus(ServiceStatusMessage serviceStatusMessage) {
    }

    @Override // io.nekohasekai.libbox.CommandClientHandler
    public void writeStatus(StatusMessage statusMessage) {
        // A null status message returns before the session check is made.
        if (statusMessage == null) {
            return;
        }
        MitmDetectionState mitmDetectionState = this.session;
        if (PELTEZOVpnService.sessions.isCurrent(mitmDetectionState)) {
            // The counters are packed in the order uplink, downlink, uplink total, downlink total,
            // and NetworkTracker kind 2 reads them back by index 0 to 3, so reordering them here
            // would store the values in the wrong fields.
            PELTEZOVpnService.startCoreAsync(this.service, this.connectionId, mitmDetectionState, new NetworkTracker(2, new long[]{statusMessage.getUplink(), statusMessage.getDownlink(), statusMessage.getUplinkTotal(), statusMessage.getDownlinkTotal()}));
        }
    }
}
