/*
 * Provides three actions for the payment screen, chosen by kind. Kind 0 sets RESULT_OK and
 * finishes the activity, kind 1 reloads the web view, and any other kind opens the current page in
 * another app. Both web view actions throw an uninitialized-property error while the activity's
 * webView is still null.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.peltezo.android.PaymentActivity;
import com.peltezo.android.R;
import lang.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PaymentActions implements Function0 {
    public final int kind;
    public final PaymentActivity activity;

    public PaymentActions(PaymentActivity paymentActivity, int i) {
        this.kind = i;
        this.activity = paymentActivity;
    }

    @Override
    public final Object invoke() {
        Object result;
        switch (this.kind) {
            case 0:
                PaymentActivity paymentActivity = this.activity;
                // The result is set before finish, so whoever started the activity receives
                // RESULT_OK.
                paymentActivity.setResult(PaymentActivity.RESULT_OK);
                paymentActivity.finish();
                return Unit.INSTANCE;
            case 1:
                WebView webView = this.activity.webView;
                if (webView != null) {
                    webView.reload();
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                // throwUninitializedPropertyAccessException always throws, so this throw is never
                // reached.
                throw null;
            default:
                WebView webView2 = this.activity.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                String url = webView2.getUrl();
                // A page that has no URL yet is treated as the empty string, which then goes
                // through the paymentUrl fallback below.
                if (url == null) {
                    url = "";
                }
                if (text.StringUtils.isBlank(url)) {
                    // The activity's paymentUrl is used when the page URL fails the StringUtils.isBlank check.
                    url = this.activity.paymentUrl;
                }
                // Only URLs accepted by IoUtils.isValidUrl are handed to another app. Any other URL only
                // shows the blocked-navigation message.
                if (util.IoUtils.isValidUrl(url)) {
                    PaymentActivity paymentActivity2 = this.activity;
                    try {
                        // An ACTION_VIEW intent lets the system pick a handler; if no app can take
                        // it, startActivity throws ActivityNotFoundException, which is caught
                        // here.
                        paymentActivity2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        result = Unit.INSTANCE;
                    } catch (Throwable th) {
                        result = new Result.Failure(th);
                    }
                    // Any failure to launch shows the browser-failed message; a successful launch
                    // shows nothing.
                    if (Result.exceptionOrNull(result) != null) {
                        this.activity.showStatus(R.string.payment_browser_failed);
                    }
                } else {
                    this.activity.showStatus(R.string.payment_blocked_navigation);
                }
                return Unit.INSTANCE;
        }
    }
}
