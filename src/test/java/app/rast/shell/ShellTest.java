package app.rast.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ota.DispatchRunnable;
import app.ota.ErrorKind;
import app.ota.NavigationState;
import app.ota.ShellChromeClient;

// Jobs behind the tamper check, through the activity's own public methods and its WebView client.
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mountHardenedWebView();
    }

    private WebResourceResponse get(String url) {
        return Requests.get(activity, url);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return Requests.body(response);
    }

    @Test
    public void servesBundledSite() throws Exception {
        WebResourceResponse index = get("https://appassets.androidplatform.net/");
        assertEquals("text/html", index.getMimeType());
        assertTrue(body(index).contains("<h1>Rast</h1>"));
        // A route without an extension falls back to the entry page.
        WebResourceResponse route = get("https://appassets.androidplatform.net/settings/profile");
        assertEquals("text/html", route.getMimeType());
        WebResourceResponse missing = get("https://appassets.androidplatform.net/app.js");
        assertEquals(404, missing.getStatusCode());
        assertEquals("{\"e\":\"not_found\"}", body(missing));
    }

    @Test
    public void refusesTraversal() {
        assertEquals(403, get("https://appassets.androidplatform.net/a/%2E%2E/b").getStatusCode());
        assertEquals(403, get("https://appassets.androidplatform.net/a%5Cb").getStatusCode());
        assertEquals(403, get("https://appassets.androidplatform.net/a%00b").getStatusCode());
    }

    @Test
    public void bridgeReportsVersions() throws Exception {
        JSONObject boot = new JSONObject(body(get("https://appassets.androidplatform.net/__rast_boot.json")));
        assertEquals(10311, boot.getInt("webVersionCode"));
        JSONObject status = new JSONObject(body(get("https://appassets.androidplatform.net/__rast_native/update-status")));
        assertEquals(10311, status.getInt("webVersionCode"));
    }

    @Test
    public void routesMainFrameNavigations() {
        assertFalse(activity.handleMainFrameNavigation("https://appassets.androidplatform.net/x",
                Uri.parse("https://appassets.androidplatform.net/x"), true));
        assertTrue(activity.handleMainFrameNavigation("https://appassets.androidplatform.net:8443/x",
                Uri.parse("https://appassets.androidplatform.net:8443/x"), true));
        assertEquals("https://appassets.androidplatform.net:8443/x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.handleMainFrameNavigation("javascript:alert(1)", Uri.parse("javascript:alert(1)"), true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.handleMainFrameNavigation("http://example.test/", Uri.parse("http://example.test/"), true);
        assertEquals("http://example.test/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.toast_download_handoff), ShadowToast.getTextOfLatestToast());
        activity.handleMainFrameNavigation("https://example.test/", Uri.parse("https://example.test/"), true);
        assertEquals("https://example.test/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.handleMainFrameNavigation("upi://pay?pa=x", Uri.parse("upi://pay?pa=x"), true);
        assertEquals("upi://pay?pa=x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isStrictInAppUrl("https://appassets.androidplatform.net/a"));
        assertFalse(activity.isStrictInAppUrl("https://user@appassets.androidplatform.net/a"));
        assertFalse(activity.isStrictInAppUrl("http://appassets.androidplatform.net/a"));
    }

    @Test
    public void showsErrorScreens() {
        activity.showNativeError(ErrorKind.NETWORK, "https://appassets.androidplatform.net/a");
        assertEquals(activity.getString(R.string.error_title_network),
                ((TextView) activity.findViewById(R.id.errorTitle)).getText().toString());
        activity.showNativeError(ErrorKind.TLS, null);
        assertEquals(activity.getString(R.string.error_body_tls),
                ((TextView) activity.findViewById(R.id.errorBody)).getText().toString());
    }

    @Test
    public void retryReloadsFailedThenProxyScreen() {
        activity.showNativeError(ErrorKind.NETWORK, "https://appassets.androidplatform.net/failed");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("https://appassets.androidplatform.net/failed", shadowOf(activity.webView).getLastLoadedUrl());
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
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserDeliversResultOnce() {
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
        assertTrue(chrome.onShowFileChooser(activity.webView, delivered::add, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of("image/png", "application/pdf"), List.of(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, delivered.size());
        assertEquals(picked, delivered.get(0)[0]);
    }

    @Test
    public void popupRoutesItsFirstUrlOnce() {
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
        chrome.onShowCustomView(new android.view.View(activity), () -> { });
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(activity.customView);
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
