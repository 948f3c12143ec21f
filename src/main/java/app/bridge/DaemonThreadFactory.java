/*
 * Creates daemon threads that all share one fixed name.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    public final String name;

    public DaemonThreadFactory(String n) {
        this.name = n;
    }

    @Override  // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.name);
        // Daemon threads do not keep the JVM alive after the other threads finish.
        thread.setDaemon(true);
        return thread;
    }
}
