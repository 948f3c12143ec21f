package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the libbox core: the outbound groups of one report. */
public final class OutboundGroupIterator {
    private final Iterator<OutboundGroup> groups;

    OutboundGroupIterator(List<OutboundGroup> groups) {
        this.groups = groups.iterator();
    }

    public boolean hasNext() {
        return groups.hasNext();
    }

    public OutboundGroup next() {
        return groups.next();
    }
}
