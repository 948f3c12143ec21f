/*
 * Builds a probe object for the activity on each invoke. Kind 0 yields a DnsLatencyProbe, and
 * every other kind value yields a DirectProbe, both given the same activity.
 */
package app.bridge;

import com.peltezo.android.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityFactory implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public ActivityFactory(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new DnsLatencyProbe(this.activity);
            default:
                return new DirectProbe(this.activity);
        }
    }
}
