/*
 * Supplies the parts for answering WebView requests on the app asset host. isAppAssetRequest
 * filters URLs. openStream reads a file from an OTA directory or a bundled asset under www/.
 * buildResponse wraps that stream with a MIME type and cache headers derived from the path.
 * fileExtension drives the MIME lookup, and jsonResponse builds small JSON replies that are
 * never cached.
 */
package app.ota;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.rast.shell.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Serves bundled assets and validated OTA files for app asset URLs.
public final class AssetRequestHandler {
    /**
     * Entries are lowercase to match fileExtension's output. apk and zip have no MIME_TYPES entry,
     * so buildResponse serves them as application/octet-stream.
     */
    public static final Set ALLOWED_EXTENSIONS = ActionBase.setOf(new String[]{"js", "mjs", "css", "map", "json", "png", "jpg", "jpeg", "webp", "ico", "svg", "webmanifest", "woff", "woff2", "ttf", "apk", "zip"});
    public final MainActivity activity;
    public final OtaUpdater otaManager;
    public final WebResolverCallback onBootReady;
    public final WebResolverCallback onApplyOta;
    public final WebResolverCallback onInstallApk;
    /**
     * MimeType is used here, and for the headers below, as a plain key/value pair.
     */
    public static final Object MIME_TYPES = MapUtils.mapOf(new MimeType("html", "text/html"), new MimeType("htm", "text/html"), new MimeType("js", "application/javascript"), new MimeType("mjs", "application/javascript"), new MimeType("css", "text/css"), new MimeType("json", "application/json"), new MimeType("svg", "image/svg+xml"), new MimeType("png", "image/png"), new MimeType("jpg", "image/jpeg"), new MimeType("jpeg", "image/jpeg"), new MimeType("webp", "image/webp"), new MimeType("ico", "image/x-icon"), new MimeType("webmanifest", "application/manifest+json"), new MimeType("woff", "font/woff"), new MimeType("woff2", "font/woff2"), new MimeType("ttf", "font/ttf"), new MimeType("txt", "text/plain"));

    public AssetRequestHandler(MainActivity activity, OtaUpdater otaUpdater, WebResolverCallback onBootReady, WebResolverCallback onApplyOta, WebResolverCallback onInstallApk) {
        // Only the updater is null-checked; the other arguments may be null.
        ActionBase.checkNotNullParameter(otaUpdater, "otaManager");
        this.activity = activity;
        this.otaManager = otaUpdater;
        this.onBootReady = onBootReady;
        this.onApplyOta = onApplyOta;
        this.onInstallApk = onInstallApk;
    }

    // Builds a 200 response with a MIME type from the extension; files under assets/ are cached long-term.
    public static WebResourceResponse buildResponse(String path, InputStream stream) {
        // An empty or unknown extension misses the map. For example, "x.apk" yields "apk", which
        // falls back to octet-stream.
        String mimeType = (String) ((Map) MIME_TYPES).get(fileExtension(path));
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // UTF-8 is declared for text, JavaScript, JSON and SVG types. For example, "image/svg+xml"
        // gets it through "svg", while "image/png" gets a null encoding.
        String encoding = (StringUtils.startsWith(mimeType, "text/") || StringUtils.contains(mimeType, "javascript", false) || StringUtils.contains(mimeType, "json", false) || StringUtils.contains(mimeType, "svg", false)) ? "utf-8" : null;
        // Only paths starting with assets/ get one-year immutable caching; all other paths must be
        // refetched.
        String cacheControl = StringUtils.startsWith(path, "assets/") ? "public, max-age=31536000, immutable" : "no-store";
        Map headers = MapUtils.mapOf(new MimeType("Cache-Control", cacheControl), new MimeType("X-Content-Type-Options", "nosniff"));
        return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, stream);
    }

    /**
     * Takes the segment after the last slash, then the lowercased text after its last dot. For
     * example, "assets/app.min.JS" becomes "app.min.JS" and returns "js".
     */
    public static String fileExtension(String path) {
        int slash = StringUtils.lastIndexOf(path, '/');
        if (slash >= 0) {
            path = path.substring(slash + 1);
            ActionBase.checkNotNullExpressionValue(path, "substring(...)");
        }
        int dot = StringUtils.lastIndexOf(path, '.');
        // A missing dot (-1), a leading dot as in ".env" (0), or a trailing dot as in "a." returns
        // an empty string.
        if (dot <= 0 || dot >= path.length() - 1) {
            return "";
        }
        String substring = path.substring(dot + 1);
        ActionBase.checkNotNullExpressionValue(substring, "substring(...)");
        String lowerCase = substring.toLowerCase(Locale.ROOT);
        ActionBase.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    public static boolean isAppAssetRequest(WebResourceRequest request) {
        ActionBase.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        if (url == null) {
            return false;
        }
        // Requires exactly the https scheme and this host; a null URL or any other scheme or host
        // returns false.
        return StringUtils.areEqual(url.getScheme(), "https") && StringUtils.areEqual(url.getHost(), "appassets.androidplatform.net");
    }

    // Opens a file inside the OTA directory (rejecting paths that escape it), or a bundled www asset.
    public final InputStream openStream(File otaDir, String path) throws IOException {
        // When an OTA directory is given, bundled assets are never consulted, even if the file is
        // missing there.
        if (otaDir != null) {
            File file = new File(otaDir, path);
            // The trailing separator stops a sibling directory such as "ota2" from passing a
            // prefix check against "ota".
            String otaDirPath = otaDir.getCanonicalPath() + File.separator;
            // Directories and missing files return null before canonicalization.
            if (!file.isFile()) {
                return null;
            }
            String canonicalPath = file.getCanonicalPath();
            ActionBase.checkNotNullExpressionValue(canonicalPath, "getCanonicalPath(...)");
            // Canonicalization resolves ".." and symbolic links. A path such as "../x" resolves
            // outside the directory and returns null.
            if (StringUtils.startsWith(canonicalPath, otaDirPath)) {
                return new FileInputStream(file);
            }
            return null;
        }
        try {
            // Any failure to open the bundled asset, including a missing file, becomes null.
            return this.activity.getAssets().open("www/".concat(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The body is sent as UTF-8 bytes. Status 200 and 403 get their usual reason phrases; every
     * other status, such as 404, is labelled Not Found.
     */
    public static WebResourceResponse jsonResponse(int status, String body) {
        String reasonPhrase;
        byte[] bytes = body.getBytes(TextCharsets.UTF_8);
        ActionBase.checkNotNullExpressionValue(bytes, "getBytes(...)");
        switch (status) {
            case 200:
                reasonPhrase = "OK";
                break;
            case 403:
                reasonPhrase = "Forbidden";
                break;
            default:
                reasonPhrase = "Not Found";
                break;
        }
        // These headers forbid caching more strongly than buildResponse's no-store.
        return new WebResourceResponse("application/json", "utf-8", status, reasonPhrase, MapUtils.mapOf(new MimeType("Cache-Control", "no-store, no-cache, must-revalidate"), new MimeType("X-Content-Type-Options", "nosniff")), new ByteArrayInputStream(bytes));
    }
}
