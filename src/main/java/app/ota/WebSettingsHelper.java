/*
 * Turns on the WebView's Safe Browsing checks for the given settings.
 */
package app.ota;

import android.webkit.WebSettings;

public final class WebSettingsHelper {
    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
