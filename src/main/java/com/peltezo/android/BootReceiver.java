package com.peltezo.android;

import vpn.status.VpnStatusHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.UserManager;
import android.util.Log;

import text.StringUtils;

import lang.Result;

import app.bridge.RuntimeSelection;

public final class BootReceiver extends BroadcastReceiver {
    @Override public final void onReceive(final Context context, final Intent intent) {
        if (intent == null) return;
        final String action;
        // LOCKED_BOOT_COMPLETED can arrive before the user unlocks, so all three boot actions pass
        // here and the unlock state is checked next.
        if (!((action = intent.getAction()) != null
            && (action.equals("android.intent.action.BOOT_COMPLETED")
                || action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")
                || action.equals("android.intent.action.QUICKBOOT_POWERON"))))
            return;
        // Starts only when the user is unlocked, "auto_start" is set (default false) and VPN
        // consent already exists; a non-null prepare() means consent needs UI, which a receiver
        // cannot show.
        if (!context.getSystemService(UserManager.class).isUserUnlocked() || !VpnStatusHelper.getPreferences(context).getBoolean("auto_start", false)
            || VpnService.prepare(context) != null)
            return;
        var selection = VpnStatusHelper.loadLastConfig(context);
        final RuntimeSelection selected = selection;
        if (StringUtils.isBlank(selection.config) || StringUtils.isBlank(selected.mode) || StringUtils.isBlank(selected.scene)
            || !VpnStatusHelper.canAutoStart(context, selected))
            return;
        Object result;
        try {
            result = VpnStatusHelper.startVpnService(
                context,
                selected.config,
                selected.language,
                selected.mode,
                selected.scene,
                selected.authorizationExpiresAt,
                null
            );
        } catch (Throwable failure) {
            // Any failure is kept as a result and logged, so a start error does not crash the boot
            // broadcast.
            result = new Result.Failure(failure);
        }
        final Throwable error = Result.exceptionOrNull(result);
        if (error != null) Log.w("SampleAppBootReceiver", "Unable to start VPN after boot", error);
    }
}
