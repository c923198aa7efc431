/*
 * Copies any iterable into a new ArrayList in iteration order; a null argument throws
 * NullPointerException.
 */
package app.ota;

import java.util.ArrayList;
import java.util.List;

public final class CollectionToList {
    public static <T> List<T> toList(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }
}
