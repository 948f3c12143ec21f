package io.nekohasekai.libbox;

/** Stand-in for the libbox core: told of default interface changes by the platform. */
public interface InterfaceUpdateListener {
}
