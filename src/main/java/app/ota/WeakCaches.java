/*
 * Shares one synchronized map whose entries disappear once their keys become unreachable.
 */
package app.ota;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class WeakCaches {
    public static final Map weakCache = Collections.synchronizedMap(new WeakHashMap());
}
