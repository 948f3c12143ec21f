package app.bridge;

import android.net.DnsResolver;

import i2.c_2;
import i2.d_2;
import u2.l_2;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

/**
 * Passes DNS results to one delegate, and both outcomes are wrapped in d_2.
 */
public final class DnsAnswerDelegate implements DnsResolver.Callback {
    public final l_2 delegate;

    public DnsAnswerDelegate(l_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onAnswer(Object obj, int rcode) {
        Collection collection = (List) obj;
        collection.getClass();

        // The rcode is ignored. An empty answer list gives an empty array.
        Object[] array = collection.toArray(new InetAddress[0]);
        Object result = new d_2(array);
        delegate.f(result);
    }

    @Override
    public final void onError(DnsResolver.DnsException dnsException) {
        dnsException.getClass();

        // The error is wrapped in c_2 before d_2, so the delegate can tell it apart from answers.
        Object failure = new c_2(dnsException);
        Object result = new d_2(failure);
        delegate.f(result);
    }
}
