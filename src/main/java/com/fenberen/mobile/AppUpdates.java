/*
 * Keeps the app up to date by fetching a signed release manifest, checking it against the running
 * APK's own signing certificate, downloading and verifying the APK, and handing it to the system
 * installer. A single io thread does network and disk work, and results return to the main looper,
 * where `phase`, `release`, `readyFile` and the progress fields are changed and listeners are
 * notified through `changed()`. The expected order is `start()`/`check()`, then `begin()` once
 * `available()` holds, then `markInstalling()` with `installIntent()`. After the new version
 * launches, `consumeCompletion()` reports the finished update once.
 */
package com.fenberen.mobile;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {

  /**
   * Values for `phase`. `begin` moves it to DOWNLOADING, then VERIFYING, then READY;
   * `markInstalling` sets INSTALLING, and `fail` sets FAILED from any step.
   */
  static final int IDLE = 0;
  static final int DOWNLOADING = 1;
  static final int VERIFYING = 2;
  static final int READY = 3;
  static final int INSTALLING = 4;
  static final int FAILED = 5;

  static final String FAILURE_ZH = "更新失败，请稍后重试！";
  static final String FAILURE_EN = "Update failed. Please try again later!";
  static final String WARNING_ZH = "更新过程中请勿关机或者取消，否则会出现未知错误！";
  static final String WARNING_EN = "Do not shut down or cancel during the update, as this may cause unexpected errors!";

  /**
   * Called on the io thread after each written chunk with the byte count so far and the signed
   * total.
   */
  interface Bytes { void received(long done, long total); }
  /**
   * The second constructor takes any implementation. `manifest` returns the raw envelope, which
   * `decode` verifies, and `download` must leave exactly `release.size` bytes in `output` or
   * throw.
   */
  interface Transport {
    byte[] manifest() throws Exception;
    void download(Release release, File output, Bytes progress) throws Exception;
  }

  /**
   * Built only by `decode`, after the signature and every metadata bound have passed.
   */
  static final class Release {
    final String version, path, sha256;
    final long code, size;
    final int minSdk;
    Release(String version, long code, String path, long size, String sha256, int minSdk) {
      this.version = version; this.code = code; this.path = path; this.size = size;
      this.sha256 = sha256; this.minSdk = minSdk;
    }
  }

  /**
   * Identity of the running app: `key` and `certificateHash` come from its single signing
   * certificate, and `sdk` is the device's API level.
   */
  static final class Installed {
    final long code; final String name, certificateHash; final PublicKey key; final int sdk;
    Installed(long code, String name, PublicKey key, String certificateHash, int sdk) {
      this.code = code; this.name = name; this.key = key; this.certificateHash = certificateHash; this.sdk = sdk;
    }
  }

  private static AppUpdates singleton;
  /**
   * Keeps the application context, so the shared instance never holds on to an activity.
   */
  static synchronized AppUpdates get(Context context) {
    if (singleton == null) singleton = new AppUpdates(context.getApplicationContext());
    return singleton;
  }

  final Context context;
  final Installed installed;
  final Transport transport;
  final File directory;
  final SharedPreferences prefs;
  final Handler main = new Handler(Looper.getMainLooper());
  final ExecutorService io = Executors.newSingleThreadExecutor(task -> new Thread(task, "FenbeRen-updates"));
  /**
   * Copy-on-write lets a listener unlisten itself while `changed` is iterating, and a listener
   * added twice runs once.
   */
  final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
  volatile Release release;
  volatile File readyFile;
  volatile boolean checking, checkFailed, closed;
  volatile int phase = IDLE;
  volatile long received;
  volatile int percent;
  /**
   * These fields are not volatile and are only read and written from the calling thread, never
   * from io tasks.
   */
  private boolean started;
  private long lastCheck;
  /**
   * Each failure increments `failureId`, and `consumeFailure` catches `consumedFailure` up so each
   * failure is reported once.
   */
  private long failureId;
  private long consumedFailure;

  AppUpdates(Context context) { this(context, readInstalled(context), new PinnedTransport(), new File(context.getCacheDir(), "updates"), context.getSharedPreferences("updates", Context.MODE_PRIVATE)); }
  AppUpdates(Context context, Installed installed, Transport transport, File directory, SharedPreferences prefs) {
    this.context = context; this.installed = installed; this.transport = transport;
    this.directory = directory; this.prefs = prefs;
    // The stored manifest is verified again with the current key and bounds; if it is rejected,
    // `release` stays null and the event is logged.
    String cached = prefs.getString("manifest", "");
    if (!cached.isEmpty()) try { release = decode(cached.getBytes(StandardCharsets.UTF_8), installed); }
      catch (Exception e) { SupportLog.event("update.cached-manifest-rejected"); }
  }

  void listen(Runnable listener) { listeners.add(listener); }
  void unlisten(Runnable listener) { listeners.remove(listener); }
  void changed() { if (closed) return; for (Runnable listener : listeners) listener.run(); }
  /**
   * The first `tick` runs a check right away and reschedules itself; `started` makes repeated
   * calls post only one tick chain.
   */
  void start() { if (started || closed) return; started = true; main.post(tick); }
  boolean busy() { return phase == DOWNLOADING || phase == VERIFYING || phase == INSTALLING; }
  /**
   * All three must hold: for example, installed 1.4.9 with code 40 on SDK 26, against a release of
   * 1.5.0, code 41 and minSdk 24, gives true. `compare` throws on a non-numeric version component.
   */
  boolean available() {
    Release item = release;
    return item != null && item.code > installed.code && compare(item.version, installed.name) > 0 && item.minSdk <= installed.sdk;
  }
  /**
   * Order decides the message: an active check wins, then failure or no release, then the SDK
   * limit. A release that is not newer reads as up to date.
   */
  String status() {
    if (checking) return L.t("正在检查更新…", "Checking for updates…");
    if (checkFailed || release == null) return L.t("暂时无法检查更新，请稍后重试", "Unable to check for updates. Please try again later.");
    if (release.minSdk > installed.sdk) return L.t("当前系统不支持此版本", "This release requires a newer Android version");
    return available() ? L.t("发现新版本", "An update is available") : L.t("已是最新版！", "You are up to date!");
  }

  void check() {
    // Checks are refused during a download or install and while an APK is READY, so `release`
    // cannot change under a verified file.
    if (closed || checking || busy() || phase == READY) return;
    checking = true; checkFailed = false; lastCheck = SystemClock.elapsedRealtime(); changed();
    io.execute(() -> {
      Release decoded = null; byte[] signed = null; Exception error = null;
      try { signed = transport.manifest(); decoded = decode(signed, installed); }
      catch (Exception e) { error = e; SupportLog.exception("update.check-failed", e, null); }
      // Effectively final copies are made so the main-thread lambda can capture them.
      Exception exception = error; Release value = decoded; byte[] payload = signed;
      main.post(() -> {
        if (closed) return;
        checking = false; checkFailed = exception != null;
        // Only a verified manifest replaces `release` and the cache. On failure the previous
        // release is kept, but `checkFailed` makes `status` report failure.
        if (exception == null) { release = value; prefs.edit().putString("manifest", new String(payload, StandardCharsets.UTF_8)).apply(); }
        changed();
      });
    });
  }

  /**
   * `lastCheck` starts at 0 on the boot clock, so if the device booted less than 600000 ms ago,
   * the first call skips the check.
   */
  void checkIfDue() { if (!checking && SystemClock.elapsedRealtime() - lastCheck >= 10 * 60 * 1000L) check(); }

  final Runnable tick = new Runnable() { public void run() { if (closed) return; check(); main.postDelayed(this, 10 * 60 * 1000L); } };

  /**
   * `item` snapshots the release so the io task works from one manifest. A READY file only
   * triggers a notify and no new download.
   */
  void begin() {
    if (closed || busy() || !available()) return;
    if (phase == READY && readyFile != null) { changed(); return; }
    Release item = release; phase = DOWNLOADING; percent = 0; received = 0; readyFile = null; changed();
    SupportLog.event("update.download-start", Json.object("version", item.version, "size", item.size));
    io.execute(() -> {
      File partial = null;
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update directory unavailable");
        // Room for the partial download and the verified copy, plus headroom.
        if (directory.getUsableSpace() < item.size * 2 + 8L * 1024 * 1024) throw new IOException("Insufficient update storage");
        // A cached APK from an earlier run is reused only if its size, hash and `validateApk`
        // checks all pass again.
        File ready = new File(directory, "FenbeRen-" + item.version + ".apk");
        if (ready.isFile() && ready.length() == item.size && hash(ready).equals(item.sha256)) {
          validateApk(context, installed, item, ready); postReady(ready); return;
        }
        partial = new File(directory, "downloading-" + item.version + ".apk");
        // A one-element array acts as a mutable capture. It limits progress posts to one per 100
        // ms, but the last chunk (done == size) is always posted. For example, 5,000,000 of
        // 20,000,000 bytes shows 25 percent.
        final long[] lastVisible = {0};
        transport.download(item, partial, (done, size) -> {
          long now = SystemClock.elapsedRealtime();
          if (now - lastVisible[0] < 100 && done < size) return;
          lastVisible[0] = now;
          main.post(() -> { if (!closed && phase == DOWNLOADING) { received = done; percent = (int) Math.min(100L, done * 100 / size); changed(); } });
        });
        // Posts run in queue order, so progress posts come before this one. Any later progress
        // post sees a phase other than DOWNLOADING and is ignored.
        main.post(() -> { if (!closed) { phase = VERIFYING; changed(); } });
        // Length and hash are recomputed from the file on disk, not taken from the transport's
        // count.
        if (partial.length() != item.size || !hash(partial).equals(item.sha256)) throw new GeneralSecurityException("APK hash mismatch");
        validateApk(context, installed, item, partial);
        // The old copy is deleted before the rename, because `renameTo` may not overwrite an
        // existing file. After a successful rename, the `finally` delete finds no partial file.
        if (ready.exists() && !ready.delete()) throw new IOException("Cannot replace cached APK");
        if (!partial.renameTo(ready)) throw new IOException("Cannot commit verified APK");
        SupportLog.event("update.download-verified", Json.object("version", item.version, "size", item.size));
        postReady(ready);
      } catch (Exception e) {
        SupportLog.exception("update.download-failed", e, Json.object("version", item.version));
        // Runs on the main thread like every other phase change.
        main.post(this::fail);
      } finally { if (partial != null) partial.delete(); }
    });
  }

  /**
   * `percent` is forced to 100 here because the cached-file path posts no progress at all.
   */
  void postReady(File ready) { main.post(() -> { if (!closed) { readyFile = ready; phase = READY; percent = 100; changed(); } }); }
  void fail() { if (closed) return; phase = FAILED; failureId++; changed(); }
  /**
   * For example, with `failureId` 2 and `consumedFailure` 1, this returns true and sets 2; the
   * next call returns false until another failure.
   */
  boolean consumeFailure() { if (failureId == consumedFailure) return false; consumedFailure = failureId; return true; }
  void markInstalling() {
    Release item = release; if (phase != READY || readyFile == null || item == null) throw new IllegalStateException("No verified update");
    // `commit` writes the receipt synchronously before the installer opens, and a failed write
    // throws instead of leaving no receipt.
    if (!prefs.edit().putLong("installTarget", item.code).putString("installVersion", item.version).commit()) throw new IllegalStateException("Cannot save update receipt");
    phase = INSTALLING; changed(); SupportLog.event("update.installer-open", Json.object("version", item.version));
  }
  /**
   * Clears the receipt and marks FAILED, keeping `readyFile`. A later `begin` can reuse that file
   * through the cached-APK check.
   */
  void installationCancelled() { prefs.edit().remove("installTarget").remove("installVersion").apply(); fail(); }

  String consumeCompletion() { return consumeCompletion(prefs, versionCode(context), SupportLog.version(context)); }
  /**
   * Reports a finished update once. For example, with target 41, current 41 and `noticeCode` 0, it
   * clears the receipt, stores 41 and returns the version. A second call sees target 0 and returns
   * null. With current 40, the receipt is kept.
   */
  static String consumeCompletion(SharedPreferences values, long current, String version) {
    long target = values.getLong("installTarget", 0), notice = values.getLong("noticeCode", 0);
    if (target <= 0 || current < target || notice >= current) return null;
    if (!values.edit().remove("installTarget").remove("installVersion").putLong("noticeCode", current).commit()) return null;
    return version;
  }

  /**
   * The file is exposed as a content URI with a read grant. It is also set as ClipData, which the
   * grant flag covers, and `EXTRA_RETURN_RESULT` asks the installer to send a result back when
   * started for a result.
   */
  Intent installIntent() {
    if (phase != READY || readyFile == null) throw new IllegalStateException("No verified APK");
    Uri uri = UpdateFileProvider.uri(context, readyFile.getName());
    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true);
    intent.setClipData(ClipData.newRawUri("FenbeRen update", uri));
    return intent;
  }

  /**
   * `closed` is set first so any callback still running stops. Pending posts are dropped, and
   * `shutdownNow` interrupts the io thread, which the download loop checks between reads.
   */
  void close() { closed = true; listeners.clear(); main.removeCallbacksAndMessages(null); io.shutdownNow(); }

  /**
   * Compares dot-separated numbers one by one, with missing parts counted as 0: "1.5" equals
   * "1.5.0", and "1.10.0" is greater than "1.9.9".
   */
  static int compare(String left, String right) {
    String[] a = left.split("\\."), b = right.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
      if (x != y) return Integer.compare(x, y);
    }
    return 0;
  }

  /**
   * The envelope holds base64 `payload` and `signature` fields. The RSA signature is checked over
   * the raw payload bytes before the payload is parsed as JSON. The 65536-byte limit matches the
   * transport's read cap.
   */
  static Release decode(byte[] body, Installed installed) throws Exception {
    if (body.length == 0 || body.length > 65536) throw new GeneralSecurityException("Invalid manifest length");
    JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
    byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
    byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
    Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(installed.key);
    verifier.update(payload); if (!verifier.verify(signature)) throw new GeneralSecurityException("Update signature mismatch");
    JSONObject value = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    String version = value.getString("version"), path = value.getString("path"), digest = value.getString("sha256");
    long code = value.getLong("versionCode"), size = value.getLong("size"); int minSdk = value.getInt("minSdk");
    // The download path must match the one built from the version, and the version code must fit
    // in an int so the legacy `versionCode` can equal it.
    if (!"android".equals(value.getString("platform")) || !"com.fenberen.mobile".equals(value.getString("package")) ||
        !installed.certificateHash.equals(value.getString("signingCertificateSha256")) ||
        !version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}") || !path.equals("/updates/FenbeRen-" + version + ".apk") ||
        !digest.matches("[a-f0-9]{64}") || code <= 0 || code > Integer.MAX_VALUE || size < 1 || size > 256L * 1024 * 1024 ||
        minSdk < 21 || minSdk > 100) throw new GeneralSecurityException("Invalid update metadata");
    return new Release(version, code, path, size, digest, minSdk);
  }

  /**
   * From API 28 it reads the current APK signers from `signingInfo`; on older systems, or without
   * `signingInfo`, it falls back to the legacy array.
   */
  static android.content.pm.Signature[] signatures(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) return info.signingInfo.getApkContentsSigners();
    return info.signatures;
  }

  static int signatureFlags() { return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }
  static long code(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
  static long versionCode(Context context) { try { return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0)); } catch (Exception e) { return -1; } }

  /**
   * Exactly one signer is required. Any problem becomes an IllegalStateException, which also fails
   * the constructor that calls this.
   */
  static Installed readInstalled(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), signatureFlags());
      android.content.pm.Signature[] signers = signatures(info);
      if (signers == null || signers.length != 1) throw new GeneralSecurityException("Unsupported APK signer set");
      byte[] bytes = signers[0].toByteArray();
      PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)).getPublicKey();
      return new Installed(code(info), info.versionName, key, hex(MessageDigest.getInstance("SHA-256").digest(bytes)), Build.VERSION.SDK_INT);
    } catch (Exception e) { throw new IllegalStateException("Cannot read installed APK identity", e); }
  }

  /**
   * Parses the archive without installing it. The archive must match the manifest's package, code
   * and name, still be newer than the installed app, and be signed by the same certificate. A
   * minSdk of zero or less in the archive skips that one check.
   */
  static void validateApk(Context context, Installed installed, Release expected, File file) throws Exception {
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
    if (info == null || !"com.fenberen.mobile".equals(info.packageName) || code(info) != expected.code ||
        !expected.version.equals(info.versionName) || expected.code <= installed.code ||
        compare(expected.version, installed.name) <= 0 || expected.minSdk > installed.sdk || info.applicationInfo == null ||
        (info.applicationInfo.minSdkVersion > 0 && info.applicationInfo.minSdkVersion != expected.minSdk))
      throw new GeneralSecurityException("APK package, version or platform mismatch");
    android.content.pm.Signature[] signers = signatures(info);
    if (signers == null || signers.length != 1 || !installed.certificateHash.equals(hex(
        MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()))))
      throw new GeneralSecurityException("APK signer mismatch");
  }

  /**
   * Streams the file in 64 KiB chunks. The result is lowercase hex, the same form `decode`
   * requires for `sha256`.
   */
  static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536]; int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  static String hex(byte[] value) {
    StringBuilder text = new StringBuilder();
    // The mask turns each byte into 0 to 255, so every byte gives exactly two digits: -1 becomes
    // "ff".
    for (byte item : value) text.append(String.format(Locale.US, "%02x", item & 0xff));
    return text.toString();
  }

  /**
   * Each connection goes straight to the update host with no proxy and no redirects, using the
   * socket factory from `Api` and an exact host-name match.
   */
  static final class PinnedTransport implements Transport {
    final Api api = new Api();

    HttpsURLConnection open(String path) throws IOException {
      HttpsURLConnection connection = (HttpsURLConnection) new URL("https://updates.example:40030" + path).openConnection(Proxy.NO_PROXY);
      connection.setSSLSocketFactory(api.tls);
      connection.setHostnameVerifier((host, session) -> host.equals("updates.example"));
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7000); connection.setReadTimeout(15000);
      // Asking for identity encoding makes the body bytes match Content-Length, which `download`
      // compares with the signed size.
      connection.setRequestProperty("Accept-Encoding", "identity");
      return connection;
    }

    /**
     * Only a 200 response is read, and reading stops once the body would pass 65536 bytes.
     */
    public byte[] manifest() throws Exception {
      HttpsURLConnection connection = open("/updates/android.json");
      try {
        if (connection.getResponseCode() != 200) throw new IOException("Update feed unavailable");
        try (InputStream input = connection.getInputStream()) {
          ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
          while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 65536) throw new IOException("Manifest too large");
            output.write(buffer, 0, read);
          }
          return output.toByteArray();
        }
      } finally { connection.disconnect(); }
    }

    /**
     * The declared length must equal the signed size before any byte is written. Between reads,
     * interruption or more than 30 minutes since the request ends the download. The final `sync`
     * puts the file on disk before `begin` hashes it.
     */
    public void download(Release release, File output, Bytes progress) throws Exception {
      HttpsURLConnection connection = open(release.path); long started = SystemClock.elapsedRealtime();
      try {
        if (connection.getResponseCode() != 200 || connection.getContentLengthLong() != release.size)
          throw new IOException("Update response size mismatch");
        try (InputStream input = connection.getInputStream(); FileOutputStream writer = new FileOutputStream(output)) {
          byte[] buffer = new byte[65536]; long done = 0; int read;
          while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() - started > 30L * 60 * 1000)
              throw new IOException("Update timeout");
            done += read; if (done > release.size) throw new IOException("Update exceeds signed size");
            writer.write(buffer, 0, read); progress.received(done, release.size);
          }
          if (done != release.size) throw new EOFException("Incomplete APK");
          writer.getFD().sync();
        }
      } finally { connection.disconnect(); }
    }
  }
}
