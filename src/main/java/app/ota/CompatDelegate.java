package app.ota;

/*
 * The activity's compat delegate. With the framework theme and views there is nothing to install:
 * it only records that it was prepared and created.
 */
public final class CompatDelegate {
    public boolean prepared;
    public boolean created;

    public void prepare() {
        prepared = true;
    }

    public void onCreate() {
        created = true;
    }
}
