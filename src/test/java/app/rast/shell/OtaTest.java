/*
 * Integration tests for the shell's web OTA and APK updater against a local HTTPS server. Setup
 * makes a self-signed localhost certificate, trusts it process-wide, and serves a zip bundle whose
 * contents tests swap through the zip field. Each test drives the updater through applyConfig,
 * activation, rollback and the bridge endpoints served on the app-asset host. It then checks
 * slots, preferences, toasts and started intents.
 */
package app.rast.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ota.ActionBase;
import app.ota.FileUtils;
import app.ota.OtaUpdater;
import app.ota.RescueUtils;

// Web OTA against an https server on localhost whose certificate the test makes and trusts.
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private HttpsServer server;
    /**
     * Bytes the bundle endpoint serves; they are read at request time, so stage can replace them
     * between downloads.
     */
    private byte[] zip;
    private MainActivity activity;
    private OtaUpdater updater;
    /**
     * Runs on the server's handler thread during a download; it is volatile so writes from the
     * test thread are seen there.
     */
    private volatile Runnable duringDownload;

    private static byte[] bundle(int code) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which has to happen before
        // toByteArray.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(("<h1>OTA " + code + "</h1>").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Before
    public void serve() throws Exception {
        File dir = Files.createTempDirectory("ota-test").toFile();
        File keystore = new File(dir, "ks.p12");
        // The SAN entry lets hostname checks for localhost pass, and the key is valid for two
        // days.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "EC", "-alias", "test", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "testpass")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "testpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore supplies both key and trust material, so the test's self-signed
        // certificate is the trusted root.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // HttpsURLConnection instances created after this that keep the default factory use this
        // TLS context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        zip = bundle(10400);
        // Port 0 lets the system pick a free port; the URLs read it back through getAddress.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/bundle.zip", exchange -> {
            // Runs before headers are sent, so a test can change updater state while a download is
            // in flight.
            if (duringDownload != null) duringDownload.run();
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // updater is the activity's own OTA manager, so bridge requests and direct calls act on
        // the same state.
        activity.mountHardenedWebView();
        updater = activity.otaManager;
    }

    // Serves a signed config envelope at path; a wrong key makes a signature that does not verify.
    private String mirror(String path, long seq, KeyPair signedBy) throws Exception {
        byte[] json = new JSONObject().put("seq", seq).toString().getBytes(StandardCharsets.UTF_8);
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initSign(signedBy.getPrivate());
        signer.update("rast-signed-config-v1\n".getBytes(StandardCharsets.UTF_8));
        signer.update(json);
        // Envelope format: v 1, the JSON payload in Base64, and the signature over the context
        // line plus that payload.
        byte[] envelope = new JSONObject().put("v", 1).put("payload", Base64.getEncoder().encodeToString(json))
                .put("sig", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, envelope.length);
            exchange.getResponseBody().write(envelope);
            exchange.close();
        });
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    public void signedConfigTakesHighestValidSeq() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair key = gen.generateKeyPair();
        KeyPair other = gen.generateKeyPair();
        ArrayList<String> keys = new ArrayList<>(List.of(Base64.getEncoder().encodeToString(key.getPublic().getEncoded())));
        List<String> mirrors = List.of(mirror("/a", 4, key), mirror("/forged", 9, other), mirror("/b", 6, key));
        // Mirror seqs are 4, 9 and 6; the forged 9 fails verification, so the highest valid seq is
        // 6.
        assertEquals(6, updater.fetchSignedConfig(mirrors, keys).getLong("seq"));
        // A forged mirror on its own yields no config.
        assertEquals(null, updater.fetchSignedConfig(List.of(mirrors.get(1)), keys));
    }

    @After
    public void stop() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    private JSONObject offer(int code, String sha256) throws Exception {
        String url = "https://localhost:" + server.getAddress().getPort() + "/bundle.zip";
        // The web_ota block holds the version code and name, the bundle's SHA-256 and a single
        // download URL.
        return new JSONObject().put("web_ota", new JSONObject().put("version_code", code)
                .put("version_name", "v" + code).put("sha256", sha256).put("urls", new JSONArray().put(url)));
    }

    private void stage(int code) throws Exception {
        // The served bytes change before the offer is made, so the offer's hash matches what the
        // download returns.
        zip = bundle(code);
        // The assertions follow at once, so staging is expected to be finished when applyConfig
        // returns.
        updater.applyConfig(offer(code, RescueUtils.sha256Hex(zip)));
    }

    private String activeIndex() throws Exception {
        // Reads the entry file of the slot named by the active_slot preference.
        File slot = updater.slotFile(updater.prefs.getString("active_slot", ""));
        return new String(Files.readAllBytes(FileUtils.entryFile(slot).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsChecksAndStagesThenActivates() throws Exception {
        stage(10400);
        assertTrue(updater.hasStagedUpdate());
        assertTrue(updater.activateStagedSlot());
        assertEquals(10400, updater.activeVersionCode());
        assertEquals("<h1>OTA 10400</h1>", activeIndex());
    }

    @Test
    public void newerOfferSparesActiveAndRollbackSlots() throws Exception {
        stage(10400);
        assertTrue(updater.activateStagedSlot());
        // Marks the activation as verified, which is what the boot-ready call does.
        updater.prefs.edit().putBoolean("pending_verify", false).commit();
        stage(10500);
        // The staged slot is activated and verified while the next bundle downloads.
        duringDownload = () -> {
            synchronized (updater) {
                updater.activateStagedSlot();
                updater.prefs.edit().putBoolean("pending_verify", false).commit();
            }
        };
        stage(10600);
        duringDownload = null;
        // The 10600 download did not overwrite the slot that became active in the meantime.
        assertEquals("<h1>OTA 10500</h1>", activeIndex());
        // While the next activation awaits verification, a newer bundle may not replace its rollback slot.
        assertTrue(updater.activateStagedSlot());
        stage(10700);
        // Rolling back from 10600 finds 10500's slot still holding its own index.
        assertTrue(updater.rollbackIfUnverified());
        assertEquals(10500, updater.activeVersionCode());
        assertEquals("<h1>OTA 10500</h1>", activeIndex());
    }

    @Test
    public void wrongHashStagesNothing() throws Exception {
        // Sixty-four zeros cannot be the bundle's hash, so the download is rejected.
        updater.applyConfig(offer(10400, "0".repeat(64)));
        assertFalse(updater.hasStagedUpdate());
    }

    @Test
    public void unverifiedActivationRollsBackAndBootReadyKeepsIt() throws Exception {
        stage(10400);
        assertTrue(updater.activateStagedSlot());
        // Right after activation, the app-asset host serves the active slot's index.
        assertEquals("<h1>OTA 10400</h1>", Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/")));
        // No boot-ready call arrived, so the activation counts as unverified.
        assertTrue(updater.rollbackIfUnverified());
        // Falls back to 10311, the version that was active before this activation.
        assertEquals(10311, updater.activeVersionCode());
        assertTrue(updater.prefs.getStringSet("bad_ver_codes", null).contains("10400"));
        stage(10400);
        // A version listed in bad_ver_codes is not staged again.
        assertFalse(updater.hasStagedUpdate());
    }

    @Test
    public void bootReadyClearsPendingVerify() throws Exception {
        stage(10400);
        assertTrue(updater.activateStagedSlot());
        assertTrue(updater.prefs.getBoolean("pending_verify", false));
        Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/boot-ready");
        // The main looper is idled so that work posted by the endpoint runs before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(updater.prefs.getBoolean("pending_verify", true));
        // With pending_verify cleared, there is nothing to roll back.
        assertFalse(updater.rollbackIfUnverified());
    }

    @Test
    public void dnsRescueAnswersStoredConfigOnlyWhenNewer() throws Exception {
        updater.prefs.edit().putLong("last_config_seq", 7).putString("verified_gateways_json", "[{\"base\":\"https://gw.test\"}]").commit();
        // The stored seq 7 is newer than since=3, so the stored gateways are returned.
        JSONObject newer = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/dns-rescue?since=3")));
        assertTrue(newer.getBoolean("rescued"));
        assertEquals(7, newer.getLong("seq"));
        assertEquals("https://gw.test", newer.getJSONArray("gateways").getJSONObject(0).getString("base"));
        JSONObject same = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/dns-rescue?since=7")));
        // A since value equal to the stored seq gets rescued false.
        assertFalse(same.getBoolean("rescued"));
    }

    // Offers the served zip as an APK update, asks the bridge to install it and waits for the job.
    private void installApk(String sha256, String signerDigest) throws Exception {
        String url = "https://localhost:" + server.getAddress().getPort() + "/bundle.zip";
        // An android_shell offer for version 5 that points at the served zip as the APK.
        updater.applyConfig(new JSONObject().put("android_shell", new JSONObject().put("version_code", 5)
                .put("version_name", "1.0.5").put("sha256", sha256).put("urls", new JSONArray().put(url))
                .put("signer_cert_sha256", signerDigest)));
        JSONObject status = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/update-status")));
        assertEquals(5, status.getInt("apkVersionCode"));
        Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/install-apk");
        // Runs main-thread work posted by the install request.
        ShadowLooper.idleMainLooper();
        // The APK updater is a private field of MainActivity, so it is read by reflection.
        app.ota.ApkUpdater apkUpdater = (app.ota.ApkUpdater) getField(activity, "apkUpdater");
        apkUpdater.executor.shutdown();
        // shutdown still lets queued jobs finish; awaitTermination waits up to 20 seconds for the
        // download and its checks.
        assertTrue(apkUpdater.executor.awaitTermination(20, TimeUnit.SECONDS));
        // Delivers results the job posted back to the main thread, such as toasts and the
        // installer intent.
        ShadowLooper.idleMainLooper();
        // busy is false again once the job has ended.
        assertFalse(apkUpdater.busy.get());
    }

    @Test
    public void apkOfferShowsAndBadHashFailsWithToast() throws Exception {
        // A zero hash never matches the served bytes, so the job ends with the failure toast.
        installApk("0".repeat(64), "");
        assertEquals(activity.getString(R.string.toast_apk_update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkWithMatchingHashAndSignerStartsInstaller() throws Exception {
        // Robolectric cannot read an APK's signing block, so the archive's signer is given through its API.
        Signature signer = new Signature(new byte[]{1, 2, 3});
        PackageInfo info = new PackageInfo();
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{signer});
        // Archive info is registered for exactly the cache path where version 5's download is
        // stored.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "apk_updates/rast-update-5.apk").getPath(), info);
        // The signer's bytes are arbitrary; only their SHA-256 digest has to match the offer's
        // signer_cert_sha256.
        installApk(RescueUtils.sha256Hex(zip), RescueUtils.sha256Hex(signer.toByteArray()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is shared as a content URI under the app's FileProvider authority.
        assertTrue(installer.getDataString().startsWith("content://app.rast.shell.fileprovider/"));
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Only these two flags are required; other flags may also be set.
        assertEquals(flags, installer.getFlags() & flags);
    }

    // The pinned rescue keys and the resolver list are hidden data; these stand in for them here.
    @Implements(ActionBase.class)
    public static class RescueKeys {
        /**
         * Set by the test before its request and returned in place of the pinned keys.
         */
        static ArrayList<String> keys = new ArrayList<>();

        @Implementation
        public static ArrayList<String> pinnedRescueKeys() {
            return keys;
        }
    }

    /**
     * Replaces OtaUpdater.loadConfigMirrors for tests that list this shadow, so the resolver list
     * points at the test server.
     */
    @Implements(OtaUpdater.class)
    public static class Resolvers {
        static List<String> resolvers = List.of();

        @Implementation
        public static List<String> loadConfigMirrors() {
            return resolvers;
        }
    }

    /**
     * instrumentedPackages covers app.ota, so Robolectric can swap static methods of its classes
     * for the shadows listed here.
     */
    @Test
    @Config(instrumentedPackages = "app.ota", shadows = {RescueKeys.class, Resolvers.class})
    public void dnsRescueTakesSignedTokenFromResolver() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair key = gen.generateKeyPair();
        String gateway = "https://localhost:" + server.getAddress().getPort() + "/gw";
        // Token payload: v is 1, s is the seq 5, and u is the gateway list.
        byte[] token = new JSONObject().put("v", 1).put("s", 5).put("u", new JSONArray().put(gateway))
                .toString().getBytes(StandardCharsets.UTF_8);
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(RescueUtils.DNS_RESCUE_CONTEXT.getBytes(StandardCharsets.UTF_8));
        signer.update(token);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The TXT data is the quoted Base64url token: the payload, a dot, and the signature over
        // the DNS rescue context plus the payload.
        String txt = "\"" + b64.encodeToString(token) + "." + b64.encodeToString(signer.sign()) + "\"";
        // Two records of type 16; the first is not a token and has to be skipped for the second
        // one to be used.
        byte[] answer = new JSONObject().put("Answer", new JSONArray()
                .put(new JSONObject().put("type", 16).put("data", "\"not-a-token\""))
                .put(new JSONObject().put("type", 16).put("data", txt))).toString().getBytes(StandardCharsets.UTF_8);
        server.createContext("/dns-query", exchange -> {
            // Only the TXT query for rescue.test gets the answer; any other request gets 404 with
            // length -1, which means no body.
            boolean txtQuery = exchange.getRequestURI().getQuery().equals("name=rescue.test&type=16");
            exchange.sendResponseHeaders(txtQuery ? 200 : 404, txtQuery ? answer.length : -1);
            if (txtQuery) exchange.getResponseBody().write(answer);
            exchange.close();
        });
        RescueKeys.keys = new ArrayList<>(List.of(Base64.getEncoder().encodeToString(key.getPublic().getEncoded())));
        Resolvers.resolvers = List.of("https://localhost:" + server.getAddress().getPort() + "/dns-query");
        // Turns on the stored rescue domain list, so the updater queries rescue.test.
        updater.prefs.edit().putBoolean("has_dns_rescue_override", true)
                .putString("verified_dns_rescue_domains_json", "[\"rescue.test\"]").commit();

        JSONObject rescued = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/dns-rescue?since=0")));
        assertTrue(rescued.getBoolean("rescued"));
        assertEquals(5, rescued.getLong("seq"));
        assertEquals(gateway, rescued.getJSONArray("gateways").getJSONObject(0).getString("base"));
        // A rescued token also updates the stored seq and the stored gateways.
        assertEquals(5, updater.prefs.getLong("last_config_seq", 0));
        assertEquals(gateway, new JSONArray(updater.prefs.getString("verified_gateways_json", "")).getJSONObject(0).getString("base"));
    }

    private static Object getField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at superclasses, and
        // setAccessible opens the private field.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
