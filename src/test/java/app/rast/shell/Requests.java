/*
 * Builds a minimal request object and passes it straight to the shouldInterceptRequest hook of the
 * client installed on the activity's WebView, then drains the returned response stream into a
 * UTF-8 string. get always marks the request as main frame, while request lets callers choose.
 * body needs a response that carries a data stream.
 */
package app.rast.shell;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

// Sends a GET through the activity's own WebView client, as WebView would, and reads the answer.
final class Requests {
    static WebResourceResponse get(MainActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request(url, true));
    }

    /**
     * Every request reports GET, no headers, no redirect and no gesture, so the client under test
     * sees only two varying inputs: the URL and the main-frame flag.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        return out.toString("UTF-8");
    }
}
