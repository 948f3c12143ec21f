/*
 * resolve turns an asynchronous DNS lookup into a blocking call. A latch and an atomic slot
 * receive the first answer from either the platform resolver or a fallback thread. The caller
 * waits up to the timeout, then unwraps the boxed Result into addresses or a thrown exception. The
 * session-holder role is separate and only compares identities against the stored state.
 */
package app.bridge;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import lang.Result;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * As the session holder (int constructor) it keeps the current session state in current and tells whether a session is still the current one; as a resolver
 * (named by its log tag) it resolves a host on one network within a time limit.
 */
public final class SessionResolver {
    /** The current session state (a MitmDetectionState); each start and stop replaces it. */
    public final AtomicReference current;
    /** The resolver's name, also the name of its lookup thread. */
    public final String name;

    public SessionResolver(int kind) {
        // Starting with a fresh state means current is never null here, so isCurrent(null) is
        // false from the outset.
        this.current = new AtomicReference(new MitmDetectionState());
        this.name = null;
    }

    public SessionResolver(String name) {
        // Left empty for a resolver; resolve keeps its answer in a local slot and never touches
        // current.
        this.current = new AtomicReference();
        this.name = name;
    }

    /** Whether the session is the current one (identity). */
    public final boolean isCurrent(Object session) {
        return current.get() == session;
    }

    /**
     * Resolves the host on the network: Android's DnsResolver from API 29, a lookup thread before.
     * The first answer counts; none within timeoutMs gives UnknownHostException, a failed lookup its
     * UnknownHostException or an ExecutionException with the cause.
     */
    public final InetAddress[] resolve(final Network network, final String host, int timeoutMs) throws InterruptedException, UnknownHostException, ExecutionException {
        AtomicReference answer = new AtomicReference();
        CountDownLatch answered = new CountDownLatch(1);
        // publish gets both the answer slot and the latch, and the value read back from answer
        // after the wait arrives through it.
        final CallbackTask publish = new CallbackTask(0, answer, answered);
        CancellationSignal cancel = new CancellationSignal();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runnable::run delivers the callback on the resolver's own thread, and the
            // CancellationSignal lets a timeout stop the query.
            DnsResolver.getInstance().query(network, host, DnsResolver.FLAG_EMPTY, Runnable::run, cancel, new DnsAnswerDelegate(publish));
        } else {
            // Before API 29 the lookup blocks, so it runs on its own thread. Any throwable is
            // boxed as a Failure, so publish gets a Result on both the success and the failure
            // paths.
            Thread lookup = new Thread(new Runnable() {
                @Override
                public void run() {
                    Object result;
                    try {
                        result = new LookupOrDisconnectTask(0, network, host).invoke();
                    } catch (Throwable failure) {
                        result = new Result.Failure(failure);
                    }
                    publish.invoke(new Result(result));
                }
            }, name);
            // A daemon thread, so a lookup that never answers does not keep the process alive
            // after the caller gives up.
            lookup.setDaemon(true);
            lookup.start();
        }
        // Example: with timeoutMs 2000 and no answer after 2 s, the platform query is cancelled
        // and UnknownHostException names the host. The fallback thread is not stopped and may
        // still publish later.
        if (!answered.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            cancel.cancel();
            throw new UnknownHostException(host + ": no DNS answer within " + timeoutMs + " ms");
        }
        Object value = ((ObjectHolder) answer.get()).value;
        // exceptionOrNull is null on success, so value is then the address array. An
        // UnknownHostException is rethrown as it is, so callers see it like a plain lookup miss;
        // any other failure is wrapped.
        Throwable failure = Result.exceptionOrNull(value);
        if (failure instanceof UnknownHostException) throw (UnknownHostException) failure;
        if (failure != null) throw new ExecutionException(failure);
        return (InetAddress[]) value;
    }
}
