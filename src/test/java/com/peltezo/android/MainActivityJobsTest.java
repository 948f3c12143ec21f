/*
 * Checks the work MainActivity does itself: VPN consent through request code 7001, reading
 * attribution links from the launching or a later intent, and what happens to pending calls when
 * the activity is destroyed. Each test builds a fresh activity with launch. Consent and link
 * results are delivered on the main thread, so several checks need no waiting. The destroy test
 * fills the worker pools with blocked tasks first, so the jobs it sends stay queued and can only
 * be answered by the destroy path.
 */
package com.peltezo.android;

import static com.peltezo.android.MainActivityChannelsTest.args;
import static com.peltezo.android.MainActivityChannelsTest.call;
import static com.peltezo.android.MainActivityChannelsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.peltezo.android.MainActivityChannelsTest.Answer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import message.MethodCall;
import messenger.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import vpn.status.ErrorReporter;

/** MainActivity's own jobs: VPN consent, the attribution links, and answers on destroy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * A session id in UUID form; the same id with a 5 starting its third group is refused in the
     * broken list.
     */
    static final String SESSION = "3f2b8c1e-1a2b-4c3d-8e9f-0123456789ab";
    /**
     * A channel id that is accepted; the same id written with 012 in place of 12 is refused.
     */
    static final String CHANNEL = "dpc1_12_android_0123456789abcdef0123456789abcdef";

    static ActivityController<MainActivity> launch(String link) {
        // With no link the activity starts as from the launcher; otherwise as a VIEW intent
        // carrying the link.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void prepareAnswersWithConsentOrThroughTheConsentScreen() {
        // A null prepare result means consent is already granted, so prepare answers true without
        // a screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launch(null).get();
        Engine engine = activity.getFlutterEngine();
        assertEquals(Boolean.TRUE, call(engine, "peltezo/vpn", "prepare", null).value);

        // A non-null prepare intent makes the activity start the consent screen and hold the
        // answer until its result comes back.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        for (int resultCode : new int[] {-1, 0}) {
            Answer answer = send(engine, "peltezo/vpn", "prepare", null);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(7001, started.requestCode);
            assertFalse(answer.answered);
            // -1 (RESULT_OK) answers true and 0 (RESULT_CANCELED) answers false; the answer is
            // given during this call, with no waiting.
            activity.onActivityResult(7001, resultCode, null);
            assertEquals(resultCode == -1, answer.value);
        }
    }

    @Test
    public void launchLinksGiveTheAttributionOnlyWhenEveryRuleHolds() {
        // The upper-case id is accepted and answered in lower case.
        Engine engine = launch("peltezo://download-attribution?session_id=" + SESSION.toUpperCase()).get().getFlutterEngine();
        assertEquals(SESSION, call(engine, "peltezo/vpn", "getDownloadAttributionSessionID", null).value);
        // A download link does not set the channel identifier.
        assertNull(call(engine, "peltezo/vpn", "getChannelAttributionIdentifier", null).value);

        engine = launch("peltezo://channel-attribution?channel_id=" + CHANNEL).get().getFlutterEngine();
        assertEquals(CHANNEL, call(engine, "peltezo/vpn", "getChannelAttributionIdentifier", null).value);

        // In turn: the wrong host, an extra path segment, the parameter given twice, the wrong
        // digit in the third group, and the wrong scheme; each leaves the session id null.
        String[] broken = {
            "peltezo://download-attributions?session_id=" + SESSION,
            "peltezo://download-attribution/extra?session_id=" + SESSION,
            "peltezo://download-attribution?session_id=" + SESSION + "&session_id=" + SESSION,
            "peltezo://download-attribution?session_id=3f2b8c1e-1a2b-5c3d-8e9f-0123456789ab",
            "https://download-attribution?session_id=" + SESSION,
        };
        for (String link : broken) {
            engine = launch(link).get().getFlutterEngine();
            assertNull(link, call(engine, "peltezo/vpn", "getDownloadAttributionSessionID", null).value);
        }
        engine = launch("peltezo://channel-attribution?channel_id=dpc1_012_android_0123456789abcdef0123456789abcdef").get().getFlutterEngine();
        assertNull(call(engine, "peltezo/vpn", "getChannelAttributionIdentifier", null).value);
    }

    @Test
    public void linkArrivingWhileRunningReachesTheDartSide() {
        ActivityController<MainActivity> controller = launch(null);
        final List<String> seen = new ArrayList<>();
        // Replaces the Dart side with a recorder, so the calls the activity sends are seen
        // directly.
        controller.get().getFlutterEngine().setDartHandler(new Engine.DartHandler() {
            @Override
            public void onMethodCall(String channel, MethodCall call, ErrorReporter reply) {
                seen.add(channel + " " + call.method + " " + call.arguments);
            }
        });
        // A link arriving while the activity runs is forwarded on peltezo/download_attribution
        // right away, in arrival order.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("peltezo://download-attribution?session_id=" + SESSION)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("peltezo://channel-attribution?channel_id=" + CHANNEL)));
        assertEquals(List.of(
            "peltezo/download_attribution rememberDownloadSession " + SESSION,
            "peltezo/download_attribution rememberChannelIdentifier " + CHANNEL), seen);
        // The forwarded channel id is also kept by the activity, so the getter answers it
        // afterwards.
        assertEquals(CHANNEL, call(controller.get().getFlutterEngine(), "peltezo/vpn", "getChannelAttributionIdentifier", null).value);
    }

    @Test
    public void destroyAnswersEveryPendingCallAndStopsTheExecutors() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        Engine engine = activity.getFlutterEngine();
        // Keeps every worker blocked until the end of the test.
        CountDownLatch hold = new CountDownLatch(1);
        occupy(activity.taskExecutor, hold);
        occupy(activity.probeExecutor, hold);

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Answer consent = send(engine, "peltezo/vpn", "prepare", null);
        Answer file = send(engine, "peltezo/vpn", "chooseSubscriptionFile", null);
        Answer latency = send(engine, "peltezo/vpn", "measureNodeLatency", args("host", "localhost", "port", 1));
        Answer probe = send(engine, "peltezo/vpn", "directDnsLookup", Collections.singletonMap("host", "localhost"));
        // Consent waits on its screen, the file on the picker, and latency and probe sit in the
        // full pools' queues.
        assertFalse(consent.answered || file.answered || latency.answered || probe.answered);

        // Destroy answers each pending call with its own empty result: false for consent, null for
        // the file and latency, and an error map for the probe.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, consent.value);
        assertTrue(file.answered);
        assertNull(file.value);
        assertTrue(latency.answered);
        assertNull(latency.value);
        assertEquals(Collections.singletonMap("error", "direct network probe cancelled"), probe.value);
        // The I/O executor is shut down as well, though this test never occupied it.
        assertTrue(activity.taskExecutor.isShutdown() && activity.probeExecutor.isShutdown() && activity.ioExecutor.isShutdown());
        // Lets any held task that is still waiting end.
        hold.countDown();
    }

    /** Fills every thread of the pool, so later work waits in its queue. */
    static void occupy(ThreadPoolExecutor executor, CountDownLatch hold) {
        // One blocking task per core thread; work sent afterwards waits in the queue, as long as
        // the pool keeps to its core size.
        for (int i = 0; i < executor.getCorePoolSize(); i++) {
            executor.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                    // shutdownNow interrupts the held threads
                }
            });
        }
    }
}
