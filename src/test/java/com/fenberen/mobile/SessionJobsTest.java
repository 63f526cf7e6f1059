/*
 * Runs whole user flows through the activity against the desktop host and its service. The flows
 * cover connecting by code with and without a verification code, local codes, and connecting from
 * an account's device details in control and view modes. They also cover the session menu's screen
 * switch, orientation, lock and end, and the saved preview. Each test launches, connects and waits
 * for pictureShown, and uses service.command to script the desktop's decision where one is needed.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 13, 14 and 16: connecting by code and from the details, and the session menu. */
public class SessionJobsTest extends SessionHarness {
  @Test public void theRightVerificationCodeOpensTheSessionAtOnce() throws Exception {
    launch();
    tap("Remote");
    // Seven typed digits show grouped in threes.
    type(0, "4829135");
    assertEquals("482 913 5", fields().get(0).getText().toString());
    // With the right verification code, no acceptance step is needed.
    connectByCode(STUDIO, "246810");
    waitFor("picture", this::pictureShown);
    assertEquals(View.VISIBLE, activity.remote.dock.getVisibility());
    assertEquals(1920, activity.remote.session.width);
  }

  @Test public void refusedCodesSayWhy() throws Exception {
    launch();
    // Eight digits fail the length check locally, with a toast and no session.
    connectByCode("12345678", "");
    assertEquals("Enter a 9–10 digit identification code", toast());
    assertNull(activity.remote);
    // Each row is a code (null for this device's own), a verification code and the expected
    // status. The session view stays open showing the status until closed.
    String[][] cases = {{STUDIO, "111111", "Incorrect verification code"}, {"715302648", "", "The device is offline"},
        {null, "", "You cannot connect to this device"}};
    for (String[] refused : cases) {
      connectByCode(refused[0] == null ? activity.app.code : refused[0], refused[1]);
      waitFor(refused[2], () -> activity.remote != null && refused[2].contentEquals(activity.remote.status.getText()));
      tap("close");
      assertNull(activity.remote);
    }
  }

  @Test public void withoutAVerificationCodeTheDesktopUserDecides() throws Exception {
    launch();
    connectByCode(STUDIO, "");
    waitFor("waiting", () -> activity.remote != null && "Waiting for acceptance".contentEquals(activity.remote.status.getText()));
    // The service's reply begins with declined.
    assertEquals("declined", service.command("decline " + STUDIO).split(" ")[0]);
    waitFor("declined", () -> "The request was declined".contentEquals(activity.remote.status.getText()));
    tap("close");
    connectByCode(STUDIO, "");
    waitFor("waiting", () -> activity.remote != null && "Waiting for acceptance".contentEquals(activity.remote.status.getText()));
    service.command("approve " + STUDIO);
    waitFor("picture", this::pictureShown);
  }

  @Test public void aDesktopThatAsksForItsLocalCodeGetsIt() throws Exception {
    launch();
    connectByCode(OFFICE, "");
    waitFor("local code dialog", () -> shows("Local verification code"));
    // A wrong local code keeps the dialog open with its error, and the next code moves on to the
    // acceptance wait.
    type(0, "0000");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("wrong code", () -> dialog().isShowing() && shows("Incorrect local code"));
    type(0, "5521");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("waiting", () -> "Waiting for acceptance".contentEquals(activity.remote.status.getText()));
    service.command("approve " + OFFICE);
    waitFor("picture", this::pictureShown);
    endSession();
    connectByCode(OFFICE, "");
    waitFor("local code dialog", () -> shows("Local verification code"));
    // Cancelling the local code dialog opens no session.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    settle(100);
    assertNull(activity.remote);
  }

  @Test public void detailsControlAndViewTheAccountsDesktop() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    waitFor("list", () -> shows("STUDIO-PC"));
    tap("STUDIO-PC");
    tap("Control desktop");
    waitFor("picture", this::pictureShown);
    assertFalse(activity.remote.session.readOnly);
    endSession();
    waitFor("details again", () -> shows("View desktop"));
    tap("View desktop");
    waitFor("picture", this::pictureShown);
    assertTrue(activity.remote.session.readOnly);
    // In view mode, a tap and typed text send nothing but release lines, and lock is refused with
    // a toast.
    int before = inputs().size();
    tapAt(360, 760);
    activity.remote.session.text("typed");
    openMenu();
    tap("Lock screen");
    assertEquals("Lock is unavailable in view mode", toast());
    settle(500);
    // After a half-second pause, every line logged since the baseline must be a release.
    for (JSONObject line : inputs().subList(before, inputs().size())) assertEquals("release", line.optString("kind"));
  }

  @Test public void theMenuEndsSwitchesLocksAndRotates() throws Exception {
    launch();
    connectByCode(STUDIO, "246810");
    waitFor("picture", this::pictureShown);
    String id = activity.remote.session.id;
    openMenu();
    tap("Switch screen");
    assertTrue(shows("Screen 1 · 1920 × 1080") && shows("Current screen") && shows("Screen 2 · 1280 × 1024"));
    // The second item is screen 2, which the session reports as 1280 wide at origin 1920, and its
    // picture is expected blue.
    shadowOf(dialog()).clickOnItem(1);
    waitFor("second screen", () -> activity.remote.session.width == 1280 && activity.remote.session.originX == 1920);
    assertColour(0x0000ff, pictureColour());
    openMenu();
    tap("Landscape");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    openMenu();
    tap("Lock screen");
    // After lock, the session goes through a desktop transition and must show the picture again.
    waitFor("lock sent", () -> inputs().stream().anyMatch(line -> line.optString("kind").equals("lock")));
    waitFor("resumed on the new desktop", this::pictureShown);
    openMenu();
    tap("End session");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("ended", () -> activity.remote == null);
    // Polls the service with the device key until it reports the session ended.
    waitFor("ended on the service", () -> {
      try { return "ended".equals(new Api().get("/agent/sessions/" + id, activity.app.deviceKey).optString("status")); }
      catch (Exception error) { return false; }
    });
  }

  @Test public void thePreviewOfTheSessionShowsInTheDetails() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    waitFor("list", () -> shows("STUDIO-PC"));
    tap("STUDIO-PC");
    // The placeholder shows before any session.
    assertTrue(shows("Your last desktop preview appears here"));
    tap("Control desktop");
    waitFor("picture", this::pictureShown);
    // The preview file is written while the session runs; after ending, the details no longer show
    // the placeholder.
    File preview = activity.preview(STUDIO);
    waitFor("preview saved", () -> preview.length() > 0);
    endSession();
    waitFor("details", () -> shows("Device details"));
    assertFalse(shows("Your last desktop preview appears here"));
  }
}
