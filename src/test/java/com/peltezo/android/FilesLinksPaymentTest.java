/*
 * Exercises MainActivity's subscription file picker, its link opening and the PaymentActivity
 * screen through the engine's "peltezo/vpn" channel, under Robolectric. Each test sends a call as
 * the Dart side would. It then plays Android's part by hand: it builds the started screen from the
 * recorded intent and calls onActivityResult with the request code the activity used, 7003 for the
 * picker and 7002 for payment. The payment tests must call openPaymentScreen first, since it
 * stores the pending answer in payment; finish later delivers the screen's result code, and that
 * is what answers it.
 */
package com.peltezo.android;

import static com.peltezo.android.MainActivityChannelsTest.await;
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
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.peltezo.android.MainActivityChannelsTest.Answer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import message.MethodCall;
import messenger.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import vpn.status.ErrorReporter;

/** The subscription file picker, links and the payment screen, as the Dart side and Android drive them. */
@RunWith(RobolectricTestRunner.class)
public class FilesLinksPaymentTest {
    /**
     * An https URL whose host the payment screen lets navigation stay on; the tests show other
     * pages on this host allowed and http or host-less URLs blocked.
     */
    static final String PAY = "https://pay.example.com/checkout?order=42";
    /**
     * JUnit makes a new instance for every test method, so each test gets its own created, started
     * and resumed activity and engine, with no picker or payment call pending.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Engine engine = activity.getFlutterEngine();
    /**
     * Null until openPaymentScreen sends openPaymentUrl; it is answered only after finish hands
     * the screen's result back.
     */
    Answer payment;

    /** Picks: starts the picker, hands its result back, and waits for the one answer. */
    Answer pick(int resultCode, String uri, byte[] content) throws Exception {
        // send returns at once, so the answer is still pending while the picker is open.
        Answer answer = send(engine, "peltezo/vpn", "chooseSubscriptionFile", null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(7003, picker.requestCode);
        // Content is registered only when given, so a null content leaves the URI with no stream
        // to read.
        if (content != null) shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(content));
        // A null URI gives a null Intent, the same as Android delivers when the user backs out of
        // the picker.
        activity.onActivityResult(7003, resultCode, uri == null ? null : new Intent().setData(Uri.parse(uri)));
        // Reading the file may finish on another thread, so this waits rather than checking
        // straight away.
        await("the picked file's answer", () -> answer.answered);
        // The pending callback must be cleared once answered; the busy check in the next test
        // shows that a callback still set makes a new pick fail instead of starting.
        assertNull(activity.importFileCallback);
        return answer;
    }

