package io.nekohasekai.libbox;

/** Stand-in for the libbox core: a DNS transport the platform may offer (the app offers none). */
public interface LocalDNSTransport {
}
