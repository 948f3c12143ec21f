package io.nekohasekai.libbox;

/** Stand-in for the libbox core: the platform's network interfaces. */
public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
