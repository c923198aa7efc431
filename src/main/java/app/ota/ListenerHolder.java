/*
 * Holds a copy-on-write listener list and an owner whose type decides the mode and flag: an
 * activity gives mode 1 and flag true, settings give mode 0 and flag false.
 */
package app.ota;

import app.rast.shell.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerHolder {
    public ListenerCallback callback;
    public boolean flag;
    public final CopyOnWriteArrayList listeners;
    public int mode;
    public Object owner;

    public ListenerHolder(MainActivity activity) {
        this(true);
        this.mode = 1;
        this.owner = activity;
    }

    public ListenerHolder(BaseSettings settings) {
        this(false);
        this.mode = 0;
        this.owner = settings;
    }

    public ListenerHolder(boolean z) {
        this.flag = z;
        this.listeners = new CopyOnWriteArrayList();
    }
}
