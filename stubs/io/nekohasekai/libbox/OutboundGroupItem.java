package io.nekohasekai.libbox;

/** Stand-in for the libbox core: one outbound of a group with its last URL test (time in ms, delay in ms, 0 = failed or untested). */
public final class OutboundGroupItem {
    private final String tag;
    private final long urlTestTime;
    private final int urlTestDelay;

    OutboundGroupItem(String tag, long urlTestTime, int urlTestDelay) {
        this.tag = tag;
        this.urlTestTime = urlTestTime;
        this.urlTestDelay = urlTestDelay;
    }

    public String getTag() {
        return tag;
    }

    public long getURLTestTime() {
        return urlTestTime;
    }

    public int getURLTestDelay() {
        return urlTestDelay;
    }
}
