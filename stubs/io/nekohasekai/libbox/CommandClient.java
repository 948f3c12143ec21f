package io.nekohasekai.libbox;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the libbox core's command client. Connected to the started command server, it
 * hands its handler what the core reports: the outbound groups on connect and after each change
 * (selectOutbound, urlTest). The push methods let a driver or test hand it the rest of the core's
 * output: log lines, traffic counters, connection events.
 */
public final class CommandClient {
    /** Connect timeout of one URL test. */
    static final int URL_TEST_TIMEOUT_MS = 5000;

    private final CommandClientHandler handler;
    final CommandClientOptions options;
    private volatile CommandServer server;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /**
     * Joins the started server in the same process instead of dialing the server's socket as
     * libbox does, and throws IllegalStateException when no server was started.
     */
    public void connect() {
        CommandServer started = CommandServer.running;
        if (started == null) throw new IllegalStateException("command server is not running");
        server = started;
        handler.connected();
        pushGroups();
    }

    public void disconnect() {
        server = null;
    }

    public void selectOutbound(String group, String outbound) {
        connectedServer().select(group, outbound);
        pushGroups();
    }

    /**
     * Tests each outbound of the group in the background with a TCP connect to its server and
     * server_port (delay 0 when that fails), then reports the groups again.
     */
    public void urlTest(String group) {
        final CommandServer target = connectedServer();
        final List<String> members = target.members(group);
        Thread test = new Thread(new Runnable() {
            @Override
            public void run() {
                for (String member : members) {
                    target.recordTest(member, System.currentTimeMillis(), measure(target.outbound(member)));
                }
                // A client that disconnected in the meantime gets no report.
                if (server == target) handler.writeGroups(new OutboundGroupIterator(target.groups()));
            }
        }, "libbox-urltest");
        test.setDaemon(true);
        test.start();
    }

    /**
     * Times a plain TCP connect to the outbound's server, whereas sing-box's URL test times an
     * HTTP request to a test URL made through the outbound.
     */
    static int measure(JSONObject outbound) {
        String host = outbound == null ? "" : outbound.optString("server");
        int port = outbound == null ? 0 : outbound.optInt("server_port");
        if (host.isEmpty() || port <= 0 || port > 65535) return 0;
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), URL_TEST_TIMEOUT_MS);
            return (int) Math.max(1L, (System.nanoTime() - start) / 1000000L);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * The body is empty here, whereas libbox's client sends a close-connections command to the
     * server.
     */
    public void closeConnections() {
    }

    public void clearLogs() {
    }

    /** Hook for a driver or test: the core's log line (level 0 panic .. 6 trace, lower is more severe). */
    public void pushLog(int level, String message) {
        connectedServer();
        handler.writeLogs(new LogIterator(Collections.singletonList(new LogEntry(level, message))));
    }

    /** Hook for a driver or test: the core's traffic counters. */
    public void pushStatus(StatusMessage status) {
        connectedServer();
        handler.writeStatus(status);
    }

    /** Hook for a driver or test, and the client's own report: the outbound groups as they stand. */
    public void pushGroups() {
        handler.writeGroups(new OutboundGroupIterator(connectedServer().groups()));
    }

    /** Hook for a driver or test: the core's connection events. */
    public void pushConnectionEvents(ConnectionEvents events) {
        connectedServer();
        handler.writeConnectionEvents(events);
    }

    private CommandServer connectedServer() {
        CommandServer connected = server;
        if (connected == null) throw new IllegalStateException("command client is not connected");
        return connected;
    }
}
