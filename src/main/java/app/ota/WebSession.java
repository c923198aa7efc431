package app.ota;

// The menu that a popup shows.
public final class WebSession {
    public final android.view.Menu menu;

    public WebSession(android.view.Menu menu) {
        this.menu = menu;
    }
}
