package start;

import android.app.Application;

/**
 * The device the start runs on, set up as a device would have it before the app starts: what the
 * jobs need of the host (installed apps, networks, the app's native libraries).
 */
final class Host {
    private Host() {
    }

    static void setUp(Application app) {
    }
}
