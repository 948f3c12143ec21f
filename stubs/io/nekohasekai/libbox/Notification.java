package io.nekohasekai.libbox;

/** Stand-in for the libbox core: a notification the core asks the platform to show. */
public final class Notification {
}