    @Test
    public void chooseSubscriptionFileAnswersThePickedTextOnceOnTheMainThread() throws Exception {
        // Every answer is recorded; a success delivered off the main thread is recorded as a
        // marker string, so the final equality check fails in that case.
        ArrayList<Object> answers = new ArrayList<>();
        engine.callFromDart("peltezo/vpn", new MethodCall("chooseSubscriptionFile", null), new ErrorReporter() {
            @Override public void success(Object result) { answers.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? result : "off the main thread"); }
            @Override public void error(String code, String message, Object details) { answers.add(code); }
            @Override public void notImplemented() { answers.add("notImplemented"); }
        });
        // While the first pick is pending, a second call answers FILE_IMPORT_BUSY at once instead
        // of opening another picker.
        assertEquals("FILE_IMPORT_BUSY", call(engine, "peltezo/vpn", "chooseSubscriptionFile", null).error);
        assertEquals(7003, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A non-ASCII letter and a trailing newline check that the bytes are decoded as UTF-8 and
        // passed back unchanged, with no trimming.
        String text = "vless://id@server.example:443#Europe \u00fc\n";
        Uri picked = Uri.parse("content://files/sub.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // -1 is Activity.RESULT_OK.
        activity.onActivityResult(7003, -1, new Intent().setData(picked));
        await("the picked text", () -> !answers.isEmpty());
        // A late second result (0 is RESULT_CANCELED) after the answer was given must not answer
        // again.
        activity.onActivityResult(7003, 0, null);
        // Runs anything still posted to the main looper, so a second answer would show up before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(text), answers);
    }

    @Test
    public void chooseSubscriptionFileCancelledNonContentOrUnreadable() throws Exception {
        // A cancelled pick answers success with null, not an error, so the Dart side can tell
        // cancel from failure.
        Answer cancelled = pick(0, null, null);
        assertNull(cancelled.value);
        assertNull(cancelled.error);
        // RESULT_OK with no URI at all is a failure.
        assertEquals("FILE_IMPORT_FAILED", pick(-1, null, null).error);
        // A file whose content cannot be read as text also answers FILE_IMPORT_FAILED instead of
        // returning partly decoded text.
        assertEquals("FILE_IMPORT_FAILED", pick(-1, "content://files/bad.txt", new byte[]{(byte) 0xc3, 0x28}).error);
    }

    @Test
    public void openUrlOpensHttpLinksOnly() {
        // Spaces around the URL are trimmed before it is parsed, as the next check of the intent's
        // data shows.
        assertEquals(true, call(engine, "peltezo/vpn", "openUrl", Collections.singletonMap("url", " https://example.com/help ")).value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());
        // The scheme check ignores case, so HTTP is accepted like http.
        assertEquals(true, call(engine, "peltezo/vpn", "openUrl", Collections.singletonMap("url", "HTTP://example.com")).value);
        // Drains this intent, so the final check sees only intents started by refused URLs.
        shadowOf(activity).getNextStartedActivity();
        // A non-http scheme, a URL without a host and an empty string are each refused with false.
        for (String refused : new String[]{"ftp://example.com/a", "https://", ""}) {
            assertEquals(refused, false, call(engine, "peltezo/vpn", "openUrl", Collections.singletonMap("url", refused)).value);
        }
        // None of the refused URLs started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the payment screen for PAY as the Dart side asks; its answer is to come in payment. */
    ActivityController<PaymentActivity> openPaymentScreen() {
        payment = send(engine, "peltezo/vpn", "openPaymentUrl", Collections.singletonMap("url", PAY));
        // MainActivity starts the screen for a result with request code 7002; the test then builds
        // that screen from the exact intent, as Android would.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7002, started.requestCode);
        return Robolectric.buildActivity(PaymentActivity.class, started.intent).setup();
    }

    /** As Android does when the screen finishes: its result goes to the activity that started it. */
    void finish(PaymentActivity screen) {
        // Only a screen that called finish has a result to deliver.
        assertTrue(screen.isFinishing());
        // Passes the screen's result code with no data; MainActivity turns it into the pending
        // payment answer.
        activity.onActivityResult(7002, shadowOf(screen).getResultCode(), null);
    }

    static Button button(PaymentActivity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible label text; exactly one match is required, so a renamed or
        // duplicated label fails here.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return (Button) found.get(0);
    }

    @Test
    public void openPaymentUrlAnswersThePaymentScreensResult() {
        PaymentActivity screen = openPaymentScreen().get();
        // A second openPaymentUrl while one is pending answers false.
        assertEquals(false, call(engine, "peltezo/vpn", "openPaymentUrl", Collections.singletonMap("url", PAY)).value);
        button(screen, R.string.payment_close).performClick();
        finish(screen);
        // Closing with the button counts as a result of true.
        assertEquals(true, payment.value);

        // Plain http is refused before any screen is started.
        assertEquals(false, call(engine, "peltezo/vpn", "openPaymentUrl", Collections.singletonMap("url", "http://pay.example.com/")).value);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The screen checks the URL itself too: given http directly, it creates no WebView and
        // finishes with result 0, RESULT_CANCELED.
        Intent refused = new Intent(activity, PaymentActivity.class).putExtra("payment_url", "http://pay.example.com/");
        PaymentActivity refusing = Robolectric.buildActivity(PaymentActivity.class, refused).setup().get();
        assertNull(refusing.webView);
        assertTrue(refusing.isFinishing());
        assertEquals(0, shadowOf(refusing).getResultCode());
    }

    @Test
    public void paymentScreenShowsItsViewsAndBlocksOtherUrls() {
        PaymentActivity screen = openPaymentScreen().get();
        // The WebView loads the given URL unchanged.
        assertEquals(PAY, shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals(View.GONE, screen.statusText.getVisibility());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // false lets the WebView follow another page on the same https host, and no status is
        // shown.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, "https://pay.example.com/step2"));
        assertEquals(View.GONE, screen.statusText.getVisibility());
        for (String other : new String[]{"http://pay.example.com/", "https:///nohost"}) {
            // true stops the navigation; the request overload with a main-frame request is used,
            // and the blocked-navigation message is shown.
            assertTrue(other, client.shouldOverrideUrlLoading(screen.webView, request(other, true)));
            assertStatus(screen, R.string.payment_blocked_navigation);
            // Hides the status again so the next URL must show it afresh.
            screen.statusText.setVisibility(View.GONE);
        }
    }

    @Test
    public void paymentScreenReportsMainFrameLoadErrors() {
        PaymentActivity screen = openPaymentScreen().get();
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed sub-resource such as an image does not count as a page failure.
        client.onReceivedError(screen.webView, request(PAY + "/logo.png", false), error);
        // A main-frame 204 response is not treated as an error.
        client.onReceivedHttpError(screen.webView, request(PAY, true), new WebResourceResponse("text/html", "utf-8", 204, "No Content", null, null));
        assertEquals(View.GONE, screen.statusText.getVisibility());
        // A network error on the main frame shows the load-failed message.
        client.onReceivedError(screen.webView, request(PAY, true), error);
        assertStatus(screen, R.string.payment_load_failed);
        // A new page start hides any earlier failure message.
        client.onPageStarted(screen.webView, PAY, null);
        assertEquals(View.GONE, screen.statusText.getVisibility());
        // A main-frame 404 shows the load-failed message.
        client.onReceivedHttpError(screen.webView, request(PAY, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertStatus(screen, R.string.payment_load_failed);
        client.onPageStarted(screen.webView, PAY, null);
        boolean[] cancelled = {false};
        // On an SSL error the screen cancels the handler, so the page never proceeds, and shows
        // the failure message.
        client.onReceivedSslError(screen.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertStatus(screen, R.string.payment_load_failed);
    }

    @Test
    public void paymentScreenButtonsAndBackWalkingHistory() {
        ActivityController<PaymentActivity> controller = openPaymentScreen();
        PaymentActivity screen = controller.get();
        ShadowWebView web = shadowOf(screen.webView);
        // Retry reloads the WebView once.
        button(screen, R.string.payment_retry).performClick();
        assertEquals(1, web.getReloadInvocations());
        web.pushEntryToHistory(PAY);
        web.pushEntryToHistory("https://pay.example.com/step2");
        // Open-in-browser uses the WebView's current URL, the last entry pushed, not the URL the
        // screen was opened with.
        button(screen, R.string.payment_open_browser).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://pay.example.com/step2"), browser.getData());

        // Back with history goes back one page and keeps the screen open.
        screen.onBackPressed();
        assertEquals(PAY, screen.webView.getUrl());
        assertFalse(screen.isFinishing());
        // Back on the first page finishes the screen with RESULT_OK (-1), which answers payment
        // with true.
        screen.onBackPressed();
        finish(screen);
        assertEquals(-1, shadowOf(screen).getResultCode());
        assertEquals(true, payment.value);
    }

    static void assertStatus(PaymentActivity screen, int message) {
        assertEquals(View.VISIBLE, screen.statusText.getVisibility());
        assertEquals(screen.getString(message), screen.statusText.getText().toString());
    }

    /**
     * A minimal request whose URL and main-frame flag are set by the test; it is never a redirect,
     * always has a gesture and is a GET with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
