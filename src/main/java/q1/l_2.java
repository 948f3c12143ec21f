package q1;

import android.webkit.WebSettings;

/**
 * API 26 call kept apart so it only runs where the caller checked SDK_INT >= 26.
 */
public final class l_2 {
    private l_2() {
    }

    /** Turns on Safe Browsing for the WebView. */
    public static void f(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
