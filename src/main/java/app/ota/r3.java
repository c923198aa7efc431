package app.ota;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public final class r3 {
    // Runs the callback's first action when the observed lifecycle is destroyed.
    public static void _access$addObserverForBackInvoker(LifecycleState state, androidx.activity.a callback) {
        state.lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) callback.c();
        });
    }
}
