/*
 * The built-in gateway list is hidden data that this repository does not hold: decode decodes
 * nothing and returns an empty string.
 */
package app.ota;

public final class EmbeddedStrings {
    public static String decode(String data, String key) {
        return "";
    }
}
