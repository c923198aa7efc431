package app.ota;

// Base of small immutable state holders; kind tells which holder it is.
public abstract class T6 {
    public final int kind;

    protected T6(int kind) {
        this.kind = kind;
    }
}
