package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

import vpn.status.VpnStatusHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class OutboundSwitchTask implements Runnable {
    public final CallbackTask callback;
    public final PELTEZOVpnService service;
    public final Long id;
    public final String protocol;
    public final String address;
    public final String user;
    public final String password;
    public final String transport;
    public final Long timeout;

    public OutboundSwitchTask(CallbackTask callbackTask, PELTEZOVpnService pelteZoVpnService, Long l, String str, String str2, String str3, String str4, String str5, Long l2) {
        this.callback = callbackTask;
        this.service = pelteZoVpnService;
        this.id = l;
        this.protocol = str;
        this.address = str2;
        this.user = str3;
        this.password = str4;
        this.transport = str5;
        this.timeout = l2;
    }

    @Override
    public final void run() {
        String str = this.protocol;
        String str2 = this.address;
        String str3 = this.user;
        String str4 = this.password;
        String str5 = this.transport;
        Long l = this.timeout;
        Object lock = PELTEZOVpnService.prefsLock;
        PELTEZOVpnService pelteZoVpnService = this.service;
        Object result = null;
        // The switch runs only if there is a service and an id, the service is still the
        // registered one, and the start gate is still current for this id.
        if (pelteZoVpnService != null && this.id != null) {
            Long l3 = this.id;
            try {
                if (((AtomicReference) PELTEZOVpnService.serviceState.service).get() == pelteZoVpnService && pelteZoVpnService.startGate.isCurrent(l3)) {
                    VpnStatusHelper.switchOutbound(pelteZoVpnService, l3, str, str2, str3, str4, str5, l);
                    result = kotlin.Unit.INSTANCE;
                }
            } catch (Throwable th) {
                // An error thrown by the switch is passed back as the failure result.
                result = new lang.Result.Failure(th);
            }
        }
        // Any unmet precondition becomes a failure result, so the callback is always called
        // exactly once.
        if (result == null) {
            result = new lang.Result.Failure(new IllegalStateException("PELTEZOService connection changed before outbound switch"));
        }
        // The callback receives the throwable on failure or null on success.
        this.callback.invoke(lang.Result.exceptionOrNull(result));
    }
}
