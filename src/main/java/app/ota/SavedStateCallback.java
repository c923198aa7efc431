/*
 * Once the context is ready, it prepares the activity's compat delegate, consumes the saved state
 * stored under "androidx:appcompat", and only then calls the delegate's onCreate.
 */
package app.ota;

import app.rast.shell.MainActivity;

public final class SavedStateCallback implements ContextReadyListener {
    public final MainActivity activity;

    public SavedStateCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReady(ContextSource source) {
        CompatDelegate delegate = this.activity.getDelegate();
        delegate.prepare();
        // Consuming the entry removes it from the registry, so a later lookup under this key
        // returns null.
        this.activity.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat");
        delegate.onCreate();
    }
}
