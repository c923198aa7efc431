package app.ota;

// A function of no arguments.
public interface Invokable {
    Object invoke();
}
