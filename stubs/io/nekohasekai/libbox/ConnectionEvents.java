package io.nekohasekai.libbox;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the libbox core: one report of connection events. */
public final class ConnectionEvents {
    private final List<ConnectionEvent> events;

    public ConnectionEvents(ConnectionEvent... events) {
        this.events = Arrays.asList(events);
    }

    public ConnectionEventIterator iterator() {
        return new ConnectionEventIterator(events);
    }
}
