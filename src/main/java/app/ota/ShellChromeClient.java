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
import android.content.pm.ActivityInfo;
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
    public static final void handleNavigation(NavigationState navigationState, MainActivity mainActivity, DispatchRunnable dispatchRunnable, Uri uri, boolean userGesture) {
        // One-shot guard, because both onPageStarted and shouldOverrideUrlLoading can report the
        // same popup. handled is set before the null check, so a null URL also uses up the slot
        // but still reposts the runnable.
        if (navigationState.handled) {
            return;
        }
        navigationState.handled = true;
        if (uri != null) {
            String url = uri.toString();
            String effectiveAllowedHost = mainActivity.effectiveAllowedHost();
            // Ordinal 0 loads in the app only if matchesAndroidUriAllowedHost also accepts the
            // URI, otherwise nothing opens. Ordinals 1 and 2 open the external browser with no
            // hand-off toast. Ordinal 3 opens the payment app. Ordinal 4 is ignored. Any other ordinal
            // throws. In every case that does not throw, the runnable below is still posted.
            switch (UrlPolicy.classify(mainActivity.effectiveAllowedPort(), url, effectiveAllowedHost, userGesture).ordinal()) {
                case 0:
                    if (mainActivity.matchesAndroidUriAllowedHost(uri)) {
                        mainActivity.loadInAppUrl(url);
                        break;
                    }
                    break;
                case 1:
                    mainActivity.openExternalBrowser(url, false);
                    break;
                case 2:
                    mainActivity.openExternalBrowser(url, false);
                    break;
                case 3:
                    mainActivity.openPaymentApp(url);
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
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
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
        final WebView popup = new WebView(mainActivity);
        // With JavaScript, file access, content access and network loads all off, the popup cannot
        // fetch or run the page it was opened for.
        popup.getSettings().setJavaScriptEnabled(false);
        popup.getSettings().setAllowFileAccess(false);
        popup.getSettings().setAllowContentAccess(false);
        popup.getSettings().setBlockNetworkLoads(true);
        // These are two separate objects: routeState gates routing in the client, and
        // cleanupState goes only to the DispatchRunnable.
        final NavigationState routeState = new NavigationState();
        final NavigationState cleanupState = new NavigationState();
        final DispatchRunnable cleanup = new DispatchRunnable(cleanupState, 4, popup);
        // isUserGesture becomes the client's userGesture.
        popup.setWebViewClient(new ShellWebViewClient(isUserGesture, routeState, mainActivity, cleanup));
        // If the popup never reports a URL, the runnable still runs after 5000 ms; if it does
        // report one, handleNavigation cancels this post and posts again.
        mainActivity.mainHandler.postDelayed(cleanup, 5000L);
        webViewTransport.setWebView(popup);
        // Sending the message returns the transport holding the popup to WebView, which then loads
        // the requested URL into it.
        message.sendToTarget();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (callback != null) {
            // Refuses geolocation for this origin, and the false retain argument keeps the refusal
            // from being remembered.
            callback.invoke(origin, false, false);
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
    public final void onProgressChanged(WebView webView, int newProgress) {
        MainActivity mainActivity = this.activity;
        // While an error is shown, the bar is hidden whatever the progress.
        if (mainActivity.hasActiveError) {
            ProgressBar progressBar = mainActivity.topProgress;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                return;
            } else {
                ActionBase.throwUninitialized("topProgress");
                throw null;
            }
        }
        // For progress 1 to 99 the bar shows only once initialPageCommitted is set, and before
        // that it is left untouched; for example, 42 after the commit shows the bar at 42, while 0
        // or 100 hides it.
        if (1 <= newProgress && newProgress < 100) {
            if (mainActivity.initialPageCommitted) {
                ProgressBar progressBar2 = mainActivity.topProgress;
                if (progressBar2 != null) {
                    progressBar2.setVisibility(View.VISIBLE);
                    ProgressBar progressBar3 = mainActivity.topProgress;
                    if (progressBar3 != null) {
                        progressBar3.setProgress(newProgress);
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
            progressBar4.setVisibility(View.GONE);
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
        View content = mainActivity.contentContainer;
        if (content == null) {
            ActionBase.throwUninitialized("contentContainer");
            throw null;
        }
        content.setVisibility(View.GONE);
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
        // The custom view fills the container.
        viewGroup2.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ViewGroup viewGroup3 = mainActivity.fullscreenContainer;
        if (viewGroup3 == null) {
            ActionBase.throwUninitialized("fullscreenContainer");
            throw null;
        }
        viewGroup3.setVisibility(View.VISIBLE);
        // Fullscreen video follows the sensor between the two landscape orientations.
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mainActivity.setFullscreenSystemBars(true);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (valueCallback == null) {
            return false;
        }
        MainActivity mainActivity = this.activity;
        ValueCallback previous = mainActivity.pendingFileCallback;
        // Any earlier chooser callback is answered with null, meaning cancelled, before being
        // replaced, so it is not left waiting.
        if (previous != null) {
            previous.onReceiveValue(null);
        }
        mainActivity.pendingFileCallback = valueCallback;
        Intent chooserIntent = mainActivity.buildFileChooserIntent(fileChooserParams);
        try {
            mainActivity.fileChooserLauncher.launch(chooserIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            ValueCallback pending = mainActivity.pendingFileCallback;
            if (pending != null) {
                pending.onReceiveValue(null);
            }
            mainActivity.pendingFileCallback = null;
            Toast.makeText(mainActivity, R.string.toast_file_chooser_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
