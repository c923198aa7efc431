package app.ota;

import androidx.core.view.WindowInsetsCompat;

// Window insets as a listener receives and returns them.
public final class WindowInsetsData {
    public final CompatWindowInsets compat;

    public WindowInsetsData() {
        this(new WindowInsetsCompat.Builder().build());
    }

    public WindowInsetsData(WindowInsetsCompat insets) {
        this.compat = new CompatWindowInsets(insets);
    }
}
