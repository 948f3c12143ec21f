package io.nekohasekai.libbox;

/** Stand-in for the libbox core: one connection event (type 0 opened, 1 closed). */
public final class ConnectionEvent {
    private final long type;
    private final String id;
    private final Connection connection;

    public ConnectionEvent(long type, String id, Connection connection) {
        this.type = type;
        this.id = id;
        this.connection = connection;
    }

    public long getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public Connection getConnection() {
        return connection;
    }
}
