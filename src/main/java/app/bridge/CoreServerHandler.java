/*
 * Connects the core's command server callbacks to the VPN service. Proxy status queries, proxy
 * toggles and reloads go straight to the service on the calling thread. A self-stop is instead
 * posted to the service's main handler, so it runs on that thread, and this handler instance goes
 * with it to identify the start being checked.
 */
package app.bridge;

import app.net.ProcessTask;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.SystemProxyStatus;

/** The command server's handler for one core start: its start token, the service and the session. */
public final class CoreServerHandler implements CommandServerHandler {
    public final long token;
    public final PELTEZOVpnService service;
    public final Object session;

    public CoreServerHandler(long token, PELTEZOVpnService service, MitmDetectionState session) {
        this.token = token;
        this.service = service;
        this.session = session;
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return service.getSystemProxyStatus();
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
        service.setSystemProxyEnabled(enabled);
    }

    /** The core stopped by itself: ProcessTask kind 3 stops the service if this start is still the running one. */
    @Override
    public void serviceStop() {
        service.mainHandler.post(new ProcessTask(3, service, this));
    }

    @Override
    public void serviceReload() {
        service.serviceReload();
    }
}
