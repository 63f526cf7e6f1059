/*
 * Walks the update flow through the UI on top of AppHarness. The Me tab shows an update mark,
 * About shows the client and server versions, and Update downloads the APK and starts the
 * installer. Robolectric's ShadowActivity plays the part of the system screens: the test reads the
 * intents the app starts for a result and answers them, first the unknown-sources setting and then
 * the installer. askForTheUpdate is the shared start for both install tests, and APK is the file
 * that the served bytes are compared against.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 11 and 12: checking for and taking a software update from the update host. */
public class UpdateJobsTest extends AppHarness {
  static final File APK = new File("target/updates/FenbeRen-1.1.0.apk");

  @Test public void aboutShowsVersionsAndTheAvailableUpdate() throws Exception {
    launch();
    tap("Me");
    waitFor("update dot", () -> shows("Update available"));
    tap("About FenbeRen");
    // About runs its own check, and the versions are read only after it reports an update.
    waitFor("checked", () -> shows("An update is available"));
    assertTrue(shows("Client version: 1.0.0") && shows("Latest server release: 1.1.0"));
  }

  @Test public void updateDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
    ShadowActivity shadow = askForTheUpdate();
    // Until installs are allowed for this app, the first screen asked for is the unknown-sources
    // setting.
    waitFor("permission screen", () -> shadow.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult permission = shadow.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.getAction());
    // The permission is granted before the setting screen is answered, so on return the app finds
    // installs allowed and moves on to the installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadow.receiveResult(permission.intent, Activity.RESULT_OK, null);
    waitFor("installer", () -> shadow.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
    Uri uri = install.intent.getData();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
    // The installer gets a content URI from the app's update provider, not a file path. Reading
    // through that URI must give the exact APK bytes, name and size.
    assertEquals("content://com.fenberen.mobile.updates/update/FenbeRen-1.1.0.apk", uri.toString());
    try (InputStream served = activity.getContentResolver().openInputStream(uri)) { assertArrayEquals(Files.readAllBytes(APK.toPath()), served.readAllBytes()); }
    try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
      row.moveToFirst();
      assertEquals("FenbeRen-1.1.0.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(APK.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    // The host installs the new version, then returns to the app.
    PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    // The installed version is raised before the installer returns, so the app sees its target
    // installed and reports completion.
    installed.versionName = "1.1.0";
    installed.setLongVersionCode(2);
    shadow.receiveResult(install.intent, Activity.RESULT_OK, null);
    waitFor("completion", () -> shows("Updated to version 1.1.0!"));
  }

  @Test public void aCancelledInstallReportsTheFailure() throws Exception {
    ShadowActivity shadow = askForTheUpdate();
    // The permission is granted up front here, so the app can go straight to the installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    waitFor("installer", () -> shadow.peekNextStartedActivityForResult() != null);
    // Cancelling the installer must end in the failure message.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    waitFor("failure", () -> shows("Update failed. Please try again later!"));
  }

  /** Me, About, Update: the download starts. */
  ShadowActivity askForTheUpdate() throws Exception {
    launch();
    tap("Me");
    tap("About FenbeRen");
    waitFor("checked", () -> shows("An update is available"));
    tap("Update");
    return shadowOf(activity);
  }
}
