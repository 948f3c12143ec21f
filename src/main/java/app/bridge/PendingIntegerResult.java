/*
 * Holds a one-shot Integer result for a reporter. The first deliver call removes this object from
 * the activity's pendingCallbacks and posts a kind 6 ProcessTask with the value to the UI thread.
 */
package app.bridge;

import com.peltezo.android.MainActivity;

import app.net.ProcessTask;
import vpn.status.ErrorReporter;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PendingIntegerResult {
    public final MainActivity activity;
    public final ErrorReporter callback;
    public final AtomicBoolean done;

    public PendingIntegerResult(MainActivity mainActivity, ErrorReporter errorReporter) {
        this.activity = mainActivity;
        this.callback = errorReporter;
        this.done = new AtomicBoolean(false);
    }

    public final void deliver(Integer num) {
        // compareAndSet lets only the first caller through, so later or concurrent deliveries are
        // ignored.
        if (this.done.compareAndSet(false, true)) {
            MainActivity mainActivity = this.activity;
            mainActivity.pendingCallbacks.remove(this);
            mainActivity.runOnUiThread(new ProcessTask(6, this, num));
        }
    }
}
