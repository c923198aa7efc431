/*
 * Adapts a platform WindowInsets to the compat insets API, forwarding the consume and isConsumed
 * calls and caching the stable insets.
 */
package app.ota;

import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WindowInsetsImpl30 extends WindowInsetsBase {
    public InsetValues stableInsets;

    public WindowInsetsImpl30(CompatWindowInsets windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
        // Starts as null so the first getStableInsets call reads the platform values.
        this.stableInsets = null;
    }

    @Override
    @NonNull
    public CompatWindowInsets consumeStableInsets() {
        return CompatWindowInsets.toCompat(this.platformInsets.consumeStableInsets(), null);
    }

    @Override
    @NonNull
    public CompatWindowInsets consumeSystemWindowInsets() {
        return CompatWindowInsets.toCompat(this.platformInsets.consumeSystemWindowInsets(), null);
    }

    @Override
    @NonNull
    public final InsetValues getStableInsets() {
        // Stable insets are built once from the four platform values and then cached. A value
        // passed to setStableInsets replaces the cache, and passing null forces a rebuild.
        if (this.stableInsets == null) {
            WindowInsets inner = this.platformInsets;
            this.stableInsets = InsetValues.of(inner.getStableInsetLeft(), inner.getStableInsetTop(), inner.getStableInsetRight(), inner.getStableInsetBottom());
        }
        return this.stableInsets;
    }

    @Override
    public boolean isConsumed() {
        return this.platformInsets.isConsumed();
    }

    @Override
    public void setStableInsets(@Nullable InsetValues value) {
        this.stableInsets = value;
    }
}
