package app.ota;

import androidx.activity.ComponentActivity;

// The shell's activity base: androidx's ComponentActivity with the framework theme, no AppCompat.
public abstract class BaseActivity extends ComponentActivity {
    private final CompatDelegate delegate = new CompatDelegate();

    public CompatDelegate getDelegate() {
        return delegate;
    }
}
