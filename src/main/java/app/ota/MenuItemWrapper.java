package app.ota;

import android.view.MenuItem;

// Hands a menu item to a listener; the framework's item is already the type listeners take.
public final class MenuItemWrapper {
    public MenuItem wrap(MenuItem item) {
        return item;
    }
}
