package app.ota;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/*
 * Decides where a URL goes. https on the allowed host and port, without user info, stays in the
 * app; other http and https URLs go to the browser; payment-app schemes open the payment app when
 * the user asked for it; everything else, and any URL that cannot be parsed, is blocked.
 */
public final class UrlPolicy {
    private static final Set<String> PAYMENT_SCHEMES = new HashSet<>(Arrays.asList(
            "upi", "tez", "gpay", "phonepe", "paytmmp", "alipay", "alipays", "weixin"));
    private static final Set<String> BLOCKED_SCHEMES = new HashSet<>(Arrays.asList(
            "javascript", "data", "file", "content", "intent", "blob", "about", "vbscript", "android-app", "chrome"));

    public static boolean isBlocked(String url) {
        if (url == null) return true;
        String s = url.trim().toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        return s.isEmpty() || (colon > 0 && BLOCKED_SCHEMES.contains(s.substring(0, colon)));
    }

    public static UrlRouteKind classify(int allowedPort, String url, String allowedHost, boolean userGesture) {
        if (url == null || isBlocked(url)) return UrlRouteKind.BLOCKED_EXTERNAL_SCHEME;
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (Exception e) {
            return UrlRouteKind.BLOCKED_EXTERNAL_SCHEME;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https")) {
            String host = uri.getHost();
            int port = uri.getPort() == -1 ? 443 : uri.getPort();
            boolean sameHost = host != null && allowedHost != null && host.equalsIgnoreCase(allowedHost);
            if (sameHost && port == allowedPort && uri.getRawUserInfo() == null) return UrlRouteKind.IN_APP;
            return UrlRouteKind.EXTERNAL_HTTPS;
        }
        if (scheme.equals("http")) return UrlRouteKind.EXTERNAL_HTTP;
        if (PAYMENT_SCHEMES.contains(scheme) && userGesture) return UrlRouteKind.PAYMENT;
        return UrlRouteKind.BLOCKED_EXTERNAL_SCHEME;
    }
}
