package io.nekohasekai.libbox;

/** Stand-in for the libbox core: the Wi-Fi network the platform is on (Libbox.newWIFIState). */
public final class WIFIState {
    final String ssid;
    final String bssid;

    WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
