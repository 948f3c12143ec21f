/*
 * Provides the helpers the other test classes use to call the engine as the Dart side does, and
 * checks that the handler channels answer. Answer records a single reply, whatever its kind. send
 * delivers a call and runs the main looper once. call adds await, for handlers that reply later
 * from a worker thread. await keeps running the main looper in a loop, so replies those threads
 * post back to it get delivered.
 */
package com.peltezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import message.MethodCall;
import messenger.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import vpn.status.ErrorReporter;

/** MainActivity started as Android does; the Dart side calls each handler channel through the engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    /** The Dart side's view of one answer. */
    public static final class Answer implements ErrorReporter {
        /**
         * The success result; it stays null for an error and for notImplemented.
         */
        public Object value;
        public String error;
        /**
         * Set by each of the three replies, so a success whose result is null still counts as
         * answered.
         */
        public boolean answered;

        @Override public void success(Object result) { value = result; answered = true; }
        @Override public void error(String code, String message, Object details) { error = code; answered = true; }
        @Override public void notImplemented() { error = "notImplemented"; answered = true; }
    }

    /** Calls as the Dart side does and lets the main looper run; the answer may be still to come. */
    public static Answer send(Engine engine, String channel, String method, Object arguments) {
        Answer answer = new Answer();
        engine.callFromDart(channel, new MethodCall(method, arguments), answer);
        // Handlers that reply on the main thread have answered by the time this returns; work on
        // worker threads may not have.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Calls as the Dart side does and waits for the answer, which may come from a worker thread. */
    static Answer call(Engine engine, String channel, String method, Object arguments) {
        Answer answer = send(engine, channel, method, arguments);
        await(method + " answered", () -> answer.answered);
        return answer;
    }

    /** Lets the main looper (its clock standing) and the other threads run until done, within 20 s. */
    static void await(String what, BooleanSupplier done) {
        // Checks every 10 ms and fails the test after 20 s; each pass runs only tasks already due
        // on the main looper, since idle does not move its clock forward.
        for (long deadline = System.currentTimeMillis() + 20000; !done.getAsBoolean(); LockSupport.parkNanos(10000000L)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The arguments map of a call: keys and values in turn. */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys sit at even indexes, each followed by its value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return arguments;
    }

    @Test
    public void eachHandlerChannelAnswersTheDartSide() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Engine engine = activity.getFlutterEngine();

        Answer dir = call(engine, "peltezo/update", "getUpdateCacheDirectory", null);
        // The directory is compared by canonical path, so a symlinked cache directory still
        // matches.
        File expected = new File(activity.getCacheDir(), "verified-updates").getCanonicalFile();
        assertEquals(expected.getPath(), dir.value);
        // The handler creates the directory as well as naming it.
        assertTrue(expected.isDirectory());

        // An unknown method on a handled channel answers notImplemented rather than staying
        // unanswered.
        assertEquals("notImplemented", call(engine, "peltezo/vpn", "noSuchMethod", null).error);
    }
}
