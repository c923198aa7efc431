/*
 * Shows a bundled web app in one WebView loaded from the platform asset origin, but only after two
 * startup checks pass: a digest of the package's signing certificates must match a configured
 * value, and no proxy may be detected. onCreate binds the layout views and builds the OTA, APK and
 * asset-request helpers. It then runs those checks and activates any staged OTA slot. Once the
 * boot cover is laid out, it mounts a configured WebView and loads the launch URL. Every load goes
 * through loadInAppUrl, which accepts only URLs that pass both the UrlPolicy classification and a
 * Uri host-and-port check. Failures switch to a native error overlay whose retry button reloads
 * the last failed or last valid in-app URL, while a delayed main-thread watchdog rolls back an OTA
 * that is not verified in time.
 */
package app.rast.shell;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import androidx.activity.result.ActivityResultLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ota.ApkUpdateInfo;
import app.ota.DispatchRunnable;
import app.ota.ApkUpdater;
import app.ota.AppCompatSavedStateProvider;
import app.ota.AssetRequestHandler;
import app.ota.BaseActivity;
import app.ota.CollectionCopy;
import app.ota.CollectionToList;
import app.ota.EdgeToEdgeCompat;
import app.ota.ErrorKind;
import app.ota.GenConfig;
import app.ota.InsetValues;
import app.ota.InsetsListenerHelper;
import app.ota.LaunchResult;
import app.ota.LayoutParamsHelper;
import app.ota.ListenerHolder;
import app.ota.OtaUpdater;
import app.ota.RescueUtils;
import app.ota.ResultContractFactory;
import app.ota.SavedStateCallback;
import app.ota.ShellChromeClient;
import app.ota.ShellWebViewClient;
import app.ota.ShellWebViewClient2;
import app.ota.StringUtils;
import app.ota.SystemBarsController;
import app.ota.SystemBarsControllerApi26;
import app.ota.SystemBarsControllerApi30;
import app.ota.SystemBarsWindowWrapper;
import app.ota.UnitValue;
import app.ota.UrlPolicy;
import app.ota.UrlRouteKind;
import app.ota.ViewCompatUtils;
import app.ota.WebSettingsHelper;
import app.ota.WindowInsetsState;

/**
 * UI state lives in plain fields used from the main thread. Reads and writes of the OTA manager's
 * staged slot, status and pending_verify preference are wrapped in synchronized (otaManager)
 * blocks, and new code touching that state should take the same lock.
 */
public final class MainActivity extends BaseActivity {

    // Default port for HTTPS URLs.
    private static final int FALLBACK_TRUSTED_PORT = 443;

    // SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    private static final int EDGE_TO_EDGE_LAYOUT_FLAGS = 0x700;

    /**
     * The allowed host and the start URL both name the asset origin. loadInAppUrl loads
     * effectiveStartUrl without checking it again, so the two must stay consistent for the strict
     * in-app check to accept the start page.
     */
    public String effectiveAllowedHost() { return "appassets.androidplatform.net"; }
    public String effectiveStartUrl()    { return "https://appassets.androidplatform.net/"; }

    /**
     * Delay between arming the watchdog and running it. A call to verifyPendingOta inside this
     * window cancels the rollback.
     */
    private static final long OTA_ROLLBACK_WATCHDOG_MS = 7000L;

    /**
     * Carries the watchdog, the deferred OTA check and the verification and activation posts.
     * onDestroy drops all of them with removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel exactly the posted
     * watchdog; a new method reference on each arm would not match the earlier post.
     */
    public final Runnable otaRollbackWatchdog = this::runOtaRollbackWatchdog;
    /**
     * Seeded with the start URL in onCreate. It is the fallback retry target and the URL attached
     * to a proxy error raised in onResume.
     */
    public String lastValidInAppUrl = "";
    /**
     * Launch URL held until the WebView is mounted. onNewIntent overwrites it when a link arrives
     * before the mount runnable has run.
     */
    private String pendingInitialUrl = "";
    /**
     * Set by showNativeError only when the failed URL passes isStrictInAppUrl. reloadAfterError
     * consumes it and clears it.
     */
    private String lastFailedInAppUrl;
    public long lastBackPressMs = 0L;
    /**
     * Set by showNativeError and cleared by loadInAppUrl.
     */
    public boolean hasActiveError = false;
    /**
     * Guards the one-time mount in the posted boot runnable. reloadAfterError also sets it when it
     * has to mount a WebView itself.
     */
    private boolean webViewInitialized = false;
    /**
     * While false, every loadInAppUrl call shows the boot cover again.
     */
    public boolean initialPageCommitted = false;
    /**
     * Makes startBackgroundOtaCheckOnce act at most once per activity instance, because the flag
     * is never reset.
     */
    private boolean otaCheckStarted = false;
    /**
     * Null while no error is shown. TAMPER makes onResume return early and makes the retry path
     * finish the activity.
     */
    private ErrorKind activeErrorKind;

