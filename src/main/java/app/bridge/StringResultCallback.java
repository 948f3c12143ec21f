package app.bridge;

import com.peltezo.android.PELTEZOVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StringResultCallback implements Function1 {
    public final PELTEZOVpnService service;
    public final long requestId;
    public final String key;

    public StringResultCallback(PELTEZOVpnService pelteZoVpnService, long j, String str) {
        this.service = pelteZoVpnService;
        this.requestId = j;
        this.key = str;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        // A null value fails here with a NullPointerException, before anything is stored.
        str.getClass();
        // ensureNotCancelled runs for this request before the value is written under the key,
        // both under the start gate's lock, so a stop or a newer start cannot slip in between.
        synchronized (this.service.startGate) {
            this.service.ensureNotCancelled(this.requestId);
            PELTEZOVpnService.proxySettings.putValue(this.key, str);
        }
        return Unit.INSTANCE;
    }
}
