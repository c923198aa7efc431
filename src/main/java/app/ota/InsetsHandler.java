/*
 * Abstract base that exposes a WindowInsetsData and is bound to and unbound from InsetValues; the
 * no-argument constructor supplies a fresh WindowInsetsData.
 */
package app.ota;

public abstract class InsetsHandler {
    public InsetsHandler(WindowInsetsData insets) {
    }

    public InsetsHandler() {
        this(new WindowInsetsData());
    }

    public abstract WindowInsetsData getInsets();

    public abstract void onBind(InsetValues insets);

    public abstract void onUnbind(InsetValues insets);

    public final void reset() {
    }
}
