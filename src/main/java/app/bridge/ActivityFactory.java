package app.bridge;

import com.peltezo.android.MainActivity;

/**
 * Returns a new probe bound to the activity on every call: kind 0 gives a DnsLatencyProbe and any
 * other kind gives a DirectProbe.
 */
public final class ActivityFactory implements u2.a_2 {
    public final int kind;
    public final MainActivity activity;

    public ActivityFactory(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object d() {
        switch (this.kind) {
            case 0:
                b3.f_2 companion = MainActivity.SESSION_ID_PATTERN;
                return new DnsLatencyProbe(this.activity);
            default:
                b3.f_2 companion2 = MainActivity.SESSION_ID_PATTERN;
                return new DirectProbe(this.activity);
        }
    }
}
