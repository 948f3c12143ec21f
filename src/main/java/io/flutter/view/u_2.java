package io.flutter.view;

import app.bridge.MitmDetectionState;
import app.net.ProcessTask;

import com.peltezo.android.PELTEZOVpnService;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.SystemProxyStatus;

/** The command server's handler for one core start: its start token d, the service e and the session f. */
public final class u_2 implements CommandServerHandler {
    public final long d;
    public final PELTEZOVpnService e;
    public final Object f;

    public u_2(long token, PELTEZOVpnService service, MitmDetectionState session) {
        this.d = token;
        this.e = service;
        this.f = session;
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return e.getSystemProxyStatus();
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
        e.setSystemProxyEnabled(enabled);
    }

    /** The core stopped by itself: ProcessTask kind 3 stops the service if this start is still the running one. */
    @Override
    public void serviceStop() {
        e.mainHandler.post(new ProcessTask(3, e, this));
    }

    @Override
    public void serviceReload() {
        e.serviceReload();
    }
}
