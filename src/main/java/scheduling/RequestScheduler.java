/*
 * Wraps a no-argument action in a Runnable and hands it to the shared scheduled executor with a
 * millisecond delay. The resulting future is returned inside a ScheduledTask, so the caller keeps
 * a handle to the pending run. kind is stored but never read.
 */
package scheduling;

import app.bridge.DirectProbe;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.TimeUnit;

import vpn.status.ScheduledTask;

/** Schedules an action on DirectProbe.EXECUTOR after a delay and returns its handle. */
public class RequestScheduler {
    public final int kind;

    public RequestScheduler(int kind) {
        this.kind = kind;
    }

    public Object schedule(int delayMs, final Function0 action) {
        return new ScheduledTask(DirectProbe.EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                action.invoke();
            }
        }, delayMs, TimeUnit.MILLISECONDS));
    }
}
