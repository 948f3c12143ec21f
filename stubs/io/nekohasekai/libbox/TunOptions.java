package io.nekohasekai.libbox;

/** Stand-in for the libbox core: the tun interface asked of the platform, from the config's tun inbound. */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;

    TunOptions(int mtu, boolean autoRoute) {
        this.mtu = mtu;
        this.autoRoute = autoRoute;
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }
}
