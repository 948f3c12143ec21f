package io.nekohasekai.libbox;

/** Stand-in for the libbox core: the service status report (the app reads nothing from it). */
public final class ServiceStatusMessage {
}
