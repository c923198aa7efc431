/*
 * Hashing, zip extraction, URL normalising and signature checks for the OTA, APK and DNS rescue
 * jobs. xorToString would decode the shell's hidden strings; that data and its scheme are not in
 * this repository, so it decodes nothing and returns an empty string.
 *
 * Signatures are ECDSA P-256 with SHA-256 ("SHA256withECDSA"), keys are base64 X.509
 * SubjectPublicKeyInfo. A signed payload is base64 of UTF-8 JSON; its signature (base64, DER)
 * covers the context string's UTF-8 bytes followed by the payload's bytes. A DNS rescue token is
 * "payload.signature" in unpadded base64url, signed the same way under "rast-dns-rescue-v1\n".
 */
package app.ota;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RescueUtils {
    public static final String DNS_RESCUE_CONTEXT = "rast-dns-rescue-v1\n";

    public static String xorToString(String data, String key) {
        return "";
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256HexOfFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    // Extracts a zip into dir; an entry whose path would leave dir fails the whole extraction.
    public static void extractZip(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("zip entry escapes: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
    }

    // A lowercase host name of letters, digits, dots and hyphens, or null.
    public static String normalizeHost(String host) {
        if (host == null) return null;
        String h = host.trim().toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty() || h.length() > 253 || !h.matches("[a-z0-9.-]+") || h.startsWith(".") || h.contains("..")) return null;
        return h;
    }

    public static String normalizeGatewayUrl(String url) {
        return normalizeHttpsUrl(url);
    }

    public static String normalizeMirrorUrl(String url) {
        return normalizeHttpsUrl(url);
    }

    // https only, no user info, a lowercase host and no trailing slash; anything else is null.
    private static String normalizeHttpsUrl(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return null;
            String host = normalizeHost(uri.getHost());
            if (host == null) return null;
            String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            String result = "https://" + host + port + path + query;
            while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // The payload's text when one of the keys signed context + payload, else null.
    public static String verifySignedPayload(String payload, String sig, List<String> keys, String context) {
        try {
            byte[] data = Base64.getDecoder().decode(payload.trim());
            byte[] signature = Base64.getDecoder().decode(sig.trim());
            return verify(data, signature, keys, context) ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // The token's JSON text when one of the keys signed it, else null. TXT quoting is removed first.
    public static String verifySignedToken(String txt, List<String> keys) {
        try {
            String token = txt.trim().replace("\" \"", "").replace("\"", "");
            int dot = token.indexOf('.');
            if (dot <= 0) return null;
            byte[] data = Base64.getUrlDecoder().decode(token.substring(0, dot));
            byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            return verify(data, signature, keys, DNS_RESCUE_CONTEXT) ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean verify(byte[] data, byte[] signature, List<String> keys, String context) {
        for (String key : keys) {
            try {
                PublicKey publicKey = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.trim())));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                verifier.update(context.getBytes(StandardCharsets.UTF_8));
                verifier.update(data);
                if (verifier.verify(signature)) return true;
            } catch (Exception e) {
                // A malformed key is skipped.
            }
        }
        return false;
    }
}
