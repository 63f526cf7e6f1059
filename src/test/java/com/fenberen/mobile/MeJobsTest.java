/*
 * Covers the Me tab through the screen: renaming, signing out, switching language and submitting
 * error logs. Each result is also checked where it ends up: through the API, the secure store, a
 * relaunch, or the support-log file the service writes.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 7 to 10: name, sign out, language and error logs. */
public class MeJobsTest extends AppHarness {
  @Test public void nameIsSavedOnTheServiceAndABlankOneIsRefused() throws Exception {
    launch();
    signIn("bob", "bob-pass");
    tap("Me");
    tap("Bob Li");
    type(0, "   ");
    // A name made only of spaces is refused with a field error, and the dialog stays open for the
    // next attempt.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("Enter a name", String.valueOf(fields().get(0).getError()));
    type(0, "Robert Li");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("new name", () -> !dialog().isShowing() && shows("Robert Li"));
    assertEquals("Robert Li", new Api().get("/client/me", activity.app.accountToken).getJSONObject("user").getString("display_name"));
  }

  @Test public void signOutLogsTheTokenOutAndForgetsTheCredentials() throws Exception {
    launch();
    signIn("bob", "bob-pass");
    String token = activity.app.accountToken;
    tap("Me");
    tap("Sign out");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("signed out", () -> shows("Not signed in"));
    // The extra settle gives the logout request time to reach the service before the old token is
    // tried.
    settle(500);
    try { new Api().get("/client/me", token); throw new AssertionError("token still valid"); }
    catch (Api.Failure expected) { assertEquals(401, expected.status); }
    assertFalse(new SecureStore(activity).load().has("account"));
    relaunch();
    settle(500);
    assertFalse(activity.app.loggedIn());
  }

  @Test public void languageIsKeptAcrossLaunches() throws Exception {
    launch();
    tap("Me");
    tap("Settings");
    tap("Language");
    // Item 0 of the language list is the Simplified Chinese entry, so the labels switch at once.
    shadowOf(dialog()).clickOnItem(0);
    settle(100);
    assertTrue(shows("语言") && shows("简体中文"));
    relaunch();
    // Seeing the Chinese labels straight after the relaunch shows the choice is stored, not just
    // applied to the old activity.
    assertTrue(shows("登录后查看我的设备") && shows("设备") && shows("远协") && shows("我的"));
  }

  @Test public void errorLogsReachTheServiceRedacted() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    tap("Me");
    tap("Settings");
    tap("Submit error logs");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("submitted", () -> "Error logs submitted".equals(toast()));
    // The service saves each report under support-logs in a file whose name ends with the device
    // code.
    File[] logs = new File("target/test-state/support-logs").listFiles((folder, name) -> name.endsWith(activity.app.code + ".txt"));
    assertEquals(1, logs.length);
    String report = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(report.contains("FenbeRen Android diagnostic report v1"));
    // The report must contain none of the password, the device key or the account token.
    assertFalse(report.contains("alice-pass") || report.contains(activity.app.deviceKey) || report.contains(activity.app.accountToken));
  }
}
