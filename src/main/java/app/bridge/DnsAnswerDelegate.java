package app.bridge;

import android.net.DnsResolver;

import lang.Result;

import kotlin.jvm.functions.Function1;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

/**
 * Passes DNS results to one delegate, and both outcomes are wrapped in a Result.
 */
public final class DnsAnswerDelegate implements DnsResolver.Callback {
    public final Function1 delegate;

    public DnsAnswerDelegate(Function1 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onAnswer(Object obj, int rcode) {
        Collection collection = (List) obj;
        collection.getClass();

        // The rcode is ignored. An empty answer list gives an empty array.
        Object[] array = collection.toArray(new InetAddress[0]);
        Object result = new Result(array);
        delegate.invoke(result);
    }

    @Override
    public final void onError(DnsResolver.DnsException dnsException) {
        dnsException.getClass();

        // The error is wrapped in a Result.Failure inside the Result, so the delegate can tell it apart from answers.
        Object failure = new Result.Failure(dnsException);
        Object result = new Result(failure);
        delegate.invoke(result);
    }
}
