/*
 * Base for the system bars controllers: subclasses hide, show and restyle the bars of the window
 * they hold. A static helper reports whether an HTTP proxy is configured.
 */
package app.ota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.view.Window;

// Shows, hides and styles the system bars; detectProxy reports a system proxy.
public abstract class SystemBarsController {
    public final Window window;
    public final SystemBarsWindowWrapper wrapper;

    protected SystemBarsController(Window window, SystemBarsWindowWrapper wrapper) {
        this.window = window;
        this.wrapper = wrapper;
    }

    public abstract void hideSystemBars();

    public abstract void showSystemBars();

    public abstract void setTransientBarsBehavior();

    public abstract void clearLightStatusBars();

    public abstract void clearLightNavigationBars();

    /**
     * Immutable result of detectProxy.
     */
    public static final class ProxyState {
        public final boolean detected;

        public ProxyState(boolean detected) {
            this.detected = detected;
        }
    }

    // A proxy set in the http(s).proxyHost properties or as the system's default proxy.
    public static ProxyState detectProxy(Context context) {
        String http = System.getProperty("http.proxyHost");
        String https = System.getProperty("https.proxyHost");
        boolean detected = !StringUtils.isBlank(http) || !StringUtils.isBlank(https);
        // The ConnectivityManager is queried only when neither property names a host.
        if (!detected) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
            // A missing manager, no default proxy, or a blank proxy host all report no proxy.
            detected = proxy != null && !StringUtils.isBlank(proxy.getHost());
        }
        return new ProxyState(detected);
    }
}
