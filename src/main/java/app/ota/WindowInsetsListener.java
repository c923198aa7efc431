/*
 * Callback that gets a view and its insets and returns the insets to use.
 */
package app.ota;

import android.view.View;

public interface WindowInsetsListener {
    WindowInsetsData applyInsets(View view, WindowInsetsData insets);
}
