/*
 * Copies WebView loading progress to the payment activity's progress bar: each callback sets the
 * bar's value and shows or hides the bar. While progressBar is still null, the callback throws the
 * uninitialized-property error for progress instead of updating anything.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.peltezo.android.PaymentActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressChromeClient extends WebChromeClient {
    public final PaymentActivity activity;

    public ProgressChromeClient(PaymentActivity paymentActivity) {
        this.activity = paymentActivity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int i) {
        PaymentActivity paymentActivity = this.activity;
        ProgressBar progressBar = paymentActivity.progressBar;
        // Visibility defaults to GONE, and only the below-100 branch changes it; for example,
        // progress 45 shows the bar.
        int visibility = View.GONE;
        if (progressBar != null) {
            // WebView reports progress on a 0 to 100 scale, which is passed to the bar unchanged.
            progressBar.setProgress(i);
            ProgressBar progressBar2 = paymentActivity.progressBar;
            if (progressBar2 != null) {
                // The bar is VISIBLE while progress is below 100 and GONE once the page
                // reaches 100.
                if (i < 100) {
                    visibility = View.VISIBLE;
                }
                progressBar2.setVisibility(visibility);
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("progress");
        throw null;
    }
}
