package app.ota;

import androidx.lifecycle.Lifecycle;

// The lifecycle that a back-invoker callback observes.
public final class LifecycleState {
    public final Lifecycle lifecycle;

    public LifecycleState(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