    public FrameLayout contentContainer;
    /**
     * Holds at most one WebView: mountHardenedWebView destroys the old view and empties this host
     * before adding the new one.
     */
    private FrameLayout webViewHost;
    /**
     * Receives the page's fullscreen custom view. exitFullscreen removes that view and hides this
     * container.
     */
    public FrameLayout fullscreenContainer;
    public ProgressBar topProgress;
    private FrameLayout bootCover;
    private LinearLayout errorOverlay;
    private TextView errorTitle;
    private TextView errorBody;
    private Button retryButton;
    /**
     * Null before the first mount and after destroyCurrentWebView, so each use is null-checked.
     */
    public WebView webView;

    public OtaUpdater otaManager;
    private ApkUpdater apkUpdater;
    public AssetRequestHandler bundledWebResolver;

    /**
     * WebView's callback for an open file chooser, which must receive exactly one value. onDestroy
     * sends null, and onFileChooserResult clears the field before delivering the result.
     */
    public ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Registered in a field initializer, so registration happens at construction, before the
     * activity starts, which activity-result launchers require.
     */
    public final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ResultContractFactory(1),
                    result -> onFileChooserResult((LaunchResult) result));

    /**
     * Non-null only while a page is in fullscreen. Together with customViewCallback it is cleared
     * by exitFullscreen.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    public MainActivity() {
        // Registers a saved-state provider under the "androidx:appcompat" key and a
        // context-available listener before any lifecycle callback runs.
        getSavedStateRegistry().registerSavedStateProvider("androidx:appcompat", new AppCompatSavedStateProvider(this));
        addOnContextAvailableListener(new SavedStateCallback(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window bar flags and colors are set before the layout is inflated.
        setupEdgeToEdgeSystemBars();
        setContentView(R.layout.activity_main);

        contentContainer = findViewById(R.id.contentContainer);
        webViewHost = findViewById(R.id.webViewHost);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);
        topProgress = findViewById(R.id.topProgress);
        bootCover = findViewById(R.id.bootCover);
        errorOverlay = findViewById(R.id.errorOverlay);
        errorTitle = findViewById(R.id.errorTitle);
        errorBody = findViewById(R.id.errorBody);
        retryButton = findViewById(R.id.retryButton);

        // Built first because ApkUpdater and AssetRequestHandler both take the OTA manager.
        otaManager = new OtaUpdater(this);
        apkUpdater = new ApkUpdater(this, otaManager);
        // The three callbacks return at once. Verification and staged activation are posted to the
        // main handler, and the APK update is started on the updater's executor.
        bundledWebResolver = new AssetRequestHandler(
                this,
                otaManager,
                () -> requestOtaVerification(),
                () -> requestStagedOtaActivation(),
                () -> requestApkUpdate()
        );

        // Insets and back handling are set up before the integrity checks, so the error overlay
        // shown by an early return also gets padding and back navigation.
        applyInsetsPadding();
        setupBackNavigation();

        retryButton.setOnClickListener(v -> reloadAfterError());

        // SHA-256 digest of the trusted signing certificate.
        String trustedDigest = StringUtils.trim(RescueUtils.xorToString(GenConfig.digestCipher, GenConfig.xorKey))
                .toString()
                .toLowerCase(Locale.ROOT);

        // A hex SHA-256 digest is 64 characters, so any other length counts as tamper. Returning
        // here means no WebView is ever mounted.
        if (trustedDigest.length() != 64) {
            showNativeError(ErrorKind.TAMPER, null);
            return;
        }

        PackageManager pm = getPackageManager();
        List<String> digests = new ArrayList<>();
        try {
            // On API 28 and later, SigningInfo is used. With multiple signers it reads the current
            // APK signers; otherwise it reads the signing certificate history, so certificates
            // from before a key rotation are also hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo signingInfo = info.signingInfo;
                android.content.pm.Signature[] sigs = signingInfo != null
                        ? (signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory())
                        : new android.content.pm.Signature[0];
                // A null signer array leaves digests empty, which fails the match below.
                if (sigs != null) {
                    for (android.content.pm.Signature s : sigs) {
                        digests.add(RescueUtils.sha256Hex(s.toByteArray()));
                    }
                }
            } else {
                // Before API 28, the signatures field from GET_SIGNATURES is hashed instead.
                android.content.pm.PackageInfo legacyInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (legacyInfo.signatures != null) {
                    for (android.content.pm.Signature s : legacyInfo.signatures) {
                        digests.add(RescueUtils.sha256Hex(s.toByteArray()));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading package info is treated as tamper rather than skipped.
            showNativeError(ErrorKind.TAMPER, null);
            return;
        }

        // The check passes if any collected digest equals the configured one. For example, a
        // history of [old, new] passes when the configured digest is old's; an empty list never
        // passes.
        boolean matches = false;
        if (!digests.isEmpty()) {
            for (String dig : digests) {
                if (StringUtils.textEquals(dig, trustedDigest)) {
                    matches = true;
                    break;
                }
            }
        }

        if (!matches) {
            showNativeError(ErrorKind.TAMPER, null);
            return;
        }

        // Activate any staged OTA slot on app startup.
        synchronized (otaManager) {
            // The staged slot is activated under the manager's lock before any URL is resolved, so
            // the first load serves the new slot.
            if (otaManager.hasStagedUpdate()) {
                otaManager.activateStagedSlot();
            }
        }

        // The launch intent's data URL is used only if resolveSafeLaunchUrl accepts it; otherwise
        // the start URL is loaded.
        lastValidInAppUrl = effectiveStartUrl();
        Intent launchIntent = getIntent();
        String safeLaunchUrl = resolveSafeLaunchUrl(launchIntent);
        pendingInitialUrl = safeLaunchUrl != null ? safeLaunchUrl : lastValidInAppUrl;

        // The proxy check runs before any network use. The error keeps pendingInitialUrl so that a
        // retry after the proxy is gone can load it.
        if (SystemBarsController.detectProxy(this).detected) {
            showNativeError(ErrorKind.PROXY, pendingInitialUrl);
            return;
        }

        prewarmGatewayDnsAsync();

        // Mount the WebView once the boot cover has been laid out.
        bootCover.post(() -> {
            // The posted runnable can run after the activity has started finishing, so it does
            // nothing then.
            if (isFinishing() || isDestroyed()) return;
            if (!webViewInitialized) {
                // The proxy check is repeated because time may have passed since the check in
                // onCreate.
                if (SystemBarsController.detectProxy(this).detected) {
                    showNativeError(ErrorKind.PROXY, pendingInitialUrl);
                    return;
                }
                // The flag is set before mounting so that a later retry does not mount a second
                // WebView.
                webViewInitialized = true;
                mountHardenedWebView();
                // Arm the rollback watchdog only while a pending OTA awaits verification.
                boolean pendingVerify;
                synchronized (otaManager) {
                    // pending_verify is read under the manager's lock. The watchdog is armed only
                    // while an activated OTA is still unverified.
                    pendingVerify = otaManager.prefs.getBoolean("pending_verify", false);
                }
                if (pendingVerify) {
                    armOtaRollbackWatchdog();
                }
                loadInAppUrl(pendingInitialUrl);
            }
        });
    }

    private void prewarmGatewayDnsAsync() {
        // Runs as a daemon thread so the lookups never keep the process alive. Results are
        // ignored; only resolver caching matters.
        Thread t = new Thread(MainActivity::prewarmGatewayDns, "rast-dns-prewarm");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onDestroy() {
        // Fullscreen is left first, so the custom-view callback is told while the WebView still
        // exists. The pending chooser is then cancelled with null, and queued handler work is
        // dropped so the watchdog or deferred OTA check cannot run on a destroyed activity.
        exitFullscreen();
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(null);
        }
        pendingFileCallback = null;
        mainHandler.removeCallbacksAndMessages(null);
        destroyCurrentWebView();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the launch one.
        setIntent(intent);
        
        String targetUrl = resolveSafeLaunchUrl(intent);
        // A link that resolveSafeLaunchUrl rejects is ignored, and the current page stays.
        if (targetUrl == null) return;

        if (webViewInitialized && webView != null) {
            loadInAppUrl(targetUrl);
        } else {
            // Before the WebView is mounted, the newest link replaces the pending one and the
            // mount runnable loads it.
            pendingInitialUrl = targetUrl;
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // The WebView is paused before super.onPause.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tamper error is final: resuming neither checks again nor resumes the WebView.
        if (activeErrorKind == ErrorKind.TAMPER) return;

        // The proxy check runs on every resume. Loading is stopped and the error uses
        // lastValidInAppUrl as its retry target.
        if (SystemBarsController.detectProxy(this).detected) {
            if (webView != null) {
                webView.stopLoading();
            }
            showNativeError(ErrorKind.PROXY, lastValidInAppUrl);
            return;
        }

        if (webView != null) {
            webView.onResume();
        }
    }

    public void mountHardenedWebView() {
        // Any previous WebView is destroyed first. Remote debugging is disabled process-wide,
        // because the setting is static.
        destroyCurrentWebView();
        WebView.setWebContentsDebuggingEnabled(false);

        WebView view = new WebView(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Same color as the status and navigation bars set in setupEdgeToEdgeSystemBars.
        view.setBackgroundColor(0xFF070709);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        // Returning true consumes the long press and suppresses WebView's default long-press
        // handling.
        view.setOnLongClickListener(v -> isNotEditTextHitTest(v));

        WebSettings settings = view.getSettings();

        // Baseline WebView hygiene
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Multiple windows are supported, but scripts cannot open them without a user gesture. New
        // windows go through the chrome client.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setTextZoom(100);
        // Media may autoplay without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettingsHelper.enableSafeBrowsing(settings);
        }

        String userAgent = settings.getUserAgentString();
        // A null user agent becomes empty. The trim then yields "RastAndroidShell/1.0.3" with no
        // leading space, while "X" becomes "X RastAndroidShell/1.0.3".
        if (userAgent == null) {
            userAgent = "";
        }
        // The contains check keeps the suffix from being appended again when a later mount reads
        // back an already tagged user agent.
        if (!StringUtils.contains(userAgent, "RastAndroidShell", true)) {
            settings.setUserAgentString(StringUtils.trim(userAgent.concat(" RastAndroidShell/1.0.3")).toString());
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are on globally, but third-party cookies are refused for this view.
        cookieManager.setAcceptThirdPartyCookies(view, false);

        view.setWebViewClient(createMainWebViewClient());
        view.setWebChromeClient(createMainWebChromeClient());
        // Downloads are handed off to an external app, HTTPS only.
        view.setDownloadListener((url, userAgentString, contentDisposition, mimeType, contentLength) -> {
            // Null, blank and UrlPolicy-blocked URLs are dropped silently.
            if (url == null || StringUtils.isBlank(url)) return;
            String trimmedUrl = StringUtils.trim(url).toString();
            if (UrlPolicy.isBlocked(trimmedUrl)) return;
            URI uri;
            try {
                // URLs that java.net.URI cannot parse are dropped.
                uri = new URI(trimmedUrl);
            } catch (Exception e) {
                return;
            }
            String scheme = uri.getScheme();
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
            if ("https".equals(lowerScheme) && uri.getRawUserInfo() == null) {
                String host = uri.getHost();
                if (host != null && !StringUtils.isBlank(host)) {
                    // The original, untrimmed url is passed. isDownload=true makes
                    // openExternalBrowser show the hand-off toast.
                    openExternalBrowser(url, true);
                }
            }
        });

        // The field is set before the view is attached, so later callers see the new view.
        webView = view;
        webViewHost.removeAllViews();
        webViewHost.addView(view);
    }

    private WebViewClient createMainWebViewClient() {
        return new ShellWebViewClient2(this);
    }

    private WebChromeClient createMainWebChromeClient() {
        return new ShellChromeClient(this);
    }

    public Intent buildFileChooserIntent(WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] acceptTypes = params != null ? params.getAcceptTypes() : null;
        if (acceptTypes == null) {
            acceptTypes = new String[0];
        }

        List<String> parts = new ArrayList<>();
        for (String acceptType : acceptTypes) {
            // A single accept entry may list several comma-separated types, so each one is split.
            parts.addAll(StringUtils.split(acceptType, new String[]{","}));
        }
        List<String> trimmed = new ArrayList<>(CollectionCopy.sizeOrDefault(parts));
        for (String part : parts) {
            trimmed.add(StringUtils.trim(part).toString());
        }
        List<String> nonEmpty = new ArrayList<>();
        for (String part : trimmed) {
            if (part.length() > 0) {
                nonEmpty.add(part);
            }
        }

        // Accept entries without a slash are file extensions.
        List<String> mimeTypes = new ArrayList<>();
        for (String type : nonEmpty) {
            String mimeType = type;
            if (!StringUtils.contains(type, "/", false)) {
                String extension = StringUtils.removePrefix(type, ".").toLowerCase(Locale.ROOT);
                // An extension that MimeTypeMap does not know yields null and is dropped below.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            if (mimeType != null) {
                mimeTypes.add(mimeType);
            }
        }

        // The LinkedHashSet removes duplicates while keeping first-seen order.
        List<String> distinct = CollectionToList.toList(new LinkedHashSet<>(mimeTypes));
        if (distinct.isEmpty()) {
            intent.setType("*/*");
        } else if (distinct.size() == 1) {
            intent.setType(distinct.get(0));
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, distinct.toArray(new String[0]));
        }
        // A null params object, or any mode other than MODE_OPEN_MULTIPLE, gives single selection.
        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The chooser is wrapped with a null title.
        return Intent.createChooser(intent, null);
    }

    private void onFileChooserResult(LaunchResult result) {
        // The callback is taken and cleared before it is invoked, so it fires at most once even if
        // another result arrives.
        ValueCallback<Uri[]> callback = pendingFileCallback;
        pendingFileCallback = null;
        if (callback == null) return;
        callback.onReceiveValue(extractSelectedUris(result.resultCode, result.data));
    }

    private Uri[] extractSelectedUris(int resultCode, Intent data) {
        // A cancelled or empty result delivers null, which WebView treats as a cancelled chooser.
        if (resultCode != RESULT_OK || data == null) return null;
        ClipData clipData = data.getClipData();
        // A multi-selection arrives in ClipData. Null items and null URIs are skipped, and if none
        // remain the result is null rather than an empty array.
        if (clipData != null && clipData.getItemCount() > 0) {
            List<Uri> uris = new ArrayList<>();
            int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item != null) {
                    Uri uri = item.getUri();
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
        }
        // A single selection comes through getData instead.
        Uri uri = data.getData();
        if (uri == null) return null;
        return new Uri[]{uri};
    }

    private String resolveSafeLaunchUrl(Intent intent) {
        if (intent == null) return null;
        Uri data = intent.getData();
        if (data == null) return null;
        String raw = data.toString();
        if (isStrictInAppUrl(raw)) return raw;
        
        // Links to the gateway host are mapped onto the bundled asset origin.
        String gatewayHost = RescueUtils.xorToString(GenConfig.hostCipher, GenConfig.xorKey);
        // Classified with port 443 and no user gesture, the same inputs the strict check uses.
        if (UrlPolicy.classify(FALLBACK_TRUSTED_PORT, raw, gatewayHost, false) == UrlRouteKind.IN_APP) {
            String path = data.getEncodedPath();
            // A null path, or one not starting with "/", collapses to "/".
            String rel = path != null ? (StringUtils.startsWith(path, "/") ? path : "/") : "/";
            String query = data.getEncodedQuery();
            if (query != null) rel += "?" + query;
            return "https://appassets.androidplatform.net" + rel;
        }
        return null;
    }

    /**
     * Collects the hosts of https "base" entries in the configured JSON array, lowercased and
     * deduplicated, then resolves each one to warm the DNS cache. One try covers the whole loop,
     * so a malformed entry stops collection, but hosts already gathered are still resolved.
     */
    private static void prewarmGatewayDns() {
        Set<String> hosts = new LinkedHashSet<>();
        try {
            String raw = RescueUtils.xorToString(GenConfig.configCipher, GenConfig.xorKey);
            JSONArray bases = new JSONArray(raw);
            for (int i = 0; i < bases.length(); i++) {
                JSONObject obj = bases.optJSONObject(i);
                if (obj == null) continue;
                String base = StringUtils.trim(obj.optString("base", "")).toString();
                if (base == null) base = "";
                if (StringUtils.startsWith(base, "https://")) {
                    java.net.URI uri = new java.net.URI(base);
                    String host = uri.getHost();
                    if (host != null) {
                        // A host that is blank after lowercasing is skipped.
                        String normalized = StringUtils.isBlank(host.toLowerCase(Locale.ROOT)) ? null : host.toLowerCase(Locale.ROOT);
                        if (normalized != null) {
                            hosts.add(normalized);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Each lookup has its own try, so one failing host does not stop the others.
        for (String host : hosts) {
            try {
                InetAddress.getAllByName(host);
            } catch (Throwable ignored) {
            }
        }
    }

    public void loadInAppUrl(String targetUrl) {
        // A URL failing the strict check is replaced with the start URL rather than rejected.
        if (!isStrictInAppUrl(targetUrl)) {
            targetUrl = effectiveStartUrl();
        }
        hasActiveError = false;
        activeErrorKind = null;
        errorOverlay.setVisibility(View.GONE);
        // The boot cover returns only before the first page commit, so later loads keep the
        // current page visible.
        if (!initialPageCommitted) {
            bootCover.setVisibility(View.VISIBLE);
        }
        webViewHost.setVisibility(View.VISIBLE);
        // With no WebView mounted, only the overlay and visibility state change.
        if (webView != null) {
            webView.loadUrl(targetUrl);
        }
    }

    private void reloadAfterError() {
        // Retry after tamper closes the activity.
        if (activeErrorKind == ErrorKind.TAMPER) {
            finish();
            return;
        }

        // If the proxy is still present, the error is shown again and the failed URL is kept for
        // the next retry.
        if (SystemBarsController.detectProxy(this).detected) {
            String u = lastFailedInAppUrl != null
                    ? lastFailedInAppUrl
                    : effectiveStartUrl();
            showNativeError(ErrorKind.PROXY, u);
            return;
        }

        // A WebView is mounted here when startup returned before mounting one, for example after a
        // proxy error in onCreate.
        if (!webViewInitialized || webView == null) {
            webViewInitialized = true;
            mountHardenedWebView();
        }

        // Order of preference: the last failed in-app URL, then the last valid one, then the start
        // URL. The failed URL is cleared before loading so a later retry does not reuse it.
        String target = lastFailedInAppUrl;
        if (target != null && isStrictInAppUrl(target)) {
            lastFailedInAppUrl = null;
            loadInAppUrl(target);
            return;
        }

        target = lastValidInAppUrl;
        if (target == null || !isStrictInAppUrl(target)) {
            target = effectiveStartUrl();
        }
        lastFailedInAppUrl = null;
        loadInAppUrl(target);
    }

    public void showNativeError(ErrorKind kind, String failedUrl) {
        hasActiveError = true;
        activeErrorKind = kind;
        // Only strict in-app URLs are kept as retry targets; any other URL is stored as null.
        lastFailedInAppUrl = (failedUrl != null && isStrictInAppUrl(failedUrl)) ? failedUrl : null;

        topProgress.setVisibility(View.GONE);
        bootCover.setVisibility(View.GONE);
        // The host becomes INVISIBLE rather than GONE, so the WebView keeps its layout size behind
        // the overlay.
        webViewHost.setVisibility(View.INVISIBLE);

        // A kind with no case here leaves the previous title, body and retry visibility in place.
        switch (kind) {
            case NETWORK:
                errorTitle.setText(R.string.error_title_network);
                errorBody.setText(R.string.error_body_network);
                retryButton.setVisibility(View.VISIBLE);
                break;
            case TLS:
                errorTitle.setText(R.string.error_title_tls);
                errorBody.setText(R.string.error_body_tls);
                retryButton.setVisibility(View.VISIBLE);
                break;
            case PROXY:
                errorTitle.setText(R.string.error_title_proxy);
                errorBody.setText(R.string.error_body_proxy);
                retryButton.setVisibility(View.VISIBLE);
                break;
            case TAMPER:
                errorTitle.setText(R.string.error_title_tamper);
                errorBody.setText(R.string.error_body_tamper);
                // Tamper has no retry button. The same state is final in reloadAfterError and
                // onResume.
                retryButton.setVisibility(View.GONE);
                break;
        }

        errorOverlay.setVisibility(View.VISIBLE);
    }

    public void revealWebView() {
        errorOverlay.setVisibility(View.GONE);
        webViewHost.setVisibility(View.VISIBLE);
        // Switches the window background once content is shown.
        getWindow().setBackgroundDrawableResource(R.color.rast_bg);
        // The cover fades out over 140 ms. The end action hides it and restores alpha to 1, so the
        // next loadInAppUrl shows it fully opaque.
        if (bootCover.getVisibility() == View.VISIBLE) {
            bootCover.animate()
                    .alpha(0f)
                    .setDuration(140L)
                    .withEndAction(() -> {
                        bootCover.setVisibility(View.GONE);
                        bootCover.setAlpha(1f);
                    })
                    .start();
        }
    }

    public void exitFullscreen() {
        View current = customView;
        // Does nothing when not in fullscreen, so repeated calls, such as the one in onDestroy,
        // are harmless.
        if (current == null) return;
        // The field is cleared before onCustomViewHidden runs, so a re-entrant call to this method
        // returns at the check above.
        customView = null;
        fullscreenContainer.removeView(current);
        fullscreenContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            // An exception from the page's callback is swallowed so the UI is still restored.
            try {
                callback.onCustomViewHidden();
            } catch (Exception ignored) {
            }
        }
        // Releases any orientation lock and brings the system bars back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setFullscreenSystemBars(false);
        // Insets are requested again only on API 30 and later, the only levels where
        // applyInsetsPadding installs a listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompatUtils.requestApplyInsets(contentContainer);
        }
    }

    public void openExternalBrowser(String url, boolean isDownload) {
        // BROWSABLE limits the intent to activities that accept browsable links. NEW_TASK opens
        // them outside this task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            if (isDownload) {
                Toast.makeText(this, R.string.toast_download_handoff, Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_no_external_app, Toast.LENGTH_SHORT).show();
        }
    }

    public void openPaymentApp(String url) {
        // Built like openExternalBrowser but with its own no-app toast and no hand-off toast.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.toast_no_payment_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void armOtaRollbackWatchdog() {
        // Any earlier post is removed first, so only one watchdog is pending, and re-arming
        // restarts the full delay.
        mainHandler.removeCallbacks(otaRollbackWatchdog);
        mainHandler.postDelayed(otaRollbackWatchdog, OTA_ROLLBACK_WATCHDOG_MS);
    }

    public void startBackgroundOtaCheckOnce() {
        // The flag is set before posting, so a second call during the 1200 ms delay also returns.
        if (otaCheckStarted) return;
        otaCheckStarted = true;
        
        mainHandler.postDelayed(() -> {
            // If the activity is finishing when the delay ends, the check is skipped and, because
            // the flag stays set, never retried by this instance.
            if (isFinishing() || isDestroyed()) return;
            OtaUpdater.startCheck(otaManager, false);
        }, 1200L);
    }

    private UnitValue requestOtaVerification() {
        // Returns at once; the verification itself runs on the main thread.
        mainHandler.post(() -> verifyPendingOta());
        return UnitValue.INSTANCE;
    }

    private UnitValue requestStagedOtaActivation() {
        mainHandler.post(() -> checkOtaAndLoad());
        return UnitValue.INSTANCE;
    }

    private UnitValue requestApkUpdate() {
        ApkUpdateInfo update = otaManager.shellUpdate;
        if (update != null) {
            // compareAndSet lets only one update start. A request made while one is in flight is
            // dropped, not queued.
            if (apkUpdater.busy.compareAndSet(false, true)) {
                apkUpdater.executor.execute(new DispatchRunnable(apkUpdater, 0, update));
            }
        }
        return UnitValue.INSTANCE;
    }

    private void checkOtaAndLoad() {
        // Activation and the status change happen under the manager's lock. Arming and loading
        // happen after it is released.
        boolean activated;
        synchronized (otaManager) {
            if (!otaManager.hasStagedUpdate()) {
                activated = false;
            } else {
                activated = otaManager.activateStagedSlot();
                if (activated) {
                    otaManager.status = "up_to_date";
                }
            }
        }
        if (activated) {
            armOtaRollbackWatchdog();
            // After a new slot is activated, the watchdog is armed and the start page reloaded, so
            // the new content must be verified within the delay or it is rolled back.
            loadInAppUrl(effectiveStartUrl());
        }
    }

    private void verifyPendingOta() {
        // The watchdog is cancelled before the flag is cleared. commit writes synchronously, so a
        // restart right after this sees the flag cleared.
        mainHandler.removeCallbacks(otaRollbackWatchdog);
        synchronized (otaManager) {
            if (otaManager.prefs.getBoolean("pending_verify", false)) {
                otaManager.prefs.edit().putBoolean("pending_verify", false).commit();
            }
        }
    }

    private void runOtaRollbackWatchdog() {
        // Skipped when the activity is finishing, because it would reload a page into a view that
        // is going away.
        if (isFinishing() || isDestroyed()) return;
        // When rollbackIfUnverified reports a rollback, the user is told and the start page is
        // reloaded from the restored content.
        if (otaManager.rollbackIfUnverified()) {
            Toast.makeText(this, R.string.toast_ota_rolled_back, Toast.LENGTH_LONG).show();
            loadInAppUrl(effectiveStartUrl());
        }
    }

    private void setupBackNavigation() {
        // The callback is tied to this activity's lifecycle, so it is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, new ListenerHolder(this));
    }

    /**
     * Returns false only for an IN_APP route whose parsed Uri also matches the allowed host and
     * port; every other route returns true. For example, an IN_APP URL with port 8443 fails
     * matchesAndroidUriAllowedHost and returns true.
     */
    public boolean handleMainFrameNavigation(String url, Uri targetUri, boolean isUserGesture) {
        String allowed = effectiveAllowedHost();
        UrlRouteKind route = UrlPolicy.classify(
                effectiveAllowedPort(),
                url,
                allowed,
                isUserGesture
        );

        switch (route) {
            case IN_APP:
                return !matchesAndroidUriAllowedHost(targetUri);

            case EXTERNAL_HTTP:
                // Plain http URLs go out like https ones, with no download hand-off toast.
                openExternalBrowser(url, false);
                return true;

            case EXTERNAL_HTTPS:
                openExternalBrowser(url, false);
                return true;

            case PAYMENT:
                openPaymentApp(url);
                return true;

            // Blocked schemes and any unlisted route return true with no other action.
            case BLOCKED_EXTERNAL_SCHEME:
                return true;

            default:
                return true;
        }
    }

    public boolean matchesAndroidUriAllowedHost(Uri targetUri) {
        String scheme = targetUri.getScheme();
        if (scheme == null) return false;
        if (!scheme.toLowerCase(Locale.ROOT).equals("https")) return false;
        if (targetUri.getUserInfo() != null) return false;

        String host = targetUri.getHost();
        if (host == null) return false;

        int schemePort = targetUri.getPort();
        int effectivePort = schemePort != -1 ? schemePort : FALLBACK_TRUSTED_PORT;
        
        String allowedHost = effectiveAllowedHost().toLowerCase(Locale.ROOT);
        return host.toLowerCase(Locale.ROOT).equals(allowedHost) && effectivePort == effectiveAllowedPort();
    }

    public int effectiveAllowedPort() {
        // Fixed at 443, so explicit non-default ports never count as in-app.
        return FALLBACK_TRUSTED_PORT;
    }

    /**
     * Two independent checks must both pass: the UrlPolicy classification and the android.net.Uri
     * host-and-port match. A null or blank URL fails at once.
     */
    public boolean isStrictInAppUrl(String targetUrl) {
        if (targetUrl == null || StringUtils.isBlank(targetUrl)) return false;

        String allowedHost = effectiveAllowedHost();
        UrlRouteKind route = UrlPolicy.classify(
                effectiveAllowedPort(),
                targetUrl,
                allowedHost,
                false
        );
        if (route != UrlRouteKind.IN_APP) return false;

        Uri targetUri = Uri.parse(targetUrl);
        return matchesAndroidUriAllowedHost(targetUri);
    }

    // Long presses are consumed everywhere except in editable text fields.
    public static boolean isNotEditTextHitTest(View view) {
        // A non-WebView view or a missing hit result counts as "not an edit field", so the long
        // press is consumed.
        WebView targetWebView = (view instanceof WebView) ? (WebView) view : null;
        Integer hitType = null;
        if (targetWebView != null) {
            WebView.HitTestResult hitTestResult = targetWebView.getHitTestResult();
            if (hitTestResult != null) {
                hitType = hitTestResult.getType();
            }
        }
        return hitType == null || hitType != WebView.HitTestResult.EDIT_TEXT_TYPE;
    }

    private void destroyCurrentWebView() {
        // The field is cleared before teardown, so callers see null even if a teardown step
        // throws. Exceptions are swallowed.
        if (webView == null) return;
        WebView current = webView;
        webView = null;
        try {
            current.stopLoading();
            // Clients and the download listener are replaced so the old view can no longer call
            // back into this activity.
            current.setWebChromeClient(null);
            current.setWebViewClient(new WebViewClient());
            current.setDownloadListener(null);
            ViewParent parent = current.getParent();
            // The view is detached from its parent before destroy is called.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(current);
            }
            current.destroy();
        } catch (Exception ignored) {
        }
    }

    private void applyInsetsPadding() {
        // Padding is applied only on API 30 and later, matching setupEdgeToEdgeSystemBars, which
        // draws edge to edge only there.
        if (Build.VERSION.SDK_INT < 30) return;

        InsetsListenerHelper.setInsetsListener(contentContainer, (v, windowInsets) -> {
            // 143: system bars, IME and display cutout
            InsetValues bars = windowInsets.compat.getInsets(143);
            // The padding goes on contentContainer, and returning CONSUMED keeps child views from
            // applying the same insets again.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsState.CONSUMED;
        });
        ViewCompatUtils.requestApplyInsets(contentContainer);
    }

    private void setupEdgeToEdgeSystemBars() {
        // Edge-to-edge is used only on API 30 and later. Below that, decorFitsSystemWindows is
        // true, so the else branch clears the layout flags. For example, on API 29 the flags are
        // removed from the current visibility.
        boolean edgeToEdge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        Window window = getWindow();
        boolean decorFitsSystemWindows = !edgeToEdge;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EdgeToEdgeCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
        } else {
            View decorView = window.getDecorView();
            int ui = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(decorFitsSystemWindows
                    ? ui & ~EDGE_TO_EDGE_LAYOUT_FLAGS
                    : ui | EDGE_TO_EDGE_LAYOUT_FLAGS);
        }

        // The cutout mode is applied on Android P and later, where display cutouts can be
        // configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            LayoutParamsHelper.applyCutoutMode(params);
            getWindow().setAttributes(params);
        }

        // Both bars use the WebView's background color. The light-bar appearance is cleared to
        // suit that dark color.
        getWindow().setStatusBarColor(0xFF070709);
        getWindow().setNavigationBarColor(0xFF070709);

        SystemBarsController controller = createSystemBarsController();
        controller.clearLightStatusBars();
        controller.clearLightNavigationBars();
    }

    public void setFullscreenSystemBars(boolean enabled) {
        // A new controller is built on each call; none is cached.
        SystemBarsController controller = createSystemBarsController();
        if (enabled) {
            // Bars are hidden and may be revealed briefly with transient behavior while in
            // fullscreen.
            controller.hideSystemBars();
            controller.setTransientBarsBehavior();
        } else {
            controller.showSystemBars();
        }
    }

    /**
     * Chooses a controller by SDK level: the Api30 class from API 30 on, the Api26 class from 26
     * to 29, and the Api30 class with a different final argument below 26.
     */
    private SystemBarsController createSystemBarsController() {
        Window window = getWindow();
        SystemBarsWindowWrapper wrapper = new SystemBarsWindowWrapper(getWindow().getDecorView());
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            return new SystemBarsControllerApi30(window, wrapper, 1);
        } else if (sdk >= Build.VERSION_CODES.O) {
            return new SystemBarsControllerApi26(window, wrapper, 0);
        } else {
            return new SystemBarsControllerApi30(window, wrapper, 0);
        }
    }

}
