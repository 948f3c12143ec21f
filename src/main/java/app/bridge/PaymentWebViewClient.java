/*
 * Controls the payment page shown by PaymentActivity. Navigation goes through one URL check, and a
 * URL that util.IoUtils.isValidUrl refuses is blocked with the payment_blocked_navigation message.
 * A main-frame network failure, a main-frame HTTP status of 400 or above, or any SSL error shows
 * payment_load_failed, and the status text is hidden again when a page starts. After each page
 * finishes, a script is injected that hides scrollbars.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltezo.android.PaymentActivity;
import com.peltezo.android.R;

import kotlin.jvm.internal.Intrinsics;

public final class PaymentWebViewClient extends WebViewClient {
    public final PaymentActivity activity;

    public PaymentWebViewClient(PaymentActivity paymentActivity) {
        this.activity = paymentActivity;
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String url) {
        if (webView != null) {
            // The script adds two scrollbar-hiding CSS rules, preferring a constructed stylesheet
            // appended to adoptedStyleSheets and falling back to a style element. A flag on each
            // document makes a repeated run on the same document return early. It also installs
            // into iframes present now and into those that load later. A frame whose
            // contentDocument is null, such as a cross-origin one, stops at the first check, and
            // any script error is swallowed.
            webView.evaluateJavascript("(() => {\n    const rules = [\n        '* { scrollbar-width: none !important; }',\n        '*::-webkit-scrollbar { display: none !important; width: 0 !important; height: 0 !important; }'\n    ];\n    function install(doc) {\n        try {\n            if (!doc || doc.__peltezoScrollIndicatorsHidden) return;\n            let installed = false;\n            if ('adoptedStyleSheets' in doc) {\n                try {\n                    const sheet = new doc.defaultView.CSSStyleSheet();\n                    rules.forEach(rule => sheet.insertRule(rule, sheet.cssRules.length));\n                    doc.adoptedStyleSheets = [...doc.adoptedStyleSheets, sheet];\n                    installed = true;\n                } catch (_) {}\n            }\n            if (!installed) {\n                const style = doc.createElement('style');\n                (doc.head || doc.documentElement).appendChild(style);\n                if (!style.sheet) return;\n                rules.forEach(rule => style.sheet.insertRule(rule, style.sheet.cssRules.length));\n            }\n            doc.__peltezoScrollIndicatorsHidden = true;\n            doc.addEventListener('load', event => {\n                if (event.target.tagName === 'IFRAME') install(event.target.contentDocument);\n            }, true);\n            doc.querySelectorAll('iframe').forEach(frame => install(frame.contentDocument));\n        } catch (_) {}\n    }\n    install(document);\n})();", null);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // statusText is a late-initialized property of the activity, so a page starting before it
        // is set throws UninitializedPropertyAccessException.
        View statusText = this.activity.statusText;
        if (statusText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusText");
            throw null;
        }
        statusText.setVisibility(View.GONE);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        webView.getClass();
        webResourceRequest.getClass();
        webResourceError.getClass();
        // Failures of subresources such as images or scripts are ignored, and only a failure of
        // the page itself shows the message.
        if (webResourceRequest.isForMainFrame()) {
            this.activity.showStatus(R.string.payment_load_failed);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        webView.getClass();
        webResourceRequest.getClass();
        webResourceResponse.getClass();
        // For example, a 404 on the main document shows the message, a 404 on an image does not,
        // and a 304 on the main document does not.
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 400) {
            this.activity.showStatus(R.string.payment_load_failed);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        sslErrorHandler.getClass();
        // Cancelling stops the load for every SSL error, whichever frame it came from, so the page
        // is never shown over a failed certificate check.
        sslErrorHandler.cancel();
        this.activity.showStatus(R.string.payment_load_failed);
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        webView.getClass();
        webResourceRequest.getClass();
        String uri = webResourceRequest.getUrl().toString();
        uri.getClass();
        // Returning true cancels the load in the WebView, so the XOR inverts the check: an allowed
        // URL yields false and loads normally, while a refused one yields true and is blocked.
        return true ^ shouldOverrideUrlLoading$isAllowedPaymentUrl(uri);
    }

    // Reports blocked navigation when the URL is not allowed
    private boolean shouldOverrideUrlLoading$isAllowedPaymentUrl(String url) {
        // A URL is allowed exactly when IoUtils.isValidUrl accepts it. The message is shown once per refused
        // navigation.
        if (!util.IoUtils.isValidUrl(url)) {
            this.activity.showStatus(R.string.payment_blocked_navigation);
            return false;
        }
        return true;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.getClass();
        url.getClass();
        // The older String overload applies the same check, so both WebView entry points block the
        // same URLs and show the same message.
        return true ^ shouldOverrideUrlLoading$isAllowedPaymentUrl(url);
    }
}
