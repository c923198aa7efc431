package app.ota;

import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsState {
    // Returned by a listener that used the insets up, so that children do not apply them again.
    public static final WindowInsetsData CONSUMED = new WindowInsetsData(WindowInsetsCompat.CONSUMED);
}
