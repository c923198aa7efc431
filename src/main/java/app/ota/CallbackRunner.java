/*
 * Wraps a target object with an arity code as a no-argument callback, and invoke chooses the
 * action from that code.
 */
package app.ota;

import app.ota.LambdaBase;
import app.ota.Invokable;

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
        // Arities 0 and 2 call c on the target and 1 calls b, each returning UnitValue.INSTANCE.
        // Any other value casts the target to HostComponent and returns what Factories.create
        // builds.
        switch (this.arity) {
            case 0:
                androidx.activity.a backCallback = (androidx.activity.a) this.target;
                backCallback.c();
                return UnitValue.INSTANCE;
            case 1:
                androidx.activity.a fileCallback = (androidx.activity.a) this.target;
                fileCallback.b();
                return UnitValue.INSTANCE;
            case 2:
                androidx.activity.a fileCleared = (androidx.activity.a) this.target;
                fileCleared.c();
                return UnitValue.INSTANCE;
            default:
                HostComponent host = (HostComponent) this.target;
                return Factories.create(host);
        }
    }
}
