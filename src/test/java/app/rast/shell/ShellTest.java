/*
 * Drives MainActivity under Robolectric, mounting the WebView by hand after setup because the
 * start check leaves it unmounted. It then checks asset serving, navigation routing, error
 * screens, back handling, file picking, popups, renderer recovery, deep links, downloads, insets
 * and long press. Most checks reach the shell through Robolectric shadows, which return the
 * installed WebView and chrome clients, record started activities, toasts and loaded URLs, and let
 * activity results be fed back in. Requests supplies the fake GET requests and reads the response
 * bodies.
 */
package app.rast.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.ota.DispatchRunnable;
import app.ota.ErrorKind;
import app.ota.NavigationState;
import app.ota.ShellChromeClient;

// Jobs behind the tamper check, through the activity's own public methods and its WebView client.
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Rebuilt by start before every test, so screens shown and activities started in one test do
     * not carry into the next.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup runs create, start and resume; with no trusted signing digest the start check
        // fails and webView stays null (see StartTest), which is why the next line mounts it
        // directly.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mountHardenedWebView();
    }

    /**
     * Thin forwarders to Requests; every request sent this way is a main-frame GET.
     */
    private WebResourceResponse get(String url) {
        return Requests.get(activity, url);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return Requests.body(response);
    }

    @Test
    public void servesBundledSite() throws Exception {
        // The root path must resolve to the bundled entry page, served with an HTML mime type.
        WebResourceResponse index = get("https://appassets.androidplatform.net/");
        assertEquals("text/html", index.getMimeType());
        assertTrue(body(index).contains("<h1>Rast</h1>"));
        // A route without an extension falls back to the entry page.
        WebResourceResponse route = get("https://appassets.androidplatform.net/settings/profile");
        assertEquals("text/html", route.getMimeType());
        // A path with an extension gets no entry-page fallback: app.js is not found, so the answer
        // is a 404 with a small JSON error body instead of HTML.
        WebResourceResponse missing = get("https://appassets.androidplatform.net/app.js");
        assertEquals(404, missing.getStatusCode());
        assertEquals("{\"e\":\"not_found\"}", body(missing));
    }

    @Test
    public void refusesTraversal() {
        // Each URL hides a forbidden character behind percent-encoding: %2E%2E decodes to a
        // dot-dot segment, %5C to a backslash and %00 to a NUL byte. All three must be refused
        // with 403 rather than treated as a missing file with 404.
        assertEquals(403, get("https://appassets.androidplatform.net/a/%2E%2E/b").getStatusCode());
        assertEquals(403, get("https://appassets.androidplatform.net/a%5Cb").getStatusCode());
        assertEquals(403, get("https://appassets.androidplatform.net/a%00b").getStatusCode());
    }

    @Test
    public void bridgeReportsVersions() throws Exception {
        // Two separate endpoints, the boot JSON and the native update-status route, must report
        // the same web version code.
        JSONObject boot = new JSONObject(body(get("https://appassets.androidplatform.net/__rast_boot.json")));
        assertEquals(10311, boot.getInt("webVersionCode"));
        JSONObject status = new JSONObject(body(get("https://appassets.androidplatform.net/__rast_native/update-status")));
        assertEquals(10311, status.getInt("webVersionCode"));
    }

    @Test
    public void routesMainFrameNavigations() {
        // A false return lets the WebView load the URL itself: the asset host on the default HTTPS
        // port stays in the app, while the same host on port 8443 counts as foreign and goes to an
        // external activity with its URL intact.
        assertFalse(activity.handleMainFrameNavigation("https://appassets.androidplatform.net/x",
                Uri.parse("https://appassets.androidplatform.net/x"), true));
        assertTrue(activity.handleMainFrameNavigation("https://appassets.androidplatform.net:8443/x",
                Uri.parse("https://appassets.androidplatform.net:8443/x"), true));
        assertEquals("https://appassets.androidplatform.net:8443/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // javascript: URLs are consumed but start nothing, which is why the following check finds
        // no started activity.
        assertTrue(activity.handleMainFrameNavigation("javascript:alert(1)", Uri.parse("javascript:alert(1)"), true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plain http, https and custom schemes such as upi all leave the app through an intent
        // carrying the exact URL; the null toast check shows that the http hand-off shows no
        // toast.
        activity.handleMainFrameNavigation("http://example.test/", Uri.parse("http://example.test/"), true);
        assertEquals("http://example.test/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.handleMainFrameNavigation("https://example.test/", Uri.parse("https://example.test/"), true);
        assertEquals("https://example.test/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.handleMainFrameNavigation("upi://pay?pa=x", Uri.parse("upi://pay?pa=x"), true);
        assertEquals("upi://pay?pa=x", shadowOf(activity).getNextStartedActivity().getDataString());
        // The strict check needs https, the asset host and no user info: adding a user@ prefix or
        // dropping to http fails it.
        assertTrue(activity.isStrictInAppUrl("https://appassets.androidplatform.net/a"));
        assertFalse(activity.isStrictInAppUrl("https://user@appassets.androidplatform.net/a"));
        assertFalse(activity.isStrictInAppUrl("http://appassets.androidplatform.net/a"));
    }

    @Test
    public void showsErrorScreens() {
        // Each ErrorKind picks its own title and body strings, and a null failed URL is accepted.
        activity.showNativeError(ErrorKind.NETWORK, "https://appassets.androidplatform.net/a");
        assertEquals(activity.getString(R.string.error_title_network),
                ((TextView) activity.findViewById(R.id.errorTitle)).getText().toString());
        activity.showNativeError(ErrorKind.TLS, null);
        assertEquals(activity.getString(R.string.error_body_tls),
                ((TextView) activity.findViewById(R.id.errorBody)).getText().toString());
    }

    @Test
    public void retryReloadsFailedThenProxyScreen() {
        // With no proxy set, retry reloads exactly the URL that failed.
        activity.showNativeError(ErrorKind.NETWORK, "https://appassets.androidplatform.net/failed");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("https://appassets.androidplatform.net/failed", shadowOf(activity.webView).getLastLoadedUrl());
        // A set http.proxyHost system property makes retry switch to the proxy screen instead of
        // reloading; the finally block clears it because system properties outlive this test and
        // would change later retries.
        System.setProperty("http.proxyHost", "localhost");
        try {
            activity.showNativeError(ErrorKind.NETWORK, "https://appassets.androidplatform.net/failed");
            activity.findViewById(R.id.retryButton).performClick();
            assertEquals(activity.getString(R.string.error_title_proxy),
                    ((TextView) activity.findViewById(R.id.errorTitle)).getText().toString());
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void backFinishesOnSecondPress() {
        // With no history to go back to, the first back press leaves the activity open and only
        // the second finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserDeliversResultOnce() {
        // The accept types arrive as one comma-joined string mixing a mime type and an extension;
        // the assertion on EXTRA_MIME_TYPES below shows the shell splits it, trims the space and
        // maps .pdf to application/pdf.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/png, .pdf"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        List<Uri[]> delivered = new ArrayList<>();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Returning true tells the WebView that the shell has taken the callback; the started
        // chooser wraps the actual pick intent in EXTRA_INTENT.
        assertTrue(chrome.onShowFileChooser(activity.webView, delivered::add, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of("image/png", "application/pdf"), List.of(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri picked = Uri.parse("content://files/1");
        // The same result is delivered twice, and the callback must fire only once, so the second
        // delivery has to be ignored.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, delivered.size());
        assertEquals(picked, delivered.get(0)[0]);
    }

    @Test
    public void popupRoutesItsFirstUrlOnce() {
        // A popup's NavigationState lets only its first URL through: the second handleNavigation
        // call starts nothing, so exactly one external activity is queued.
        NavigationState state = new NavigationState();
        DispatchRunnable teardown = new DispatchRunnable(state, 4, activity.webView);
        ShellChromeClient.handleNavigation(state, activity, teardown, Uri.parse("https://example.test/one"), true);
        ShellChromeClient.handleNavigation(state, activity, teardown, Uri.parse("https://example.test/two"), true);
        assertEquals("https://example.test/one", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backLeavesFullscreenThenGoesBackInHistory() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // A custom view stands in for fullscreen content; the first back press must leave
        // fullscreen and clear customView instead of going back or finishing.
        chrome.onShowCustomView(new android.view.View(activity), () -> { });
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(activity.customView);
        // Once history exists, back calls goBack once instead of finishing.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    // The error screen's title while the overlay shows, else null.
    private String screen() {
        return activity.findViewById(R.id.errorOverlay).getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.errorTitle)).getText().toString() : null;
    }

    /**
     * Minimal WebResourceError carrying only a code and a description.
     */
    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void pageFailuresShowTheirScreens() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String page = "https://appassets.androidplatform.net/page";
        // Reveals the WebView first, so every later screen() result comes from the failures
        // reported below.
        activity.revealWebView();
        // None of the first three failures may show a screen: an aborted main-frame load, a lookup
        // error in a subframe, and an HTTP 500 on the main frame.
        client.onReceivedError(activity.webView, Requests.request(page, true), error(-6, "net::ERR_ABORTED"));
        client.onReceivedError(activity.webView, Requests.request(page, false), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        client.onReceivedHttpError(activity.webView, Requests.request(page, true),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertNull(screen());
        // A host lookup failure on the main frame shows the network screen, and a certificate date
        // error then replaces it with the TLS screen.
        client.onReceivedError(activity.webView, Requests.request(page, true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(activity.getString(R.string.error_title_network), screen());
        client.onReceivedError(activity.webView, Requests.request(page, true), error(-11, "net::ERR_CERT_DATE_INVALID"));
        assertEquals(activity.getString(R.string.error_title_tls), screen());
        // An HTTP 503 on the main frame, unlike the 500 above, does show a screen: the network
        // one.
        client.onReceivedHttpError(activity.webView, Requests.request(page, true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(activity.getString(R.string.error_title_network), screen());
        boolean[] cancelled = new boolean[1];
        // The SSL error must be cancelled, which the handler records, and must bring up the TLS
        // screen.
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), page));
        assertTrue(cancelled[0]);
        assertEquals(activity.getString(R.string.error_title_tls), screen());
    }

    @Test
    public void rendererGoneRemountsAndReloadsLastValidUrl() {
        // Kept so the test can prove that a new view replaces the crashed one.
        WebView crashed = activity.webView;
        activity.lastValidInAppUrl = "https://appassets.androidplatform.net/last";
        // Returning true tells the WebView that the app handled the renderer's loss; the shell
        // must mount a new WebView, load lastValidInAppUrl into it and show the recovery toast.
        assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(activity.webView != crashed);
        assertEquals("https://appassets.androidplatform.net/last", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.toast_renderer_recovered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinksLoadInAppOnlyOnceMounted() {
        // A retry mounts the WebView, as after an error at start.
        activity.showNativeError(ErrorKind.NETWORK, null);
        activity.findViewById(R.id.retryButton).performClick();
        // Once mounted, an in-app deep link loads with its query kept; a foreign URL sent the same
        // way is not loaded, so the last loaded URL stays the deep link.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appassets.androidplatform.net/deep?x=1")));
        assertEquals("https://appassets.androidplatform.net/deep?x=1", shadowOf(activity.webView).getLastLoadedUrl());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/deep")));
        assertEquals("https://appassets.androidplatform.net/deep?x=1", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void downloadsHandedOffOnlyOverHttps() {
        // An http download starts nothing; only the https one is handed to an external activity,
        // with a toast saying so.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://example.test/f.zip", "", "", "application/zip", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.test/f.zip", "", "", "application/zip", 1);
        assertEquals("https://example.test/f.zip", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.toast_download_handoff), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void insetsPadContentAndLongPressIsConsumedOutsideEditFields() {
        // The four sides get distinct values, 1, 2, 3 and 4, so any mix-up of sides shows up as
        // wrong padding on contentContainer.
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.contentContainer, bars);
        View content = activity.contentContainer;
        assertEquals(List.of(1, 2, 3, 4), List.of(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));
        // With no hit test result set, a long press is consumed (true), which keeps the default
        // long-press handling from running; over an editable field it returns false and the
        // WebView handles the press.
        View.OnLongClickListener longPress = shadowOf(activity.webView).getOnLongClickListener();
        assertTrue(longPress.onLongClick(activity.webView));
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        assertFalse(longPress.onLongClick(activity.webView));
    }
}
