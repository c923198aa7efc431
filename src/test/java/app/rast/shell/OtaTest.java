package app.rast.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.security.Signature;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ota.FileUtils;
import app.ota.OtaUpdater;
import app.ota.RescueUtils;

// Web OTA against an https server on localhost whose certificate the test makes and trusts.
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    private HttpsServer server;
    private byte[] zip;
    private MainActivity activity;
    private OtaUpdater updater;

    @Before
    public void serve() throws Exception {
        File dir = Files.createTempDirectory("ota-test").toFile();
        File keystore = new File(dir, "ks.p12");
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
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<h1>OTA 10400</h1>".getBytes(StandardCharsets.UTF_8));
        }
        zip = bytes.toByteArray();
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/bundle.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mountHardenedWebView();
        updater = activity.otaManager;
    }

    // Serves a signed config envelope at path; a wrong key makes a signature that does not verify.
    private String mirror(String path, long seq, KeyPair signedBy) throws Exception {
        byte[] json = new JSONObject().put("seq", seq).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signedBy.getPrivate());
        signer.update("rast-signed-config-v1\n".getBytes(StandardCharsets.UTF_8));
        signer.update(json);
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
        assertEquals(6, updater.fetchSignedConfig(mirrors, keys).getLong("seq"));
        assertEquals(null, updater.fetchSignedConfig(List.of(mirrors.get(1)), keys));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONObject offer(String sha256) throws Exception {
        String url = "https://localhost:" + server.getAddress().getPort() + "/bundle.zip";
        return new JSONObject().put("web_ota", new JSONObject().put("version_code", 10400)
                .put("version_name", "1.0.4").put("sha256", sha256).put("urls", new JSONArray().put(url)));
    }

    @Test
    public void downloadsChecksAndStagesThenActivates() throws Exception {
        updater.applyConfig(offer(RescueUtils.sha256Hex(zip)));
        assertTrue(updater.hasStagedUpdate());
        assertTrue(updater.activateStagedSlot());
        assertEquals(10400, updater.activeVersionCode());
        File slot = updater.slotFile(updater.prefs.getString("active_slot", ""));
        assertEquals("<h1>OTA 10400</h1>", new String(Files.readAllBytes(FileUtils.entryFile(slot).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongHashStagesNothing() throws Exception {
        updater.applyConfig(offer("0".repeat(64)));
        assertFalse(updater.hasStagedUpdate());
    }

    @Test
    public void unverifiedActivationRollsBackAndBootReadyKeepsIt() throws Exception {
        updater.applyConfig(offer(RescueUtils.sha256Hex(zip)));
        assertTrue(updater.activateStagedSlot());
        assertEquals("<h1>OTA 10400</h1>", Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/")));
        assertTrue(updater.rollbackIfUnverified());
        assertEquals(10311, updater.activeVersionCode());
        assertTrue(updater.prefs.getStringSet("bad_ver_codes", null).contains("10400"));
        updater.applyConfig(offer(RescueUtils.sha256Hex(zip)));
        assertFalse(updater.hasStagedUpdate());
    }

    @Test
    public void bootReadyClearsPendingVerify() throws Exception {
        updater.applyConfig(offer(RescueUtils.sha256Hex(zip)));
        assertTrue(updater.activateStagedSlot());
        assertTrue(updater.prefs.getBoolean("pending_verify", false));
        Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/boot-ready");
        ShadowLooper.idleMainLooper();
        assertFalse(updater.prefs.getBoolean("pending_verify", true));
        assertFalse(updater.rollbackIfUnverified());
    }

    @Test
    public void dnsRescueAnswersStoredConfigOnlyWhenNewer() throws Exception {
        updater.prefs.edit().putLong("last_config_seq", 7).putString("verified_gateways_json", "[{\"base\":\"https://gw.test\"}]").commit();
        JSONObject newer = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/dns-rescue?since=3")));
        assertTrue(newer.getBoolean("rescued"));
        assertEquals(7, newer.getLong("seq"));
        assertEquals("https://gw.test", newer.getJSONArray("gateways").getJSONObject(0).getString("base"));
        JSONObject same = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/dns-rescue?since=7")));
        assertFalse(same.getBoolean("rescued"));
    }

    @Test
    public void apkOfferShowsAndBadHashFailsWithToast() throws Exception {
        String url = "https://localhost:" + server.getAddress().getPort() + "/bundle.zip";
        updater.applyConfig(new JSONObject().put("android_shell", new JSONObject().put("version_code", 5)
                .put("version_name", "1.0.5").put("sha256", "0".repeat(64)).put("urls", new JSONArray().put(url))));
        JSONObject status = new JSONObject(Requests.body(Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/update-status")));
        assertEquals(5, status.getInt("apkVersionCode"));
        Requests.get(activity, "https://appassets.androidplatform.net/__rast_native/install-apk");
        ShadowLooper.idleMainLooper();
        app.ota.ApkUpdater apkUpdater = (app.ota.ApkUpdater) getField(activity, "apkUpdater");
        apkUpdater.executor.shutdown();
        assertTrue(apkUpdater.executor.awaitTermination(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.toast_apk_update_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(apkUpdater.busy.get());
    }

    private static Object getField(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
