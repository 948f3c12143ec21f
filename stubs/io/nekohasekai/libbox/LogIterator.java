package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the libbox core: the log lines of one report. */
public final class LogIterator {
    private final Iterator<LogEntry> entries;

    LogIterator(List<LogEntry> entries) {
        this.entries = entries.iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public LogEntry next() {
        return entries.next();
    }
}
