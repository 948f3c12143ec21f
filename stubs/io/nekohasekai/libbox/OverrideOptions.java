package io.nekohasekai.libbox;

/** Stand-in for the libbox core: overrides for a service start (the app sets none). */
public final class OverrideOptions {
}
