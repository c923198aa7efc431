package app.ota;

// One-shot routing state shared by a popup's clients: the first callback to route sets handled.
public final class NavigationState {
    public boolean handled;
    public boolean destroyed;
}
