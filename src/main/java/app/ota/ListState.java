/*
 * Immutable holder of an item list and an enabled flag, built by passing 2 to the StateHolder
 * constructor.
 */
package app.ota;

import java.util.List;

public final class ListState extends StateHolder {
    public final List items;
    public final boolean enabled;

    public ListState(List list, boolean enabled) {
        super(2);
        this.items = list;
        this.enabled = enabled;
    }
}
