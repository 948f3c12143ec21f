/*
 * Wraps a ScheduledFuture in a final field, so callers can later cancel or query that scheduled
 * action.
 */
package vpn.status;

import java.util.concurrent.ScheduledFuture;

/** Handle of a scheduled action; cancel it through future. */
public class ScheduledTask {
    public final ScheduledFuture future;

    public ScheduledTask(ScheduledFuture future) {
        this.future = future;
    }
}
