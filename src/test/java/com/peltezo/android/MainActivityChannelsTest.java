package com.peltezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.Map;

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
        public Object value;
        public String error;
        public boolean answered;

        @Override public void success(Object result) { value = result; answered = true; }
        @Override public void error(String code, String message, Object details) { error = code; answered = true; }
        @Override public void notImplemented() { error = "notImplemented"; answered = true; }
    }

    static Answer call(Engine engine, String channel, String method, Object arguments) {
        Answer answer = new Answer();
        engine.callFromDart(channel, new MethodCall(method, arguments), answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method + " answered", answer.answered);
        return answer;
    }

    @Test
    public void eachHandlerChannelAnswersTheDartSide() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Engine engine = activity.getFlutterEngine();

        Answer dir = call(engine, "peltezo/update", "getUpdateCacheDirectory", null);
        File expected = new File(activity.getCacheDir(), "verified-updates").getCanonicalFile();
        assertEquals(expected.getPath(), dir.value);
        assertTrue(expected.isDirectory());

        Answer apps = call(engine, "peltezo/applications", "listApplications", null);
        assertTrue(apps.value instanceof List);

        Answer status = call(engine, "peltezo/vpn", "status", null);
        assertEquals("stopped", ((Map) status.value).get("state"));

        assertEquals("notImplemented", call(engine, "peltezo/vpn", "noSuchMethod", null).error);
    }
}
