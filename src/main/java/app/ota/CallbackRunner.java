/*
 * Wraps a target object with an arity code as a no-argument callback, and invoke chooses the
 * action from that code.
 */
package app.ota;

import androidx.activity.OnBackPressedDispatcher;

public final class CallbackRunner extends LambdaBase implements Invokable {
    public final int arity;
    public final Object target;

    public CallbackRunner(int arity, Object target) {
        super(0);
        this.arity = arity;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Arities 0 and 2 press back on the target dispatcher and 1 cancels its back gesture, each
        // returning UnitValue.INSTANCE. Any other value casts the target to HostComponent and
        // returns what Factories.create builds.
        switch (this.arity) {
            case 0:
                ((OnBackPressedDispatcher) this.target).onBackPressed();
                return UnitValue.INSTANCE;
            case 1:
                ((OnBackPressedDispatcher) this.target).dispatchOnBackCancelled();
                return UnitValue.INSTANCE;
            case 2:
                ((OnBackPressedDispatcher) this.target).onBackPressed();
                return UnitValue.INSTANCE;
            default:
                return Factories.create((HostComponent) this.target);
        }
    }
}
