package io.nekohasekai.libbox;

/** Stand-in for the libbox core: receives what the core reports to a connected command client. */
public interface CommandClientHandler {
    void connected();

    void disconnected(String reason);

    void clearLogs();

    void writeLogs(LogIterator logs);

    void setDefaultLogLevel(int level);

    void writeStatus(StatusMessage status);

    void writeServiceStatus(ServiceStatusMessage status);

    void writeGroups(OutboundGroupIterator groups);

    void initializeClashMode(StringIterator modes, String currentMode);

    void updateClashMode(String mode);

    void writeConnectionEvents(ConnectionEvents events);
}
