package androidx.lifecycle;

import com.peltezo.android.PELTEZOVpnService;

/** Runnable merged under this name. Kind 4 (the only one used): the destroyed service's final core teardown. */
public final class k_2 implements Runnable {
    public final int kind;
    public final Object argument;

    public k_2(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // As a user stop, so a failed start's "error" state and message stay for the Dart side.
        ((PELTEZOVpnService) argument).stopCore(true, false);
    }
}
