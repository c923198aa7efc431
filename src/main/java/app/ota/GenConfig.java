/*
 * Hidden data: the encoded trusted signing digest, host and config, and their key. This repository
 * does not hold them, so they stay empty and the start's integrity check fails.
 */
package app.ota;

public final class GenConfig {
    public static final String digestCipher = "";
    public static final String hostCipher = "";
    public static final String configCipher = "";
    public static final String xorKey = "";
}
