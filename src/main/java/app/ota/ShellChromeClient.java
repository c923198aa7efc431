/*
 * Chrome client for the main WebView. It denies geolocation and permission requests, drives the
 * top progress bar, shows fullscreen custom views and launches the file chooser. New-window
 * requests become locked-down popup WebViews whose ShellWebViewClient hands the first URL to
 * handleNavigation. handleNavigation classifies that URL with UrlPolicy, then loads it in the app,
 * opens it externally, opens a payment app or drops it. Each popup also gets a DispatchRunnable
 * that is posted on mainHandler after a 5 second timeout or right after routing, whichever comes
 * first.
 */
package app.ota;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.rast.shell.MainActivity;
import app.rast.shell.R;

public final class ShellChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ShellChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // Routes the first URL seen by a popup window once, then schedules the popup's cleanup.
    public static final void handleNavigation(NavigationState navigationState, MainActivity mainActivity, DispatchRunnable dispatchRunnable, Uri uri, boolean z) {
        // One-shot guard, because both onPageStarted and shouldOverrideUrlLoading can report the
        // same popup. handled is set before the null check, so a null URL also uses up the slot
        // but still reposts the runnable.
        if (navigationState.handled) {
            return;
        }
        navigationState.handled = true;
        if (uri != null) {
            String string = uri.toString();
            String effectiveAllowedHost = mainActivity.effectiveAllowedHost();
            // Ordinal 0 loads in the app only if matchesAndroidUriAllowedHost also accepts the
            // URI, otherwise nothing opens. Ordinals 1 and 2 open the external browser with no
            // hand-off toast. Ordinal 3 opens the payment app. Ordinal 4 is ignored. Any other ordinal
            // throws. In every case that does not throw, the runnable below is still posted.
            switch (UrlPolicy.classify(mainActivity.effectiveAllowedPort(), string, effectiveAllowedHost, z).ordinal()) {
                case 0:
                    if (mainActivity.matchesAndroidUriAllowedHost(uri)) {
                        String string2 = uri.toString();
                        ActionBase.checkValueNotNull(string2, "toString(...)");
                        mainActivity.loadInAppUrl(string2);
                        break;
                    }
                    break;
                case 1:
                    String string4 = uri.toString();
                    ActionBase.checkValueNotNull(string4, "toString(...)");
                    mainActivity.openExternalBrowser(string4, false);
                    break;
                case 2:
                    String string3 = uri.toString();
                    ActionBase.checkValueNotNull(string3, "toString(...)");
                    mainActivity.openExternalBrowser(string3, false);
                    break;
                case 3:
                    String string5 = uri.toString();
                    ActionBase.checkValueNotNull(string5, "toString(...)");
                    mainActivity.openPaymentApp(string5);
                    break;
                case 4:
                    break;
                default:
                    throw new UnmatchedBranchException();
            }
        }
        // removeCallbacks drops the pending 5000 ms timeout posted in onCreateWindow, so the
        // runnable is not queued twice; post then runs it on a later main-thread pass.
        Handler handler = mainActivity.mainHandler;
        handler.removeCallbacks(dispatchRunnable);
        handler.post(dispatchRunnable);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onCreateWindow(WebView webView, boolean z, boolean z2, Message message) {
        WebView.WebViewTransport webViewTransport;
        // Without a message, or without a WebViewTransport in message.obj, a new WebView cannot be
        // handed back, so false reports that no window was created.
        if (message == null) {
            return false;
        }
        Object obj = message.obj;
        if (obj instanceof WebView.WebViewTransport) {
            webViewTransport = (WebView.WebViewTransport) obj;
        } else {
            webViewTransport = null;
        }
        if (webViewTransport == null) {
            return false;
        }
        MainActivity mainActivity = this.activity;
        final WebView webView3 = new WebView(mainActivity);
        // With JavaScript, file access, content access and network loads all off, the popup cannot
        // fetch or run the page it was opened for.
        webView3.getSettings().setJavaScriptEnabled(false);
        webView3.getSettings().setAllowFileAccess(false);
        webView3.getSettings().setAllowContentAccess(false);
        webView3.getSettings().setBlockNetworkLoads(true);
        // These are two separate objects: navigationState gates routing in the client, and
        // navigationState2 goes only to the DispatchRunnable.
        final NavigationState navigationState = new NavigationState();
        final NavigationState navigationState2 = new NavigationState();
        final MainActivity mainActivity2 = this.activity;
        final DispatchRunnable dispatchRunnable = new DispatchRunnable(navigationState2, 4, webView3);
        // z2 is WebChromeClient's isUserGesture flag and becomes the client's allowAll.
        webView3.setWebViewClient(new ShellWebViewClient(z2, navigationState, mainActivity2, dispatchRunnable));
        // If the popup never reports a URL, the runnable still runs after 5000 ms; if it does
        // report one, handleNavigation cancels this post and posts again.
        mainActivity.mainHandler.postDelayed(dispatchRunnable, 5000L);
        webViewTransport.setWebView(webView3);
        // Sending the message returns the transport holding webView3 to WebView, which then loads
        // the requested URL into it.
        message.sendToTarget();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
        if (callback != null) {
            // Refuses geolocation for this origin, and the false retain argument keeps the refusal
            // from being remembered.
            callback.invoke(str, false, false);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onHideCustomView() {
        this.activity.exitFullscreen();
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(final PermissionRequest permissionRequest) {
        if (permissionRequest != null) {
            // Every permission request is denied, whatever resources it asks for.
            permissionRequest.deny();
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView webView, int i) {
        MainActivity mainActivity = this.activity;
        // While an error is shown, the bar is hidden (8 is View.GONE) whatever the progress.
        if (mainActivity.hasActiveError) {
            ProgressBar progressBar = mainActivity.topProgress;
            if (progressBar != null) {
                progressBar.setVisibility(8);
                return;
            } else {
                ActionBase.throwUninitialized("topProgress");
                throw null;
            }
        }
        // For progress 1 to 99 the bar shows only once initialPageCommitted is set, and before
        // that it is left untouched; for example, 42 after the commit shows the bar at 42, while 0
        // or 100 hides it.
        if (1 <= i && i < 100) {
            if (mainActivity.initialPageCommitted) {
                ProgressBar progressBar2 = mainActivity.topProgress;
                if (progressBar2 != null) {
                    progressBar2.setVisibility(0);
                    ProgressBar progressBar3 = mainActivity.topProgress;
                    if (progressBar3 != null) {
                        progressBar3.setProgress(i);
                        return;
                    } else {
                        ActionBase.throwUninitialized("topProgress");
                        throw null;
                    }
                }
                ActionBase.throwUninitialized("topProgress");
                throw null;
            }
            return;
        }
        ProgressBar progressBar4 = mainActivity.topProgress;
        if (progressBar4 != null) {
            progressBar4.setVisibility(8);
        } else {
            ActionBase.throwUninitialized("topProgress");
            throw null;
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        // A null view, or a request while another custom view is already showing, is refused at
        // once through onCustomViewHidden so the page does not wait in fullscreen.
        if (view == null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }
            return;
        }
        MainActivity mainActivity = this.activity;
        if (mainActivity.customView != null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }
            return;
        }
        // Storing the view makes customView non-null, which rejects any further request until it
        // is cleared.
        mainActivity.customView = view;
        mainActivity.customViewCallback = customViewCallback;
        View view2 = mainActivity.contentContainer;
        if (view2 == null) {
            ActionBase.throwUninitialized("contentContainer");
            throw null;
        }
        view2.setVisibility(8);
        ViewGroup viewGroup = mainActivity.fullscreenContainer;
        if (viewGroup == null) {
            ActionBase.throwUninitialized("fullscreenContainer");
            throw null;
        }
        viewGroup.removeAllViews();
        ViewGroup viewGroup2 = mainActivity.fullscreenContainer;
        if (viewGroup2 == null) {
            ActionBase.throwUninitialized("fullscreenContainer");
            throw null;
        }
        // -1 by -1 is MATCH_PARENT in both directions, so the custom view fills the container.
        viewGroup2.addView(view, new FrameLayout.LayoutParams(-1, -1));
        ViewGroup viewGroup3 = mainActivity.fullscreenContainer;
        if (viewGroup3 == null) {
            ActionBase.throwUninitialized("fullscreenContainer");
            throw null;
        }
        viewGroup3.setVisibility(0);
        // 6 is SCREEN_ORIENTATION_SENSOR_LANDSCAPE, so fullscreen video follows the sensor between
        // the two landscape orientations.
        mainActivity.setRequestedOrientation(6);
        mainActivity.setFullscreenSystemBars(true);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (valueCallback == null) {
            return false;
        }
        MainActivity mainActivity = this.activity;
        ValueCallback valueCallback2 = mainActivity.pendingFileCallback;
        // Any earlier chooser callback is answered with null, meaning cancelled, before being
        // replaced, so it is not left waiting.
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        mainActivity.pendingFileCallback = valueCallback;
        Intent intentBuildFileChooserIntent = mainActivity.buildFileChooserIntent(fileChooserParams);
        try {
            mainActivity.fileChooserLauncher.launch(intentBuildFileChooserIntent);
            return true;
        } catch (ActivityNotFoundException unused) {
            ValueCallback valueCallback3 = mainActivity.pendingFileCallback;
            if (valueCallback3 != null) {
                valueCallback3.onReceiveValue(null);
            }
            mainActivity.pendingFileCallback = null;
            Toast.makeText(mainActivity, R.string.toast_file_chooser_failed, 0).show();
            return false;
        }
    }
}
