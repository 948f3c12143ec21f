/*
 * Switches the outbound of a group through VpnStatusHelper and always reports back through the
 * callback. The callback gets null when the switch ran, the thrown error when the switch or a
 * guard check failed, and an IllegalStateException when the service or token was null or the guard
 * rejected the switch.
 */
package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

import vpn.status.VpnStatusHelper;
import lang.Result;

import kotlin.Unit;

public final class OutboundSwitchTask implements Runnable {
    public final CallbackTask callback;
    public final PELTEZOVpnService service;
    public final Long token;
    public final String group;
    public final String outbound;
    public final String config;
    public final String mode;
    public final String scene;
    public final Long timeout;

    public OutboundSwitchTask(CallbackTask callbackTask, PELTEZOVpnService pelteZoVpnService, Long token, String group, String outbound, String config, String mode, String scene, Long l2) {
        this.callback = callbackTask;
        this.service = pelteZoVpnService;
        this.token = token;
        this.group = group;
        this.outbound = outbound;
        this.config = config;
        this.mode = mode;
        this.scene = scene;
        this.timeout = l2;
    }

    @Override
    public final void run() {
        PELTEZOVpnService pelteZoVpnService = this.service;
        // result stays null whenever the guard blocks the switch; that null is how the rejection
        // case is detected below.
        Object result = null;
        // The switch runs only if there is a service and a token, the service is still the
        // registered one, and the start gate is still current for this token.
        if (pelteZoVpnService != null && this.token != null) {
            try {
                if (PELTEZOVpnService.serviceState.service.get() == pelteZoVpnService && pelteZoVpnService.startGate.isCurrent(this.token)) {
                    VpnStatusHelper.switchOutbound(pelteZoVpnService, this.token, this.group, this.outbound, this.config, this.mode, this.scene, this.timeout);
                    result = Unit.INSTANCE;
                }
            } catch (Throwable th) {
                // Errors from the registration check, the gate check or the switch itself become a
                // failure instead of escaping run.
                result = new Result.Failure(th);
            }
        }
        if (result == null) {
            result = new Result.Failure(new IllegalStateException("PELTEZOService connection changed before outbound switch"));
        }
        // The callback is invoked exactly once per run, with null on success and a Throwable
        // otherwise.
        this.callback.invoke(Result.exceptionOrNull(result));
    }
}
