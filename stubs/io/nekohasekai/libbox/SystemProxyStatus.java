package io.nekohasekai.libbox;

/** Stand-in for the libbox core: whether a system proxy is available and enabled. */
public final class SystemProxyStatus {
    /**
     * Nothing here can be read back; gomobile's binding also makes getters.
     */
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
