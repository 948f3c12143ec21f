package io.nekohasekai.libbox;

/**
 * Stand-in for the libbox core: what the core asks of the platform (the VPN service). Of these
 * the stand-in core calls openTun, when the config has a tun inbound.
 */
public interface PlatformInterface {
    int openTun(TunOptions options);

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    NetworkInterfaceIterator getInterfaces();

    boolean useProcFS();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void sendNotification(Notification notification);

    void writeDebugMessage(String message);
}
