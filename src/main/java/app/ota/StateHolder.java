package app.ota;

// Base of small immutable state holders; kind tells which holder it is.
public abstract class StateHolder {
    public final int kind;

    protected StateHolder(int kind) {
        this.kind = kind;
    }
}
