package app.ota;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import app.rast.shell.MainActivity;

// Saves the compat delegate's state under "androidx:appcompat"; the framework theme keeps none.
public final class AppCompatSavedStateProvider implements SavedStateRegistry.SavedStateProvider {
    public final MainActivity activity;

    public AppCompatSavedStateProvider(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }
}
