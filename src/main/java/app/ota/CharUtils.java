package app.ota;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import java.io.File;

/*
 * Network gates for the update jobs, the APK signer check, and the sRGB and CAM16 matrices and
 * linearisation that Cam16Color uses.
 */
public final class CharUtils {
    // sRGB (linear, 0..100) to XYZ, D65.
    public static final float[][] rgbToCone = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f}};
    // XYZ to CAM16 RGB cone responses.
    public static final float[][] coneToXyz = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};
    // CAM16 RGB cone responses back to XYZ.
    public static final float[][] inverseConeToXyz = {
            {1.8620678f, -1.0112547f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897398f},
            {-0.0158415f, -0.03412294f, 1.0499644f}};

    // An 8-bit sRGB channel as linear light on a 0..100 scale.
    public static float linearize(int channel) {
        float normalized = channel / 255f;
        float linear = normalized <= 0.040449936f ? normalized / 12.92f
                : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f);
        return linear * 100f;
    }

    public static boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch);
    }

    // Whether an update or rescue job may use the network: not through a proxy, and not offline.
    public static final class NetworkGate {
        public final boolean blocked;
        public final boolean disabled;

        NetworkGate(boolean closed) {
            this.blocked = closed;
            this.disabled = closed;
        }
    }

    public static NetworkGate checkAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean offline = cm == null || cm.getActiveNetwork() == null;
        return new NetworkGate(offline || SystemBarsController.detectProxy(context).detected);
    }

    public static NetworkGate rescueState(Context context) {
        return checkAllowed(context);
    }

    // True when the archive is signed by a certificate whose SHA-256 is signerDigest.
    public static boolean verifyApk(Context context, File apk, String signerDigest) {
        if (StringUtils.isBlank(signerDigest)) return false;
        PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || info.signingInfo == null) return false;
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        if (signers == null) return false;
        for (Signature s : signers) {
            if (RescueUtils.sha256Hex(s.toByteArray()).equalsIgnoreCase(signerDigest.trim())) return true;
        }
        return false;
    }
}
