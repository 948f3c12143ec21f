package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the libbox core: the events of one connection report. */
public final class ConnectionEventIterator {
    private final Iterator<ConnectionEvent> events;

    ConnectionEventIterator(List<ConnectionEvent> events) {
        this.events = events.iterator();
    }

    public boolean hasNext() {
        return events.hasNext();
    }

    public ConnectionEvent next() {
        return events.next();
    }
}
