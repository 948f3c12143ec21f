package io.nekohasekai.libbox;

/** Stand-in for the libbox core: traffic counters, the current rates and the totals (bytes). */
public final class StatusMessage {
    private final long uplink;
    private final long downlink;
    private final long uplinkTotal;
    private final long downlinkTotal;

    public StatusMessage(long uplink, long downlink, long uplinkTotal, long downlinkTotal) {
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getUplink() {
        return uplink;
    }

    public long getDownlink() {
        return downlink;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
