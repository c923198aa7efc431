/*
 * Handles a popup WebView opened for a new-window request. It never lets the popup load anything:
 * the first URL the popup tries to open goes to ShellChromeClient.handleNavigation, along with the
 * shared NavigationState, the activity and the DispatchRunnable. Both callbacks use the same
 * NavigationState, so whichever fires first decides the route and the later call returns early.
 */
package app.ota;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.rast.shell.MainActivity;

public final class ShellWebViewClient extends WebViewClient {
    /**
     * Holds the isUserGesture flag of the window request; when true, every URL from this popup is
     * passed on as user-initiated.
     */
    public final boolean userGesture;
    public final NavigationState navState;
    public final MainActivity activity;
    public final DispatchRunnable cleanup;

    public ShellWebViewClient(boolean userGesture, NavigationState navigationState, MainActivity mainActivity, DispatchRunnable cleanup) {
        this.userGesture = userGesture;
        this.navState = navigationState;
        this.activity = mainActivity;
        this.cleanup = cleanup;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        ActionBase.checkParameterNotNull(webView, "tempView");
        // The popup never loads pages itself; its first URL is handed to the activity.
        webView.stopLoading();
        // Blank starts and about:blank return before handleNavigation, so the popup's initial
        // empty page does not use up the one-shot NavigationState.
        if (url == null || StringUtils.isBlank(url) || url.equals("about:blank")) {
            return;
        }
        ShellChromeClient.handleNavigation(this.navState, this.activity, this.cleanup, Uri.parse(url), this.userGesture);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        ActionBase.checkParameterNotNull(webView, "tempView");
        ActionBase.checkParameterNotNull(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        // The flag given to UrlPolicy.classify is true if the window was opened by a gesture or if
        // this request carries one; for example, userGesture false with no gesture passes false.
        boolean gesture = this.userGesture || webResourceRequest.hasGesture();
        ShellChromeClient.handleNavigation(this.navState, this.activity, this.cleanup, url, gesture);
        // Always returning true cancels the load in the popup, so routing happens only through
        // handleNavigation.
        return true;
    }
}
