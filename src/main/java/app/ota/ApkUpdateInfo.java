/*
 * Holds one android_shell update offer as immutable fields; the constructor stores each argument
 * exactly as given, so the urls list is the caller's own list, not a copy.
 */
package app.ota;

import java.util.List;

// An android_shell update offer from the signed config.
public final class ApkUpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final int minShellVersionCode;
    public final boolean force;
    public final String sha256;
    public final long sizeBytes;
    /**
     * CharUtils.verifyApk compares this, trimmed and ignoring case, with the SHA-256 hex of each
     * APK signer certificate; a blank value always fails that check.
     */
    public final String signerDigest;
    public final List<String> urls;
    public final String notes;

    public ApkUpdateInfo(int versionCode, String versionName, int minShellVersionCode, boolean force, String sha256,
                         long sizeBytes, String signerDigest, List<String> urls, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minShellVersionCode = minShellVersionCode;
        this.force = force;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.signerDigest = signerDigest;
        this.urls = urls;
        this.notes = notes;
    }
}
