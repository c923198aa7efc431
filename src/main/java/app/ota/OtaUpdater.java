/*
 * Keeps a web bundle up to date in two on-disk slots, falling back to the bundle shipped in
 * assets, and keeps all update state in one SharedPreferences file. A check on the single worker
 * thread runs fetchSignedConfig, which picks the highest valid signed config among the mirrors.
 * applyConfig then stores that config's gateways, mirrors and rescue domains, records any shell
 * APK offer, and downloads, hash-checks and extracts a newer bundle into the inactive slot as a
 * staged update. activateStagedSlot promotes the staged slot and flags it for verification, and
 * rollbackIfUnverified reverts while that flag remains set. resolveDnsRescue is a separate path
 * that reads signed TXT records through DNS-over-HTTPS and shares the same last-seq counter, so
 * neither path accepts a config older than the one the other stored.
 */
package app.ota;

import android.content.Context;
import android.content.SharedPreferences;

import app.rast.shell.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OtaUpdater {
  /**
   * Minimum gap between two unforced resolveDnsRescue attempts, compared against
   * lastConfigFetchMs.
   */
  private static final int CONFIG_REFRESH_INTERVAL_MS = 30000;

  private static final String KEY_ACTIVE_SLOT = "active_slot";
  private static final String KEY_ACTIVE_VER_CODE = "active_ver_code";
  private static final String KEY_ACTIVE_VER_NAME = "active_ver_name";
  private static final String KEY_PREV_SLOT = "prev_slot";
  private static final String KEY_PREV_VER_CODE = "prev_ver_code";
  private static final String KEY_PREV_VER_NAME = "prev_ver_name";
  private static final String KEY_PENDING_VERIFY = "pending_verify";
  private static final String KEY_BAD_VER_CODES = "bad_ver_codes";
  private static final String KEY_STAGED_SLOT = "staged_slot";
  private static final String KEY_STAGED_VER_CODE = "staged_ver_code";
  private static final String KEY_STAGED_VER_NAME = "staged_ver_name";
  private static final String KEY_STAGED_NOTES = "staged_notes";
  /**
   * Highest sequence number accepted so far from either a signed config or a DNS token.
   * fetchSignedConfig accepts a seq equal to it, while resolveDnsRescue needs a strictly greater
   * one: with a stored 7, a config with seq 7 passes but a token with s 7 does not.
   */
  private static final String KEY_LAST_CONFIG_SEQ = "last_config_seq";
  private static final String KEY_VERIFIED_GATEWAYS = "verified_gateways_json";
  private static final String KEY_VERIFIED_MIRRORS = "verified_mirrors_json";
  private static final String KEY_VERIFIED_DNS_RESCUE_DOMAINS =
      "verified_dns_rescue_domains_json";
  /**
   * Once true, dnsRescueDomains reads only the stored list, even an empty one, and never falls
   * back to the built-in domains again.
   */
  private static final String KEY_HAS_DNS_RESCUE_OVERRIDE = "has_dns_rescue_override";

  // Version of the web bundle shipped in the assets
  static final int DEFAULT_VERSION_CODE = 10311;
  private static final String DEFAULT_VERSION_NAME = "1.0.3-r11";

  // Version code of the installed shell
  static final int SHELL_VERSION_CODE = 4;

  /**
   * Slots alternate: a new bundle is always extracted into the slot that is not active, so the
   * running files are never overwritten during a download.
   */
  private static final String SLOT_A = "slot_a";
  private static final String SLOT_B = "slot_b";

  private static final String STATUS_IDLE = "idle";
  private static final String STATUS_DOWNLOADING = "downloading";
  private static final String STATUS_OTA_READY = "ota_ready";
  private static final String STATUS_APK_AVAILABLE = "apk_available";
  private static final String STATUS_UP_TO_DATE = "up_to_date";

  /**
   * Resolver bases used by loadConfigMirrors when its decoded list yields no https entries.
   */
  public static final List<String> DOH_ENDPOINTS =
      Arrays.asList(
          "https://dns.alidns.com/resolve",
          "https://doh.pub/resolve",
          "https://cloudflare-dns.com/dns-query",
          "https://dns.google/resolve");

  public final MainActivity activity;
  public final SharedPreferences prefs;
  public final File otaDir;
  /**
   * One worker thread, so queued checks run strictly one after another.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory(1));
  /**
   * startCheck only moves this from false to true; while it is true, further startCheck calls are
   * dropped.
   */
  public final AtomicBoolean checking = new AtomicBoolean(false);

  /**
   * Volatile so values written on the worker thread are visible to any thread that reads them.
   */
  public volatile String status = STATUS_IDLE;
  public volatile String statusDetail = "";
  public volatile ApkUpdateInfo shellUpdate;
  /**
   * Start time of the last resolveDnsRescue network attempt; read and written only inside
   * configLock.
   */
  public volatile long lastConfigFetchMs;
  public final Object configLock = new Object();

  public OtaUpdater(MainActivity activity) {
    this.activity = activity;
    Context ctx = activity.getApplicationContext();
    // All keys above live in this private preferences file.
    this.prefs = ctx.getSharedPreferences("rast_ota_state_v1", Context.MODE_PRIVATE);
    // Each slot is a subdirectory of this directory, built by slotFile.
    this.otaDir = new File(ctx.getFilesDir(), "web_ota");
  }

  /**
   * The stored code counts only when a slot is set, the code exceeds the asset version, and the
   * slot's entry file exists. For example, code 10400 in slot_b with a missing entry file yields
   * 10311.
   */
  public int activeVersionCode() {
    String slot = prefs.getString(KEY_ACTIVE_SLOT, "");
    if (slot == null) slot = "";
    int code = prefs.getInt(KEY_ACTIVE_VER_CODE, 0);
    if (slot.length() > 0
        && code > DEFAULT_VERSION_CODE
        && FileUtils.entryFile(slotFile(slot)).isFile()) {
      return code;
    }
    return DEFAULT_VERSION_CODE;
  }

  public String activeVersionName() {
    String slot = prefs.getString(KEY_ACTIVE_SLOT, "");
    if (slot == null) slot = "";
    int code = prefs.getInt(KEY_ACTIVE_VER_CODE, 0);
    // Uses the same three tests as activeVersionCode, so the reported name and code always
    // describe the same bundle.
    boolean assetsActive =
        slot.length() == 0
            || code <= DEFAULT_VERSION_CODE
            || !FileUtils.entryFile(slotFile(slot)).isFile();
    if (assetsActive) return DEFAULT_VERSION_NAME;
    String name = prefs.getString(KEY_ACTIVE_VER_NAME, "");
    if (name == null || name.trim().isEmpty()) return DEFAULT_VERSION_NAME;
    return name;
  }

  /**
   * Synchronized on this, like the staging write in applyConfig and rollbackIfUnverified, so it
   * never sees a half-written staged record.
   */
  public synchronized boolean hasStagedUpdate() {
    String slot = prefs.getString(KEY_STAGED_SLOT, "");
    if (slot == null) slot = "";
    int code = prefs.getInt(KEY_STAGED_VER_CODE, 0);
    // A staged bundle counts only while it is newer than the active one; activation clears the
    // staged keys, so afterwards this returns false.
    return slot.length() > 0
        && code > activeVersionCode()
        && FileUtils.entryFile(slotFile(slot)).isFile();
  }

  public static void startCheck(OtaUpdater updater, boolean manual) {
    // The compare-and-set lets only one caller through until the flag is reset; later calls return
    // without queuing anything.
    if (!updater.checking.compareAndSet(false, true)) return;
    updater.executor.execute(new CheckTask(updater, manual, null));
  }

  // ── Network ───────────────────────────────────────────────

  public static String fetchText(
      String urlStr, int maxBytes, String accept, int connectMs, int readMs)
      throws IOException, IllegalAccessException, InvocationTargetException {
    // Failures return null instead of throwing: a non-https URL, a non-HTTPS connection, a non-2xx
    // status or an oversized body.
    if (!urlStr.startsWith("https://")) return null;
    URL url = new URL(urlStr);
    // NO_PROXY makes the request skip any system proxy.
    URLConnection raw = url.openConnection(java.net.Proxy.NO_PROXY);
    if (!(raw instanceof HttpsURLConnection)) return null;
    HttpsURLConnection conn = (HttpsURLConnection) raw;
    try {
      // Redirects are not followed, so a 3xx response falls outside the 2xx check and yields null.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(connectMs);
      conn.setReadTimeout(readMs);
      conn.setUseCaches(false);
      conn.setRequestProperty("Cache-Control", "no-store");
      if (accept != null && !accept.trim().isEmpty()) {
        conn.setRequestProperty("Accept", accept);
      }
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {
        byte[] buf = new byte[8192];
        int total = 0;
        // The loop ends when read returns 0 or -1. The size test runs before each write, so a body
        // of exactly maxBytes passes and one byte more returns null.
        for (int n; (n = in.read(buf)) > 0; ) {
          total += n;
          if (total > maxBytes) return null;
          out.write(buf, 0, n);
        }
      }
      return out.toString("UTF-8");
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Same https-only, no-redirect, no-proxy rules as fetchText, but streams to dest with fixed 8 s
   * connect and 45 s read timeouts.
   */
  public static boolean downloadFile(String urlStr, File dest, long maxBytes) throws IOException {
    if (!urlStr.startsWith("https://")) return false;
    URL url = new URL(urlStr);
    URLConnection raw = url.openConnection(java.net.Proxy.NO_PROXY);
    if (!(raw instanceof HttpsURLConnection)) return false;
    HttpsURLConnection conn = (HttpsURLConnection) raw;
    try {
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(45000);
      conn.setUseCaches(false);
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) return false;
      File parent = dest.getParentFile();
      if (parent != null) parent.mkdirs();
      long total = 0;
      try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
          FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) {
          total += n;
          // On oversize the partial file stays at dest; applyConfig deletes its temporary zip in a
          // finally block.
          if (total > maxBytes) return false;
          out.write(buf, 0, n);
        }
      }
      // An empty body counts as failure.
      return total > 0;
    } catch (Exception e) {
      dest.delete();
      return false;
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Trims each entry and keeps only https ones in their original order, duplicates included. A
   * null array gives an empty immutable list.
   */
  public static List<String> parseUrlList(JSONArray array) {
    if (array == null) return Collections.emptyList();
    List<String> result = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) {
      String url = array.optString(i, "").trim();
      if (url.startsWith("https://")) result.add(url);
    }
    return result;
  }

  // ── Signed config ─────────────────────────────────────────

  public JSONObject fetchSignedConfig(List<String> mirrors, ArrayList<String> pinnedKeys) {
    // Tries every mirror in turn; a failure at any step just moves on to the next one.
    long lastSeq = prefs.getLong(KEY_LAST_CONFIG_SEQ, 0);
    long nowSec = System.currentTimeMillis() / 1000;
    JSONObject highest = null;
    long highestSeq = -1;

    for (String mirror : mirrors) {
      try {
        String sep = mirror.contains("?") ? "&" : "?";
        // A millisecond timestamp parameter keeps caches from serving an old copy; & is used when
        // the mirror already has a query.
        String url = mirror + sep + "_=" + System.currentTimeMillis();
        // The envelope is capped at 2 MiB, with 8 s connect and 18 s read timeouts.
        String json = fetchText(url, 2 * 1024 * 1024, null, 8000, 18000);
        if (json == null) continue;
        JSONObject env = new JSONObject(json);
        if (env.optInt("v", 0) != 1) continue;

        String payload = env.optString("payload", "");
        String sig = env.optString("sig", "");
        // The payload is used only if RescueUtils.verifySignedPayload returns text for these
        // pinned keys and this context string.
        String payloadJson =
            RescueUtils.verifySignedPayload(
                payload, sig, pinnedKeys, "rast-signed-config-v1\n");
        if (payloadJson == null) continue;

        JSONObject config = new JSONObject(payloadJson);
        long seq = config.optLong("seq", 0);
        // Rejects seq values below 1 or below the stored seq, so a mirror serving an older config
        // is ignored.
        if (seq < 1 || seq < lastSeq) continue;

        long exp = config.optLong("expires_at", 0);
        // expires_at is in epoch seconds; 0 or missing means no expiry.
        if (exp > 0 && nowSec > exp) continue;

        // The strictly higher seq wins, so on a tie the earlier mirror's config is kept.
        if (seq > highestSeq) {
          highestSeq = seq;
          highest = config;
        }
      } catch (Exception ignored) {
      }
    }
    // Returns null when no mirror qualifies; nothing is persisted here, and that is left to
    // applyConfig.
    return highest;
  }

  /**
   * Blocks the calling thread, and may run a download of up to 24 MiB.
   */
  public void applyConfig(JSONObject config) {
    long seq = config.optLong("seq", 0);
    // The new seq is written together with the lists below in one commit.
    SharedPreferences.Editor editor = prefs.edit().putLong(KEY_LAST_CONFIG_SEQ, seq);

    JSONArray gws = config.optJSONArray("gateways");
    // A missing or empty gateways array keeps the previously stored list.
    if (gws != null && gws.length() > 0) {
      editor.putString(KEY_VERIFIED_GATEWAYS, gws.toString());
    }

    JSONArray mirrors = config.optJSONArray("config_mirrors");
    if (mirrors != null) {
      JSONArray filtered = new JSONArray();
      for (int i = 0; i < mirrors.length(); i++) {
        String url = mirrors.optString(i, "").trim();
        if (url.startsWith("https://")) filtered.put(url);
      }
      if (filtered.length() > 0) {
        editor.putString(KEY_VERIFIED_MIRRORS, filtered.toString());
      }
    }

    // The key's presence alone enables the override. A non-array or empty value stores [] and
    // disables the built-in domains from then on.
    if (config.has("dns_rescue_domains")) {
      JSONArray domains = config.optJSONArray("dns_rescue_domains");
      JSONArray safe = new JSONArray();
      java.util.HashSet<String> seen = new java.util.HashSet<>();
      if (domains != null) {
        for (int i = 0; i < domains.length(); i++) {
          String domain = RescueUtils.normalizeHost(domains.optString(i, ""));
          // Duplicates are detected after normalization, and at most 8 domains are kept.
          if (domain != null && seen.add(domain) && safe.length() < 8)
            safe.put(domain);
        }
      }
      editor
          .putBoolean(KEY_HAS_DNS_RESCUE_OVERRIDE, true)
          .putString(KEY_VERIFIED_DNS_RESCUE_DOMAINS, safe.toString());
    }

    // Committed synchronously before any bundle download, so the config is kept even if the
    // download later fails.
    editor.commit();

    // APK update info
    JSONObject apk = config.optJSONObject("android_shell");
    // shellUpdate changes only when android_shell is present; otherwise the earlier offer stays.
    if (apk != null) {
      int vc = apk.optInt("version_code", 0);
      String vn = apk.optString("version_name", "").trim();
      String sha = apk.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
      List<String> urls = parseUrlList(apk.optJSONArray("urls"));
      // The offer must exceed SHELL_VERSION_CODE, carry a 64-character hash and have at least one
      // https URL.
      if (vc > SHELL_VERSION_CODE && sha.length() == 64 && !urls.isEmpty()) {
        if (vn.isEmpty()) vn = String.valueOf(vc);
        // When signer_cert_sha256 is absent, it defaults to a value decoded from ActionBase
        // constants.
        shellUpdate =
            new ApkUpdateInfo(
                vc,
                vn,
                apk.optInt("min_supported_code", 1),
                apk.optBoolean("force", false),
                sha,
                apk.optLong("size_bytes", 0),
                apk.optString(
                        "signer_cert_sha256",
                        RescueUtils.xorToString(
                            ActionBase.ENCODED_SIGNER_CERT, ActionBase.DECODE_KEY))
                    .trim()
                    .toLowerCase(Locale.ROOT),
                urls,
                apk.optString("notes", "").trim());
      } else {
        shellUpdate = null;
      }
    }

    // Web OTA
    JSONObject web = config.optJSONObject("web_ota");
    if (web != null) {
      int wvc = web.optInt("version_code", 0);
      String wvn = web.optString("version_name", "").trim();
      int minShell = web.optInt("min_shell_code", 1);
      String sha256 = web.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
      List<String> bundleUrls = parseUrlList(web.optJSONArray("urls"));
      String notes = web.optString("notes", "").trim();
      // Version codes blacklisted by rollbackIfUnverified are never downloaded again.
      Set<String> badSet = prefs.getStringSet(KEY_BAD_VER_CODES, Collections.emptySet());
      if (badSet == null) badSet = Collections.emptySet();

      int activeCode = activeVersionCode();
      int stagedCode = prefs.getInt(KEY_STAGED_VER_CODE, 0);

      // The offer must beat both the active and the staged version. For example, with active 10311
      // and 10400 staged, an offer of 10400 is skipped.
      if (wvc > activeCode
          && wvc > stagedCode
          && SHELL_VERSION_CODE >= minShell
          && sha256.length() == 64
          && !bundleUrls.isEmpty()
          && !badSet.contains(String.valueOf(wvc))) {
        status = STATUS_DOWNLOADING;
        String displayName = wvn.isEmpty() ? String.valueOf(wvc) : wvn;
        // The opposite slot to the active one; with no active slot, or slot_b active, the target
        // is slot_a.
        String targetSlot = SLOT_A.equals(prefs.getString(KEY_ACTIVE_SLOT, "")) ? SLOT_B : SLOT_A;
        // Each version downloads to its own temporary file in the cache directory.
        File tmpZip = new File(activity.getCacheDir(), "ota_bundle_" + wvc + ".zip.tmp");
        File targetDir = slotFile(targetSlot);

        try {
          for (String url : bundleUrls) {
            // URLs are tried in order with a 24 MiB cap until one downloads and matches the
            // expected hash.
            if (downloadFile(url, tmpZip, 24 * 1024 * 1024)) {
              String actualHash = RescueUtils.sha256HexOfFile(tmpZip);
              if (actualHash.equalsIgnoreCase(sha256)) {
                // The slot is claimed under the lock before extraction. While an activation awaits
                // verification, the opposite slot is the one a rollback restores, so nothing is
                // written. Otherwise the target follows the slot active now, and its staged record
                // is withdrawn so that activation cannot promote it mid-write.
                synchronized (this) {
                  if (prefs.getBoolean(KEY_PENDING_VERIFY, false)) break;
                  targetSlot = SLOT_A.equals(prefs.getString(KEY_ACTIVE_SLOT, "")) ? SLOT_B : SLOT_A;
                  targetDir = slotFile(targetSlot);
                  prefs.edit().putString(KEY_STAGED_SLOT, "").commit();
                }
                RescueUtils.extractZip(tmpZip, targetDir);
                // Locks on this, the same monitor as hasStagedUpdate and rollbackIfUnverified.
                synchronized (this) {
                  prefs
                      .edit()
                      .putString(KEY_STAGED_SLOT, targetSlot)
                      .putInt(KEY_STAGED_VER_CODE, wvc)
                      .putString(KEY_STAGED_VER_NAME, displayName)
                      .putString(KEY_STAGED_NOTES, notes)
                      .commit();
                }
                status = STATUS_OTA_READY;
                // The early return leaves the status at ota_ready and skips the final status
                // computation.
                return;
              }
              // On a hash mismatch the file is removed and the next URL is tried.
              tmpZip.delete();
            }
          }
        } catch (Exception ignored) {
          // Any exception, such as a failed extraction, wipes the target slot directory and stops
          // trying further URLs.
          FileUtils.deleteRecursively(targetDir);
        } finally {
          // The temporary zip is removed on every exit path.
          tmpZip.delete();
        }
      }
    }

    // Reached when nothing was staged in this call, for example when no offer qualified or every
    // URL failed.
    status =
        hasStagedUpdate()
            ? STATUS_OTA_READY
            : (shellUpdate != null ? STATUS_APK_AVAILABLE : STATUS_UP_TO_DATE);
  }

  // ── DNS rescue ────────────────────────────────────────────

  public JSONObject resolveDnsRescue(boolean force)
      throws UnsupportedEncodingException, JSONException {
    // Returns null when CharUtils.rescueState reports disabled, or when there are no domains or no
    // pinned keys.
    if (CharUtils.rescueState(activity).disabled) return null;
    List<String> domains = dnsRescueDomains();
    ArrayList<String> rescueKeys = ActionBase.pinnedRescueKeys();
    if (domains.isEmpty() || rescueKeys.isEmpty()) return null;

    // configLock serialises rescue attempts and guards lastConfigFetchMs.
    synchronized (configLock) {
      long now = System.currentTimeMillis();
      // The timestamp is updated before any network work, so a failed attempt also starts the 30 s
      // wait.
      if (!force && now - lastConfigFetchMs < CONFIG_REFRESH_INTERVAL_MS) return null;
      lastConfigFetchMs = now;

      long lastSeq = prefs.getLong(KEY_LAST_CONFIG_SEQ, 0);
      long nowSec = now / 1000;

      List<String> resolvers = loadConfigMirrors();
      JSONObject best = null;
      // Starting from the stored seq means only strictly newer tokens can win.
      long bestSeq = lastSeq;
      List<String> bestUrls = Collections.emptyList();
      List<String> bestMirrors = Collections.emptyList();
      for (String domain : domains) {
        String name = URLEncoder.encode(domain, "UTF-8");
        for (String resolverBase : resolvers) {
          try {
            String sep = resolverBase.contains("?") ? "&" : "?";
            // DNS-over-HTTPS JSON query; type 16 asks for TXT records.
            String resolverUrl = resolverBase + sep + "name=" + name + "&type=16";
            String json =
                fetchText(resolverUrl, 64 * 1024, "application/dns-json", 5000, 5500);
            if (json == null) continue;

            JSONObject response = new JSONObject(json);
            JSONArray answers = response.optJSONArray("Answer");
            if (answers == null) continue;

            for (int i = 0; i < answers.length(); i++) {
              JSONObject ans = answers.optJSONObject(i);
              if (ans == null || ans.optInt("type", 0) != 16) continue;
              String data = ans.optString("data", "");
              if (data.trim().isEmpty()) continue;

              // The whole TXT data string is passed for verification; unverified answers are
              // skipped.
              String tokenJson = RescueUtils.verifySignedToken(data, rescueKeys);
              if (tokenJson == null) continue;

              JSONObject candidate = new JSONObject(tokenJson);
              if (candidate.optInt("v", 0) != 1) continue;
              long seq = candidate.optLong("s", 0);
              // Across all domains, resolvers and answers, the highest seq found so far wins;
              // later tokens with an equal seq are skipped.
              if (seq < 1 || seq <= bestSeq) continue;

              long exp = candidate.optLong("exp", 0);
              if (exp > 0 && nowSec > exp) continue;

              JSONArray urls = candidate.optJSONArray("u");
              if (urls == null) continue;
              LinkedHashSet<String> tunnelUrls = new LinkedHashSet<>();
              for (int j = 0; j < urls.length(); j++) {
                // Entries that normalizeGatewayUrl rejects are dropped; the LinkedHashSet removes
                // duplicates while keeping their order.
                String url = RescueUtils.normalizeGatewayUrl(urls.optString(j, ""));
                if (url != null) tunnelUrls.add(url);
              }
              if (tunnelUrls.isEmpty()) continue;

              JSONArray mirrors = candidate.optJSONArray("m");
              LinkedHashSet<String> safeMirrors = new LinkedHashSet<>();
              if (mirrors != null) {
                for (int j = 0; j < mirrors.length(); j++) {
                  String mirror = RescueUtils.normalizeMirrorUrl(mirrors.optString(j, ""));
                  if (mirror != null) safeMirrors.add(mirror);
                }
              }
              // With no usable mirrors, each gateway base B contributes B/updates/config.json as a
              // mirror.
              if (safeMirrors.isEmpty()) {
                for (String mirrorBaseUrl : tunnelUrls) {
                  safeMirrors.add(mirrorBaseUrl + "/updates/config.json");
                }
              }

              best = candidate;
              bestSeq = seq;
              bestUrls = new ArrayList<>(tunnelUrls);
              bestMirrors = new ArrayList<>(safeMirrors);
            }
          } catch (Exception ignored) {
          }
        }
      }

      if (best == null) return null;

      // The token's short keys supply endpoint paths; any that fail sanitizePath get the listed
      // defaults.
      String hsPath = sanitizePath(best.optString("hs", ""), "/c/1");
      String gPath = sanitizePath(best.optString("g", ""), "/c/2");
      String mediaPath = sanitizePath(best.optString("mp", ""), "/c/3");
      String probePath = sanitizePath(best.optString("pp", ""), "/c/0");

      JSONArray gateways = new JSONArray();
      for (int i = 0; i < bestUrls.size(); i++) {
        JSONObject gateway = new JSONObject();
        // Ids are numbered from 1, and priority drops by 10 per entry: three URLs give 100, 90 and
        // 80.
        gateway.put("id", "dns-rescue-" + (i + 1));
        gateway.put("name", "应急线路 " + (i + 1));
        gateway.put("base", bestUrls.get(i));
        gateway.put("hs", hsPath);
        gateway.put("g", gPath);
        gateway.put("media", mediaPath);
        gateway.put("probe", probePath);
        gateway.put("priority", 100 - i * 10);
        gateways.put(gateway);
      }
      JSONArray mirrorArray = new JSONArray();
      for (String mirror : bestMirrors) {
        mirrorArray.put(mirror);
      }

      // Replaces both stored lists entirely, unlike applyConfig; rescue domains and shellUpdate
      // stay as they are.
      prefs
          .edit()
          .putLong(KEY_LAST_CONFIG_SEQ, bestSeq)
          .putString(KEY_VERIFIED_GATEWAYS, gateways.toString())
          .putString(KEY_VERIFIED_MIRRORS, mirrorArray.toString())
          .commit();

      JSONObject result = new JSONObject();
      result.put("rescued", true);
      result.put("seq", bestSeq);
      result.put("gateways", gateways);
      result.put("configMirrors", mirrorArray);
      return result;
    }
  }

  // ── Activation / Rollback ─────────────────────────────────

  public boolean activateStagedSlot() {
    // Repeats the tests of hasStagedUpdate and returns false if the staged bundle is missing or
    // not newer.
    String stagedSlot = prefs.getString(KEY_STAGED_SLOT, "");
    if (stagedSlot == null) stagedSlot = "";
    int stagedCode = prefs.getInt(KEY_STAGED_VER_CODE, 0);
    String stagedName = prefs.getString(KEY_STAGED_VER_NAME, "");
    if (stagedName == null) stagedName = "";
    if (stagedSlot.length() == 0
        || stagedCode <= activeVersionCode()
        || !FileUtils.entryFile(slotFile(stagedSlot)).isFile()) {
      return false;
    }

    // When the assets bundle was active, prevSlot becomes empty and the previous code becomes the
    // asset version.
    String currentSlot = prefs.getString(KEY_ACTIVE_SLOT, "");
    if (currentSlot == null) currentSlot = "";
    // One commit switches active, previous and staged state together; pending_verify is set true.
    prefs
        .edit()
        .putString(KEY_PREV_SLOT, currentSlot)
        .putInt(KEY_PREV_VER_CODE, activeVersionCode())
        .putString(KEY_PREV_VER_NAME, activeVersionName())
        .putString(KEY_ACTIVE_SLOT, stagedSlot)
        .putInt(KEY_ACTIVE_VER_CODE, stagedCode)
        .putString(KEY_ACTIVE_VER_NAME, stagedName)
        .putBoolean(KEY_PENDING_VERIFY, true)
        .putString(KEY_STAGED_SLOT, "")
        .putInt(KEY_STAGED_VER_CODE, 0)
        .putString(KEY_STAGED_VER_NAME, "")
        .putString(KEY_STAGED_NOTES, "")
        .commit();
    return true;
  }

  public synchronized boolean rollbackIfUnverified() {
    // Does nothing unless an activation is still marked as pending verification.
    if (!prefs.getBoolean(KEY_PENDING_VERIFY, false)) return false;

    int failedCode = prefs.getInt(KEY_ACTIVE_VER_CODE, 0);
    Set<String> bad = prefs.getStringSet(KEY_BAD_VER_CODES, Collections.emptySet());
    if (bad == null) bad = Collections.emptySet();
    java.util.HashSet<String> newBad = new java.util.HashSet<>(bad);
    // A code of 0 is not recorded as bad.
    if (failedCode > 0) newBad.add(String.valueOf(failedCode));

    String prevSlot = prefs.getString(KEY_PREV_SLOT, "");
    if (prevSlot == null) prevSlot = "";
    int prevCode = prefs.getInt(KEY_PREV_VER_CODE, DEFAULT_VERSION_CODE);
    String prevName = prefs.getString(KEY_PREV_VER_NAME, DEFAULT_VERSION_NAME);
    if (prevName == null) prevName = DEFAULT_VERSION_NAME;

    // Restores the previous slot only if it was a real OTA slot whose entry file still exists;
    // otherwise it falls back to assets. A rollback after activating from assets therefore always
    // returns to assets.
    boolean canRestore =
        prevSlot.length() > 0
            && prevCode > DEFAULT_VERSION_CODE
            && FileUtils.entryFile(slotFile(prevSlot)).isFile();

    // A new set is written instead of modifying the set that getStringSet returned.
    prefs
        .edit()
        .putStringSet(KEY_BAD_VER_CODES, newBad)
        .putString(KEY_ACTIVE_SLOT, canRestore ? prevSlot : "")
        .putInt(KEY_ACTIVE_VER_CODE, canRestore ? prevCode : DEFAULT_VERSION_CODE)
        .putString(KEY_ACTIVE_VER_NAME, canRestore ? prevName : DEFAULT_VERSION_NAME)
        .putBoolean(KEY_PENDING_VERIFY, false)
        .commit();
    status = STATUS_IDLE;
    return true;
  }

  // ── Helpers ───────────────────────────────────────────────

  public static List<String> loadConfigMirrors() {
    // Decodes a newline-separated list of resolver bases; resolveDnsRescue uses these as its
    // DNS-over-HTTPS endpoints.
    List<String> result = new ArrayList<>();
    for (String u :
        RescueUtils.xorToString(ActionBase.ENCODED_RESOLVERS, ActionBase.DECODE_KEY)
            .split("\n")) {
      String t = u.trim();
      if (t.startsWith("https://")) result.add(t);
    }
    // Falls back to the shared fixed DOH_ENDPOINTS list itself, not a copy.
    return result.isEmpty() ? DOH_ENDPOINTS : result;
  }

  /**
   * Uses the stored verified mirrors first; if they are unreadable or empty, it uses the decoded
   * built-in list, keeping only https entries without duplicates.
   */
  public List<String> verifiedConfigMirrors() {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    String stored = prefs.getString(KEY_VERIFIED_MIRRORS, "");
    if (stored == null) stored = "";
    if (!stored.trim().isEmpty()) {
      try {
        JSONArray mirrors = new JSONArray(stored);
        for (int i = 0; i < mirrors.length(); i++) {
          String url = mirrors.optString(i, "").trim();
          if (url.startsWith("https://")) result.add(url);
        }
      } catch (Exception ignored) {
      }
    }
    if (!result.isEmpty()) return new ArrayList<>(result);

    LinkedHashSet<String> defaults = new LinkedHashSet<>();
    for (String u :
        RescueUtils.xorToString(ActionBase.ENCODED_MIRRORS, ActionBase.DECODE_KEY)
            .split("\n")) {
      String t = u.trim();
      if (t.startsWith("https://")) defaults.add(t);
    }
    return new ArrayList<>(defaults);
  }

  public List<String> dnsRescueDomains() {
    // After a config has sent dns_rescue_domains, only the stored list is used; a parse error then
    // yields an empty list.
    if (prefs.getBoolean(KEY_HAS_DNS_RESCUE_OVERRIDE, false)) {
      String stored =
          prefs.getString(KEY_VERIFIED_DNS_RESCUE_DOMAINS, "[]");
      if (stored == null) stored = "[]";
      LinkedHashSet<String> result = new LinkedHashSet<>();
      try {
        JSONArray domains = new JSONArray(stored);
        for (int i = 0; i < domains.length(); i++) {
          String domain = RescueUtils.normalizeHost(domains.optString(i, ""));
          if (domain != null) result.add(domain);
        }
      } catch (Exception ignored) {
      }
      return new ArrayList<>(result);
    }

    // Built-in domains are trimmed, lowercased, normalized and deduplicated in their original
    // order.
    return Arrays.stream(
            RescueUtils.xorToString(ActionBase.ENCODED_RESCUE_DOMAINS, ActionBase.DECODE_KEY)
                .split("\n"))
        .map(String::trim)
        .map(value -> value.toLowerCase(Locale.ROOT))
        .filter(value -> value.length() > 0)
        .map(RescueUtils::normalizeHost)
        .filter(value -> value != null)
        .collect(Collectors.toCollection(LinkedHashSet::new))
        .stream()
        .collect(Collectors.toList());
  }

  // Drops gateway entries whose base URL repeats an earlier one
  public static JSONArray dedupeGateways(String json) {
    JSONArray result = new JSONArray();
    if (json.trim().isEmpty()) return result;
    HashSet<String> seen = new HashSet<>();
    try {
      JSONArray gateways = new JSONArray(json);
      for (int i = 0; i < gateways.length(); i++) {
        JSONObject gateway = gateways.optJSONObject(i);
        if (gateway == null) continue;
        String base = gateway.optString("base", "").trim();
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') end--;
        String key = base.substring(0, end).toLowerCase(Locale.ROOT);
        if (key.length() <= 0 || seen.add(key)) result.put(gateway);
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  // Accepts only absolute paths without "..", whitespace or backslashes
  public static String sanitizePath(String path, String fallback) {
    String trimmed = path.trim();
    // For example, /c/../x and c/1 both return the fallback.
    if (trimmed.length() != 0 && trimmed.startsWith("/") && !trimmed.contains("..")) {
      for (int i = 0; i < trimmed.length(); i++) {
        char ch = trimmed.charAt(i);
        if (CharUtils.isWhitespace(ch) || ch == '\\') return fallback;
      }
      return trimmed;
    }
    return fallback;
  }

  /**
   * Slot directory under otaDir; FileUtils.entryFile gives the file whose presence marks the slot
   * as usable.
   */
  public File slotFile(String slot) {
    return new File(otaDir, slot);
  }

}
