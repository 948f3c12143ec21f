package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the libbox core: the outbounds of one group. */
public final class OutboundGroupItemIterator {
    private final Iterator<OutboundGroupItem> items;

    OutboundGroupItemIterator(List<OutboundGroupItem> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public OutboundGroupItem next() {
        return items.next();
    }
}
