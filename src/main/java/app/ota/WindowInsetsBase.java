/*
 * Base for the insets implementations, one per platform level. Each holds the CompatWindowInsets
 * it serves and the platform WindowInsets, reads stable insets, and hands back a
 * CompatWindowInsets when insets are consumed.
 */
package app.ota;

import android.view.WindowInsets;

// Window insets over the platform's WindowInsets, for one platform level.
public abstract class WindowInsetsBase {
    public final CompatWindowInsets host;
    public final WindowInsets platformInsets;

    protected WindowInsetsBase(CompatWindowInsets host, WindowInsets platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    public abstract CompatWindowInsets consumeStableInsets();

    public abstract CompatWindowInsets consumeSystemWindowInsets();

    public abstract InsetValues getStableInsets();

    public abstract boolean isConsumed();

    public abstract void setStableInsets(InsetValues value);
}
