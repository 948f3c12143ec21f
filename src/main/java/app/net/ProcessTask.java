/*
 * Runs one of seven actions, chosen by the kind fixed at construction, on the two objects it
 * holds: applying a typeface, passing a value to a result callback, logging a process's output and
 * stopping a session on matching lines, requesting a service stop for a still-current handler,
 * reporting an outbound switch outcome, or waiting for a process to exit. The caller must pair
 * each kind with objects of the matching types, since run casts them without checks and a mismatch
 * throws ClassCastException there.
 */
package app.net;

import android.graphics.Typeface;
import android.util.Log;

import lines.LineIterable;
import lines.LineSource;

import app.bridge.ExitCodeHandler;
import app.bridge.MitmDetectionState;
import app.bridge.PendingIntegerResult;
import app.bridge.PendingMapResult;

import text.StringUtils;

import com.peltezo.android.PELTEZOVpnService;

import app.bridge.CoreServerHandler;

import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import vpn.status.ErrorReporter;
import vpn.status.FontCallback;
import vpn.status.MainThreadResult;
import vpn.status.VpnStatusHelper;

/**
 * Runnable that performs one of several small tasks, selected by kind,
 * on the two objects it was given.
 */
public final class ProcessTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ProcessTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        // Kinds 0 to 6 have their own branches; any other value, including a negative one, falls
        // to the default branch and is treated as a process wait.
        switch (this.kind) {
            case 0:
                ((FontCallback) this.first).setTypeface((Typeface) this.second);
                break;
            case 1:
                ((MainThreadResult) this.first).delegate.success(this.second);
                break;
            case 2:
                Process process = (Process) this.first;
                MitmDetectionState session = (MitmDetectionState) this.second;
                // Logs each line of Xray output and reports lines that mention errors.
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    LineSource lineSource = new LineSource(1, reader);
                    for (Iterator iterator = new LineIterable(lineSource).iterator(); iterator.hasNext();) {
                        String line = (String) iterator.next();
                        // The pattern-stripped payload, not the raw line, is both logged and
                        // checked for the three words.
                        String payload = VpnStatusHelper.stripPattern(line);
                        Log.i("PELTEZOVpnService", "xray: " + payload);
                        if (StringUtils.containsText(payload, "error", true) || StringUtils.containsText(payload, "failed", true) || StringUtils.containsText(payload, "reality", true)) {
                            // Every matching line makes this call for the same session, so several
                            // matching lines in one run lead to several calls.
                            VpnStatusHelper.stopSessionIfCurrent(session, payload);
                        }
                    }
                } catch (Throwable throwable) {
                    // Failures while reading the output are ignored.
                }
                break;
            case 3:
                PELTEZOVpnService owner = (PELTEZOVpnService) this.first;
                CoreServerHandler handler = (CoreServerHandler) this.second;
                // All three checks must pass, so a handler whose token or session is no longer
                // current, or a service not in the "running" state, leads to no stop request.
                if (owner.startGate.isCurrent(handler.token)
                        && PELTEZOVpnService.sessions.isCurrent((MitmDetectionState) handler.session)
                        && PELTEZOVpnService.serviceState.currentState().equals("running")) {
                    PELTEZOVpnService.requestStop(owner, false, handler.token, 2);
                }
                break;
            case 4:
                Throwable error = (Throwable) this.first;
                ErrorReporter channel = (ErrorReporter) this.second;
                if (error == null) {
                    channel.success(Boolean.TRUE);
                } else {
                    String reason = error.getMessage();
                    // Throwable.toString is never null, so the error channel always receives a
                    // reason string.
                    if (reason == null) reason = error.toString();
                    channel.error("OUTBOUND_SWITCH_FAILED", reason, null);
                }
                break;
            case 5:
                PendingMapResult mapResult = (PendingMapResult) this.first;
                Map resultMap = (Map) this.second;
                mapResult.callback.success(resultMap);
                break;
            case 6:
                PendingIntegerResult integerResult = (PendingIntegerResult) this.first;
                Integer resultCode = (Integer) this.second;
                integerResult.callback.success(resultCode);
                break;
            default:
                // Waits for the process to exit and reports its exit code.
                Process awaitedProcess = (Process) this.first;
                ExitCodeHandler completion = (ExitCodeHandler) this.second;
                int code;
                try {
                    code = awaitedProcess.waitFor();
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored and the method returns before the completion
                    // handler is called, so an interrupted wait reports no exit code.
                    Thread.currentThread().interrupt();
                    return;
                }
                completion.invoke(code);
                break;
        }
    }
}
