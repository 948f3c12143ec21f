package io.nekohasekai.libbox;

import java.util.List;

/** Stand-in for the libbox core: one outbound group (selector or urltest) as the core reports it. */
public final class OutboundGroup {
    private final String tag;
    private final String type;
    private final String selected;
    private final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String type, String selected, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.items = items;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public String getSelected() {
        return selected;
    }

    public OutboundGroupItemIterator getItems() {
        return new OutboundGroupItemIterator(items);
    }
}
