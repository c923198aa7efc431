/*
 * Routes the WebView's page, error, navigation and request callbacks into the owning MainActivity,
 * reading and updating its flags (hasActiveError, initialPageCommitted, lastValidInAppUrl) and its
 * OTA updater. Page commit and finish reveal the WebView only for strict in-app URLs with no
 * active error, and a finish of that kind also starts the background OTA check. Main-frame
 * failures first try an OTA rollback and reload the start URL. When no rollback happens, they show
 * a native error screen classed as network or TLS. Bundled-origin requests are served locally:
 * fixed paths act as a JSON bridge to the updater, other paths are read from the active OTA slot
 * or the bundled assets, and unknown routes fall back to index.html.
 */
package app.ota;

import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.rast.shell.R;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the activity reference; every flag and helper these callbacks use lives on that
 * activity, so a client instance is bound to one MainActivity.
 */
public final class ShellWebViewClient2 extends WebViewClient {
    public final app.rast.shell.MainActivity activity;

    public ShellWebViewClient2(app.rast.shell.MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageCommitVisible(@NonNull WebView view, String url) {
        ActionBase.checkParameter(view, "view");
        super.onPageCommitVisible(view, url);
        app.rast.shell.MainActivity activity = this.activity;
        // Both commit and finish can reveal the WebView, whichever fires first; neither reveals it
        // while an error screen is active or for a URL that fails isStrictInAppUrl.
        if (!activity.hasActiveError && activity.isStrictInAppUrl(url)) {
            activity.initialPageCommitted = true;
            activity.revealWebView();
        }
    }

    @Override
    public final void onPageFinished(@NonNull WebView view, String url) {
        ActionBase.checkParameter(view, "view");
        super.onPageFinished(view, url);
        app.rast.shell.MainActivity activity = this.activity;
        View progress = activity.topProgress;
        if (progress == null) {
            ActionBase.throwUninitialized("topProgress");
            throw null;
        }
        // Hides the progress bar for every finished page, failed or off-app ones included, before
        // the in-app check below.
        progress.setVisibility(View.GONE);
        if (!activity.hasActiveError && activity.isStrictInAppUrl(url)) {
            ActionBase.checkNotNull(url);
            // Only a finished, error-free in-app page is recorded here, and onRenderProcessGone
            // reloads this URL after a renderer crash.
            activity.lastValidInAppUrl = url;
            activity.initialPageCommitted = true;
            activity.revealWebView();
            // Requested after the page is revealed, so the OTA check is started from a
            // successfully loaded in-app page.
            activity.startBackgroundOtaCheckOnce();
        }
    }

    @Override
    public final void onReceivedError(
            @NonNull WebView view,
            @NonNull WebResourceRequest request,
            @NonNull WebResourceError error
    ) {
        ActionBase.checkParameter(view, "view");
        ActionBase.checkParameter(request, "request");
        ActionBase.checkParameter(error, "error");
        // Subresource and sub-frame failures are ignored; only the main document can bring up the
        // error screen.
        if (!request.isForMainFrame()) return;

        CharSequence desc = error.getDescription();
        String description = desc != null ? desc.toString() : "";
        // A description containing ERR_ABORTED, in any letter case, is not treated as a failure,
        // so no error screen or rollback follows.
        if (StringUtils.contains(description, "ERR_ABORTED", true)) return;

        app.rast.shell.MainActivity activity = this.activity;
        app.ota.OtaUpdater updater = activity.otaManager;
        if (updater == null) {
            ActionBase.throwUninitialized("otaManager");
            throw null;
        }
        // A main-frame failure first lets rollbackIfUnverified drop an unverified OTA bundle. When
        // it reports a rollback, the pending otaRollbackWatchdog is removed from mainHandler, a
        // toast is shown, and the start URL is loaded instead of the error screen.
        if (updater.rollbackIfUnverified()) {
            Handler handler = activity.mainHandler;
            Runnable r = activity.otaRollbackWatchdog;
            handler.removeCallbacks(r);
            Toast.makeText(activity, R.string.toast_ota_rolled_back, Toast.LENGTH_LONG).show();
            activity.loadInAppUrl(activity.effectiveStartUrl());
            return;
        }

        // TLS is chosen when the code is ERROR_FAILED_SSL_HANDSHAKE or the description contains
        // CERT or SSL in any case. For example, net::ERR_CERT_DATE_INVALID gives TLS and
        // net::ERR_NAME_NOT_RESOLVED gives NETWORK.
        app.ota.ErrorKind kind =
                (error.getErrorCode() != WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                        && !StringUtils.contains(description, "CERT", true)
                        && !StringUtils.contains(description, "SSL", true))
                ? app.ota.ErrorKind.NETWORK
                : app.ota.ErrorKind.TLS;
        Uri url = request.getUrl();
        // The failing URL is passed as a string when the request has one, otherwise null.
        activity.showNativeError(kind, url != null ? url.toString() : null);
    }

    @Override
    public final void onReceivedHttpError(
            @NonNull WebView view,
            @NonNull WebResourceRequest request,
            @NonNull WebResourceResponse errorResponse
    ) {
        ActionBase.checkParameter(view, "view");
        ActionBase.checkParameter(request, "request");
        ActionBase.checkParameter(errorResponse, "errorResponse");
        if (!request.isForMainFrame()) return;
        // Only 502, 503 and 504 on the main frame show the network error; other statuses such as
        // 404 or 500 do nothing here, so the server's own page stays displayed.
        switch (errorResponse.getStatusCode()) {
            case 502:
            case 503:
            case 504:
                Uri url = request.getUrl();
                this.activity.showNativeError(
                        app.ota.ErrorKind.NETWORK, url != null ? url.toString() : null
                );
                break;
            default:
                break;
        }
    }

    @Override
    public final void onReceivedSslError(
            @NonNull WebView view,
            @NonNull SslErrorHandler handler,
            @NonNull SslError error
    ) {
        ActionBase.checkParameter(view, "view");
        ActionBase.checkParameter(handler, "handler");
        ActionBase.checkParameter(error, "error");
        // Every certificate error is refused with no user override: cancel() rejects the
        // connection, stopLoading() halts the page, and the TLS error screen gets the failing URL.
        handler.cancel();
        view.stopLoading();
        this.activity.showNativeError(app.ota.ErrorKind.TLS, error.getUrl());
    }

    @Override
    public final boolean onRenderProcessGone(
            @NonNull WebView view,
            @NonNull RenderProcessGoneDetail detail
    ) {
        ActionBase.checkParameter(view, "view");
        ActionBase.checkParameter(detail, "detail");

        app.rast.shell.MainActivity activity = this.activity;
        // Recovery runs in this order: leave fullscreen, roll back any unverified OTA, mount a
        // fresh WebView, then reload the last good in-app URL.
        activity.exitFullscreen();
        app.ota.OtaUpdater otaManager = activity.otaManager;
        if (otaManager == null) {
            ActionBase.throwUninitialized("otaManager");
            throw null;
        }
        // Unlike onReceivedError, a rollback here does not load the start URL; the reload below
        // uses lastValidInAppUrl in both cases.
        if (otaManager.rollbackIfUnverified()) {
            Handler handler = activity.mainHandler;
            Runnable watchdog = activity.otaRollbackWatchdog;
            handler.removeCallbacks(watchdog);
        }
        activity.mountHardenedWebView();
        Toast.makeText(activity, R.string.toast_renderer_recovered, Toast.LENGTH_SHORT).show();
        activity.loadInAppUrl(activity.lastValidInAppUrl);
        // Returning true tells WebView the crash was handled so the app process is not killed; the
        // crashed WebView cannot be reused, which is why a new one is mounted above.
        return true;
    }

    @Nullable
    @Override
    public final WebResourceResponse shouldInterceptRequest(
            @NonNull WebView view,
            @NonNull WebResourceRequest request
    ) {
        // Any exception, including the checked JSONException thrown by the JSON builders, is
        // rethrown unchanged through sneakyThrow rather than turned into an error response.
        try {
            ActionBase.checkParameter(view, "view");
            ActionBase.checkParameter(request, "request");
            if (this.activity.bundledWebResolver == null) {
                ActionBase.throwUninitialized("bundledWebResolver");
                throw null;
            }
            // Requests that isAppAssetRequest does not claim go to the default implementation,
            // which lets WebView load them normally.
            if (!AssetRequestHandler.isAppAssetRequest(request)) {
                return super.shouldInterceptRequest(view, request);
            }
            AssetRequestHandler handler = this.activity.bundledWebResolver;
            if (handler == null) {
                ActionBase.throwUninitialized("bundledWebResolver");
                throw null;
            }
            Uri url = request.getUrl();
            if (url == null || !AssetRequestHandler.isAppAssetRequest(request)) {
                return null;
            }
            String path = url.getPath();
            // A URL with no path is treated as the root, which later maps to index.html.
            if (path == null) {
                path = "/";
            }
            // Reject traversal and malformed paths before touching the bundle.
            if (StringUtils.contains(path, "..", false)
                    || StringUtils.containsChar(path, '\\')
                    || StringUtils.containsChar(path, '\0')) {
                return AssetRequestHandler.jsonResponse(403, "{\"e\":\"forbidden\"}");
            }

            // Answers with one JSON object holding the shell version (fixed at code 4, name
            // 1.0.3), the web version, the gateways, config mirrors, DNS rescue domains and config
            // public keys.
            if (path.equals("/__rast_boot.json")) {
                OtaUpdater updater = handler.otaManager;
                JSONObject boot = new JSONObject();
                boot.put("bundled", true);
                boot.put("shellVersionCode", OtaUpdater.SHELL_VERSION_CODE);
                boot.put("shellVersionName", "1.0.3");
                boot.put("webVersionCode", updater.activeVersionCode());
                boot.put("webVersionName", updater.activeVersionName());
                String storedGateways = updater.prefs.getString("verified_gateways_json", "");
                // A null stored value becomes an empty string so dedupeGateways always receives a
                // string.
                if (storedGateways == null) {
                    storedGateways = "";
                }
                String defaultGateways =
                        EmbeddedStrings.decode(ActionBase.defaultGatewaysData, ActionBase.defaultGatewaysKey);
                JSONArray gateways = OtaUpdater.dedupeGateways(storedGateways);
                // Fall back to the built-in gateways until verified ones are stored.
                boot.put("gateways", gateways.length() <= 0 ? OtaUpdater.dedupeGateways(defaultGateways) : gateways);
                JSONArray mirrors = new JSONArray();
                // Mirrors and rescue domains are copied one element at a time into fresh
                // JSONArrays.
                Iterator mirrorIterator = updater.verifiedConfigMirrors().iterator();
                while (mirrorIterator.hasNext()) {
                    mirrors.put((String) mirrorIterator.next());
                }
                boot.put("configMirrors", mirrors);
                JSONArray rescueDomains = new JSONArray();
                Iterator domainIterator = updater.dnsRescueDomains().iterator();
                while (domainIterator.hasNext()) {
                    rescueDomains.put((String) domainIterator.next());
                }
                boot.put("dnsRescueDomains", rescueDomains);
                JSONArray pubKeys = new JSONArray();
                for (String key : ActionBase.configPubKeys()) {
                    pubKeys.put(key);
                }
                boot.put("configPubKeys", pubKeys);
                String body = boot.toString();
                ActionBase.checkExpression(body, "toString(...)");
                return AssetRequestHandler.jsonResponse(200, body);
            }

            if (path.equals("/__rast_native/update-status")) {
                OtaUpdater updater = handler.otaManager;
                JSONObject status = new JSONObject();
                status.put("bundled", true);
                status.put("shellVersionCode", OtaUpdater.SHELL_VERSION_CODE);
                status.put("shellVersionName", "1.0.3");
                status.put("webVersionCode", updater.activeVersionCode());
                status.put("webVersionName", updater.activeVersionName());
                ApkUpdateInfo apk = updater.shellUpdate;
                boolean otaStaged = updater.hasStagedUpdate();
                // state stays apk_available when an APK is known and is either forced or needs a
                // shell newer than 4. Otherwise a staged OTA gives ota_ready, no APK gives the
                // updater's own status, and a compatible unforced APK stays apk_available.
                // Example: force false with minShellVersionCode 5 gives apk_available even with an
                // OTA staged; minShellVersionCode 3 with an OTA staged gives ota_ready.
                String state = "apk_available";
                if (apk == null || !apk.force && OtaUpdater.SHELL_VERSION_CODE >= apk.minShellVersionCode) {
                    if (otaStaged) {
                        state = "ota_ready";
                    } else if (apk == null) {
                        state = updater.status;
                    }
                }
                status.put("state", state);
                // Staged OTA details are read directly from prefs, defaulting to 0 and to empty
                // strings.
                if (otaStaged) {
                    status.put("otaVersionCode", updater.prefs.getInt("staged_ver_code", 0));
                    String stagedName = updater.prefs.getString("staged_ver_name", "");
                    status.put("otaVersionName", stagedName == null ? "" : stagedName);
                    String stagedNotes = updater.prefs.getString("staged_notes", "");
                    status.put("otaNotes", stagedNotes != null ? stagedNotes : "");
                }
                if (apk != null) {
                    status.put("apkVersionCode", apk.versionCode);
                    status.put("apkVersionName", apk.versionName);
                    status.put("apkNotes", apk.notes);
                    // apkForce uses the same test that pins state to apk_available: the APK is
                    // flagged force or its minimum shell code exceeds 4.
                    status.put("apkForce", apk.force || OtaUpdater.SHELL_VERSION_CODE < apk.minShellVersionCode);
                }
                // errorMessage is added only when the state is error and the message is not blank.
                if (ActionBase.areEqual(state, "error") && !StringUtils.isBlank(updater.statusDetail)) {
                    status.put("errorMessage", updater.statusDetail);
                }
                String body = status.toString();
                ActionBase.checkExpression(body, "toString(...)");
                return AssetRequestHandler.jsonResponse(200, body);
            }

            // These endpoints trigger an action and answer ok straight away; the response does not
            // report whether the action succeeded.
            if (path.equals("/__rast_native/boot-ready")) {
                handler.onBootReady.invoke();
                return AssetRequestHandler.jsonResponse(200, "{\"ok\":true}");
            }

            if (path.equals("/__rast_native/check-update")) {
                OtaUpdater.startCheck(handler.otaManager, true);
                return AssetRequestHandler.jsonResponse(200, "{\"ok\":true}");
            }

            if (path.equals("/__rast_native/apply-ota")) {
                handler.onApplyOta.invoke();
                return AssetRequestHandler.jsonResponse(200, "{\"ok\":true}");
            }

            if (path.equals("/__rast_native/install-apk")) {
                handler.onInstallApk.invoke();
                return AssetRequestHandler.jsonResponse(200, "{\"ok\":true}");
            }

            if (path.equals("/__rast_native/dns-rescue")) {
                String sinceParam = url.getQueryParameter("since");
                // A missing or unparseable since becomes 0, so any stored sequence above 0 counts
                // as newer. For example, since=abc with last_config_seq 7 and stored gateways
                // returns the stored config with seq 7.
                long since = 0L;
                if (sinceParam != null) {
                    try {
                        since = Long.parseLong(sinceParam);
                    } catch (NumberFormatException e) {
                        since = 0L;
                    }
                }
                OtaUpdater updater = handler.otaManager;
                SharedPreferences prefs = updater.prefs;
                long lastSeq = prefs.getLong("last_config_seq", 0L);
                String body = null;
                // Hand back the stored config when it is newer than what the page already has.
                if (since >= 0L && lastSeq > since) {
                    String storedGateways = prefs.getString("verified_gateways_json", "");
                    JSONArray gateways = OtaUpdater.dedupeGateways(storedGateways != null ? storedGateways : "");
                    if (gateways.length() > 0) {
                        JSONArray mirrors = new JSONArray();
                        Iterator mirrorIterator = updater.verifiedConfigMirrors().iterator();
                        while (mirrorIterator.hasNext()) {
                            mirrors.put((String) mirrorIterator.next());
                        }
                        body = new JSONObject().put("rescued", true).put("seq", lastSeq).put("gateways", gateways)
                                .put("configMirrors", mirrors).toString();
                        ActionBase.checkExpression(body, "toString(...)");
                    }
                }
                // An active rescue runs when the page is already current, since is negative, or no
                // gateways are stored. A successful rescue also starts an update check and returns
                // the rescue JSON unchanged.
                if (body == null) {
                    JSONObject rescued = updater.resolveDnsRescue(true);
                    if (rescued != null) {
                        OtaUpdater.startCheck(updater, false);
                        body = rescued.toString();
                        ActionBase.checkExpression(body, "toString(...)");
                    } else {
                        // configured reports whether any rescue domains exist, which separates a
                        // failed rescue from one with nothing to try.
                        body = new JSONObject().put("rescued", false)
                                .put("configured", !updater.dnsRescueDomains().isEmpty()).toString();
                        ActionBase.checkExpression(body, "toString(...)");
                    }
                }
                return AssetRequestHandler.jsonResponse(200, body);
            }

            // The path is trimmed and one leading slash is removed, so "/" and an empty path
            // become index.html and "/app.js" becomes app.js.
            String assetPath = StringUtils.removePrefix(StringUtils.trim(path).toString(), "/");
            if (assetPath.length() == 0) {
                assetPath = "index.html";
            }
            OtaUpdater updater = handler.otaManager;
            File slotDir = null;
            // The slot lookup and any reset run under the updater's monitor, so they don't
            // interleave with other code synchronized on the same updater.
            synchronized (updater) {
                String slot = updater.prefs.getString("active_slot", "");
                if (slot == null) {
                    slot = "";
                }
                int activeVersion = updater.prefs.getInt("active_ver_code", 0);
                // A slot is used only if one is named, active_ver_code is above 10311, and its
                // entry file exists. In every other case slotDir stays null.
                if (slot.length() != 0 && activeVersion > OtaUpdater.DEFAULT_VERSION_CODE) {
                    File candidate = updater.slotFile(slot);
                    if (FileUtils.entryFile(candidate).isFile()) {
                        slotDir = candidate;
                    } else {
                        // The active slot is broken: go back to the bundled web version.
                        updater.prefs.edit().putString("active_slot", "").putInt("active_ver_code", OtaUpdater.DEFAULT_VERSION_CODE)
                                .putString("active_ver_name", "1.0.3-r11")
                                .putBoolean("pending_verify", false).commit();
                    }
                }
            }
            // openStream receives the slot directory or null, and a null stream means the file
            // could not be opened there.
            InputStream stream = handler.openStream(slotDir, assetPath);
            if (stream != null) {
                return AssetRequestHandler.buildResponse(assetPath, stream);
            }
            String extension = AssetRequestHandler.fileExtension(assetPath);
            // Unknown non-asset paths are app routes and get the single-page entry point.
            if (!StringUtils.startsWith(assetPath, "assets/") && !AssetRequestHandler.ALLOWED_EXTENSIONS.contains(extension)) {
                InputStream index = handler.openStream(slotDir, "index.html");
                return index != null ? AssetRequestHandler.buildResponse("index.html", index)
                        : AssetRequestHandler.jsonResponse(404, "{\"e\":\"bundle_missing\"}");
            }
            // A missing file under assets/ or with a known asset extension gets a plain 404
            // instead of the entry page, for example assets/app.js.
            return AssetRequestHandler.jsonResponse(404, "{\"e\":\"not_found\"}");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(
            @NonNull WebView view,
            @NonNull WebResourceRequest request
    ) {
        ActionBase.checkParameter(view, "view");
        ActionBase.checkParameter(request, "request");
        Uri url = request.getUrl();
        // A request without a URL is blocked.
        if (url == null) return true;
        String rawUrl = url.toString();
        ActionBase.checkExpression(rawUrl, "toString(...)");
        if (!request.isForMainFrame()) {
            // Sub-frames may only load plain https URLs with a host and no user info.
            boolean allowed = false;
            if (!StringUtils.isBlank(rawUrl)) {
                String trimmed = StringUtils.trim(rawUrl).toString();
                // UrlPolicy.isBlocked is consulted before parsing; a URL it blocks is refused.
                if (!UrlPolicy.isBlocked(trimmed)) {
                    URI uri;
                    try {
                        uri = new URI(trimmed);
                    } catch (Exception e) {
                        // An unparseable URI returns true, which blocks it because allowed is
                        // still false.
                        return !allowed;
                    }
                    String scheme = uri.getScheme();
                    String lowerScheme;
                    if (scheme != null) {
                        lowerScheme = scheme.toLowerCase(Locale.ROOT);
                        ActionBase.checkExpression(lowerScheme, "toLowerCase(...)");
                    } else {
                        lowerScheme = null;
                    }
                    if (ActionBase.areEqual(lowerScheme, "https") && uri.getRawUserInfo() == null) {
                        String host = uri.getHost();
                        if (host != null && !StringUtils.isBlank(host)) {
                            allowed = true;
                        }
                    }
                }
            }
            // Returning true cancels the sub-frame load, so the result is the inverse of allowed.
            return !allowed;
        }
        // Main-frame navigations are decided by the activity, which also gets whether a user
        // gesture started them.
        return this.activity.handleMainFrameNavigation(rawUrl, url, request.hasGesture());
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
