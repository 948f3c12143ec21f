package io.nekohasekai.libbox;

/** Stand-in for the libbox core: one network interface as the platform reports it. */
public final class NetworkInterface {
}
