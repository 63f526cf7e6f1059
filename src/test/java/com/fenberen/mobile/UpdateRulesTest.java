/*
 * Checks the update rules one by one under Robolectric, with no UI. The Before method installs the
 * host parts and reads the installed app's identity, so every test can build a manifest bound to
 * this app. payload gives a valid body, and envelope signs it with AndroidHost's key, putting the
 * Base64 payload and signature into JSON. Download tests build AppUpdates with a Transport that
 * writes the given bytes, plus its own temporary folder and preferences, then poll until it is no
 * longer busy. The provider test copies the APK into the cache folder the provider serves from.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.fenberen.stubs.AndroidHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the update path: the signed manifest, versions, completion, download checks and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
  static final File APK = new File("target/updates/FenbeRen-1.1.0.apk");
  Context context;
  AppUpdates.Installed installed;
  String certificateHash;

  @Before public void host() throws Exception {
    context = RuntimeEnvironment.getApplication();
    AndroidHost.install(context, null);
    installed = AppUpdates.readInstalled(context);
    // This is the SHA-256 of the certificate's encoded bytes, in hex. The first test checks that
    // it equals installed.certificateHash.
    certificateHash = AppUpdates.hex(MessageDigest.getInstance("SHA-256").digest(AndroidHost.signingCertificate().getEncoded()));
  }

  /**
   * This is a manifest that decode accepts: every field matches the installed app, and size and
   * sha256 come from the APK. Tests change one field at a time.
   */
  JSONObject payload() throws Exception {
    return Json.object("platform", "android", "package", "com.fenberen.mobile", "signingCertificateSha256", certificateHash,
        "version", "1.1.0", "versionCode", 2, "path", "/updates/FenbeRen-1.1.0.apk", "size", APK.length(),
        "sha256", AppUpdates.hash(APK), "minSdk", 26);
  }

  static byte[] envelope(JSONObject payload) throws Exception {
    // The signature covers these exact UTF-8 bytes, so any change to the payload after signing
    // fails verification.
    byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(AndroidHost.signingKey());
    signer.update(data);
    // NO_WRAP keeps each Base64 value free of line breaks inside the JSON string.
    return Json.object("payload", Base64.encodeToString(data, Base64.NO_WRAP), "signature",
        Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8);
  }

  @Test public void decodeAcceptsOnlyASignedManifestBoundToThisApp() throws Exception {
    assertEquals(installed.certificateHash, certificateHash);
    AppUpdates.Release release = AppUpdates.decode(envelope(payload()), installed);
    assertEquals("1.1.0", release.version);
    assertEquals(2, release.code);
    JSONObject forged = Json.parse(new String(envelope(payload()), StandardCharsets.UTF_8));
    // Here the payload is swapped for one with versionCode 3, while the signature is still the one
    // made for the original payload, so decode must reject it.
    forged.put("payload", Base64.encodeToString(payload().put("versionCode", 3).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    rejected(forged.toString().getBytes(StandardCharsets.UTF_8));
    // Each entry breaks one rule while staying properly signed. The cases are another platform,
    // package or certificate; version 1.1; a path naming another version; hash ABC; versionCode 0
    // or 2^31; size 0 or one byte over 256 MiB; and minSdk 20 or 101.
    Object[][] bad = {{"platform", "ios"}, {"package", "com.other"}, {"signingCertificateSha256", "00"}, {"version", "1.1"},
        {"path", "/updates/FenbeRen-1.2.0.apk"}, {"sha256", "ABC"}, {"versionCode", 0}, {"versionCode", 2147483648L},
        {"size", 0}, {"size", 256L * 1024 * 1024 + 1}, {"minSdk", 20}, {"minSdk", 101}};
    for (Object[] field : bad) rejected(envelope(payload().put((String) field[0], field[1])));
    rejected(new byte[0]);
    // A body one byte over 64 KiB is refused, just like an empty one.
    rejected(new byte[65537]);
  }

  void rejected(byte[] body) {
    // Rejection means either a security error or a JSON error; any other exception type fails the
    // assertion.
    try { AppUpdates.decode(body, installed); fail("accepted " + new String(body, StandardCharsets.UTF_8)); }
    catch (Exception expected) { assertTrue(expected instanceof GeneralSecurityException || expected instanceof org.json.JSONException); }
  }

  @Test public void versionsCompareByNumberAndAvailabilityNeedsBothVersionsAndTheSdk() throws Exception {
    // Version parts are compared as numbers, so 10 is above 9, and missing parts count as zero, so
    // 1.2 equals 1.2.0.
    assertTrue(AppUpdates.compare("1.10.0", "1.9.0") > 0);
    assertEquals(0, AppUpdates.compare("1.2", "1.2.0"));
    assertTrue(AppUpdates.compare("0.9.9", "1.0.0") < 0);
    AppUpdates updates = updates(null);
    // Availability needs both a higher version name and a higher versionCode, plus a minSdk the
    // test SDK meets. Each later release fails one of these: code 1, version 0.9.0, and minSdk 36.
    updates.release = new AppUpdates.Release("1.1.0", 2, "/updates/FenbeRen-1.1.0.apk", 1, "a", 26);
    assertTrue(updates.available());
    updates.release = new AppUpdates.Release("1.1.0", 1, "/updates/FenbeRen-1.1.0.apk", 1, "a", 26);
    assertFalse(updates.available());
    updates.release = new AppUpdates.Release("0.9.0", 2, "/updates/FenbeRen-0.9.0.apk", 1, "a", 26);
    assertFalse(updates.available());
    updates.release = new AppUpdates.Release("1.1.0", 2, "/updates/FenbeRen-1.1.0.apk", 1, "a", 36);
    assertFalse(updates.available());
  }

  @Test public void completionIsReportedOnceAndOnlyWhenTheTargetIsInstalled() {
    SharedPreferences values = context.getSharedPreferences("receipt", Context.MODE_PRIVATE);
    // With no installTarget stored there is nothing to report. With a target stored, a lower
    // installed code still gives null, a match returns the version, and a second call gives null.
    assertNull(AppUpdates.consumeCompletion(values, 2, "1.1.0"));
    values.edit().putLong("installTarget", 2).commit();
    assertNull(AppUpdates.consumeCompletion(values, 1, "1.0.0"));
    assertEquals("1.1.0", AppUpdates.consumeCompletion(values, 2, "1.1.0"));
    assertNull(AppUpdates.consumeCompletion(values, 2, "1.1.0"));
  }

  @Test public void downloadsWithTheWrongSizeOrHashFailAndAGoodOneIsReady() throws Exception {
    byte[] good = Files.readAllBytes(APK.toPath());
    // One byte short fails the size check and one flipped bit fails the hash check; both must end
    // in FAILED.
    byte[] shorter = java.util.Arrays.copyOf(good, good.length - 1);
    byte[] changed = good.clone();
    changed[good.length / 2] ^= 1;
    for (byte[] served : new byte[][] {shorter, changed}) assertEquals(AppUpdates.FAILED, download(served).phase);
    AppUpdates ready = download(good);
    assertEquals(AppUpdates.READY, ready.phase);
    assertEquals("FenbeRen-1.1.0.apk", ready.readyFile.getName());
  }

  AppUpdates download(byte[] served) throws Exception {
    AppUpdates updates = updates(served);
    updates.release = AppUpdates.decode(envelope(payload()), installed);
    updates.begin();
    // The loop polls at most 100 times. Each time, Thread.sleep gives background work 20 ms of
    // real time and idleFor runs anything it posted to the main looper.
    for (int step = 0; step < 100 && updates.busy(); step++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
    return updates;
  }

  AppUpdates updates(byte[] served) throws Exception {
    File directory = Files.createTempDirectory("updates").toFile();
    // manifest returns nothing because the tests set release directly. download writes the served
    // bytes and reports all of them as received against the release size.
    return new AppUpdates(context, installed, new AppUpdates.Transport() {
      public byte[] manifest() { return new byte[0]; }
      public void download(AppUpdates.Release release, File output, AppUpdates.Bytes progress) throws Exception {
        Files.write(output.toPath(), served);
        progress.received(served.length, release.size);
      }
    }, directory, context.getSharedPreferences("updates-" + directory.getName(), Context.MODE_PRIVATE));
  }

  @Test public void fileProviderServesOnlyUpdateApksReadOnly() throws Exception {
    UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class, "com.fenberen.mobile.updates");
    // A path, another app's name or a two-part version is refused as soon as the URI is built.
    for (String name : new String[] {"../FenbeRen-1.1.0.apk", "Other-1.1.0.apk", "FenbeRen-1.1.apk"})
      try { UpdateFileProvider.uri(context, name); fail(name); } catch (SecurityException expected) { }
    Uri uri = UpdateFileProvider.uri(context, "FenbeRen-1.1.0.apk");
    // The type is null while the file is absent, and becomes the APK MIME type once the file is
    // copied in.
    assertNull(provider.getType(uri));
    File directory = new File(context.getCacheDir(), "updates");
    directory.mkdirs();
    Files.copy(APK.toPath(), new File(directory, "FenbeRen-1.1.0.apk").toPath());
    assertEquals("application/vnd.android.package-archive", provider.getType(uri));
    assertTrue(provider.openFile(uri, "r").getStatSize() == APK.length());
    // Only read mode is allowed.
    try { provider.openFile(uri, "rw"); fail(); } catch (SecurityException expected) { }
    // A URI with another authority, another path root or an extra path segment is refused.
    for (String other : new String[] {"content://com.other.updates/update/FenbeRen-1.1.0.apk", "content://com.fenberen.mobile.updates/x/FenbeRen-1.1.0.apk",
        "content://com.fenberen.mobile.updates/update/a/FenbeRen-1.1.0.apk"})
      try { provider.openFile(Uri.parse(other), "r"); fail(other); } catch (SecurityException expected) { }
    // A valid name whose file is missing gives FileNotFoundException rather than
    // SecurityException.
    try { provider.openFile(UpdateFileProvider.uri(context, "FenbeRen-9.9.9.apk"), "r"); fail(); } catch (FileNotFoundException expected) { }
  }
}
