/*
 * Builds an insertion-ordered map from key/value pairs; when a key repeats, the later value wins
 * but the key keeps its first position.
 */
package app.ota;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    public static Map<String, String> mapOf(MimeType... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (MimeType pair : pairs) map.put(pair.key, pair.value);
        return map;
    }
}
