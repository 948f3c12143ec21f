/*
 * Final step of a successful core start. It is a Function0 so the start gate can run it only while
 * the start token is still current. It sets the shared service status to running, saves the
 * started config with its three tags and the authorization expiry, and records two tags with a
 * config digest in the state holder. It then updates the service notification with the connected
 * text.
 */
package app.bridge;

import android.app.NotificationManager;

import com.peltezo.android.PELTEZOVpnService;
import com.peltezo.android.R;

import vpn.status.VpnStatusHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs through the start gate once the core is up: marks the service running, saves the started
 * config and posts the connected notification.
 */
public final class ConnectedNotificationTask implements Function0 {
        public final PELTEZOVpnService service;
        public final String configText;
        public final String selectedTag;
        public final String primaryTag;
        public final String backupTag;
        public final RuntimeSelection startRequest;
        public ConnectedNotificationTask(PELTEZOVpnService s, String cfg, String tag,
                                  String ptag, String btag, RuntimeSelection req) {
            service = s; configText = cfg; selectedTag = tag; primaryTag = ptag;
            backupTag = btag; startRequest = req;
        }
        @Override public Object invoke() {
            // The status is set before anything else, so it already reads running if a later step
            // throws.
            PELTEZOVpnService.serviceState.status.set("running");
            Long expiresAt = startRequest.authorizationExpiresAt;
            VpnStatusHelper.saveLastConfig(service, configText, selectedTag, primaryTag, backupTag, expiresAt);
            PELTEZOVpnService.stateHolder.setConfig(
                primaryTag, backupTag, VpnStatusHelper.computeConfigDigest(configText));
            String status = service.localizedResources().getString(R.string.vpn_status_connected);
            // Notifying again with a fixed id replaces any earlier notification that was posted
            // under that id.
            service.getSystemService(NotificationManager.class)
                .notify(4817, service.buildNotification(status));
            return Unit.INSTANCE;
        }
    }
