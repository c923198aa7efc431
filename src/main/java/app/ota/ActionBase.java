/*
 * Null-check helpers that the shell's classes call, and the encoded constants and keys that the
 * shell reads. The encoded values and keys are hidden data that this repository does not hold:
 * they stay empty, so there are no built-in mirrors, resolvers, rescue domains, gateways, signer
 * digest or pinned keys.
 */
package app.ota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public abstract class ActionBase {
    public static final String key = "";
    public static final String salt = "";
    public static final String DECODE_KEY = "";
    public static final String ENCODED_SIGNER_CERT = "";
    public static final String ENCODED_RESOLVERS = "";
    public static final String ENCODED_MIRRORS = "";
    public static final String ENCODED_RESCUE_DOMAINS = "";
    public static final String defaultGatewaysData = "";
    public static final String defaultGatewaysKey = "";

    // Base64 X.509 public keys that sign the remote config; none are held here.
    public static ArrayList<String> configPubKeys() {
        return new ArrayList<>();
    }

    // Base64 X.509 public keys that sign DNS rescue tokens; none are held here.
    public static ArrayList<String> pinnedRescueKeys() {
        return new ArrayList<>();
    }

    public static Set setOf(Object[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }

    public static void checkParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkParameterNotNull(Object value, String name) {
        checkParameter(value, name);
    }

    public static void checkNotNullParameter(Object value, String name) {
        checkParameter(value, name);
    }

    public static void checkExpression(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        checkExpression(value, expression);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
