/*
 * Groups the calls that need API 26. These are the low-importance notification channel, a
 * notification builder bound to the same channel id, and the timed wait on a child process and its
 * forced kill. init does nothing.
 */
package support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.TimeUnit;

/** API 26 calls: the VPN notification channel and its builder, and process termination. */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "peltezo_vpn";
    public static final String CHANNEL_NAME = "PELTEZO VPN";

    public static void init() {
    }

    public static NotificationChannel channel() {
        // IMPORTANCE_LOW shows the notification without making a sound.
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    /** Gives a destroyed process up to 1 s to exit; true once it has gone. */
    public static boolean isTerminated(Process process) throws InterruptedException {
        // Returns false if the process is still running after 1 s, leaving it to the caller to
        // decide whether to call forceKill.
        return process.waitFor(1000L, TimeUnit.MILLISECONDS);
    }

    public static void forceKill(Process process) {
        process.destroyForcibly();
    }
}
