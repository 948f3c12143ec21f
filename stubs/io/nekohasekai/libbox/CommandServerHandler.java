package io.nekohasekai.libbox;

/** Stand-in for the libbox core: what the command server asks of the app. */
public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    /** The core stopped its service by itself. */
    void serviceStop();

    void serviceReload();
}
