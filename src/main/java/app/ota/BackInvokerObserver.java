package app.ota;

import android.app.Activity;
import android.os.Build;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public final class BackInvokerObserver {
    // Once the observed activity is created, hands its platform back dispatcher (API 33 and up) to
    // the OnBackPressedDispatcher, so system back gestures reach the dispatcher's callbacks.
    public static void addObserverForBackInvoker(LifecycleState state, OnBackPressedDispatcher dispatcher) {
        state.lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && source instanceof Activity) {
                dispatcher.setOnBackInvokedDispatcher(((Activity) source).getOnBackInvokedDispatcher());
            }
        });
    }
}
