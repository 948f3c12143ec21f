/*
 * A one-line static wrapper that starts a service as a foreground service. The platform call
 * exists only from API 26, so callers must check the level first.
 */
package service;

import android.content.Context;
import android.content.Intent;

/** API 26 call, kept apart from callers that also run below API 26. */
public final class ServiceLauncher {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
