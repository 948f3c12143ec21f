package io.nekohasekai.libbox;

/** Stand-in for the libbox core: one log line with its level (lower is more severe). */
public final class LogEntry {
    private final int level;
    private final String message;

    LogEntry(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
