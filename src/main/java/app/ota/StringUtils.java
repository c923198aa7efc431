/*
 * Static string helpers: tests for blank text, prefixes and substrings, equality through
 * Objects.equals, and a split on several delimiters; none of them keeps state.
 */
package app.ota;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// Plain string helpers used by the shell's classes.
public final class StringUtils {
    /**
     * Both null and whitespace-only text count as blank, because trim removes every char up to
     * U+0020.
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static CharSequence trim(CharSequence text) {
        return text == null ? "" : text.toString().trim();
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && text.startsWith(prefix);
    }

    public static boolean contains(CharSequence text, String part, boolean ignoreCase) {
        if (text == null) return false;
        String s = text.toString();
        // Locale.ROOT keeps case folding independent of the device language; part must not be
        // null.
        return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : s.contains(part);
    }

    public static boolean containsChar(String text, char c) {
        return text != null && text.indexOf(c) >= 0;
    }

    public static String removePrefix(String text, String prefix) {
        // text must not be null, and only one leading copy of prefix is removed.
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static int lastIndexOf(String text, char c) {
        return text.lastIndexOf(c);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * At each index the delimiters are tried in array order, so a delimiter that is a prefix of
     * another must come later. For example, "a,,b;" split on "," and ";" gives a, empty, b, empty,
     * and empty text gives one empty part.
     */
    public static List<String> split(String text, String[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (String d : delimiters) {
                if (text.startsWith(d, i)) {
                    parts.add(text.substring(start, i));
                    start = i + d.length();
                    // Once the loop adds one, scanning resumes at start, so the matched delimiter
                    // is skipped.
                    i = start - 1;
                    break;
                }
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
