/*
 * Drives the account screens end to end against the service from com.fenberen.stubs: first launch
 * with and without an Android ID, signing in through the dialog on both enrollment routes, and
 * staying signed in until the service removes the device. Each test starts from launch() in
 * AppHarness and checks both what the screen shows and what the service's list command reports.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 1 to 3 of the account: launch, sign in on both routes, stay signed in. */
public class AccountJobsTest extends AppHarness {
  @Test public void launchShowsTheSignInHintAndEnrollsWithoutAndroidId() throws Exception {
    // A null ID makes launch() install the host without one, so this case checks that enrollment
    // still completes and the phone is listed as android.
    androidId = null;
    launch();
    assertTrue(shows("Sign in to see your devices"));
    assertTrue(shows("Devices") && shows("Remote") && shows("Me"));
    waitFor("enrollment", () -> activity.app.online && !activity.app.code.isEmpty());
    assertTrue(service.command("list").contains(activity.app.code + " android"));
  }

  @Test public void signInWithAndroidIdentityShowsNameMembershipAndDevices() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    waitFor("devices", () -> shows("STUDIO-PC") && shows("HOME-LAPTOP"));
    assertTrue(service.command("list").contains(activity.app.code + " android"));
    tap("Me");
    assertTrue(shows("Alice Chen"));
    TextView label = (TextView) find("SVIP");
    assertTrue(label instanceof MembershipLabel && ((MembershipLabel) label).gradient);
  }

  @Test public void signInWithoutAndroidIdEnrollsFirstAndReportsErrors() throws Exception {
    androidId = null;
    launch();
    waitFor("enrollment", () -> activity.app.online);
    tap("Sign in");
    AlertDialog dialog = dialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(shows("Enter your account and password"));
    type(0, "bob");
    type(1, "wrong");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("refusal", () -> shows("Incorrect account or password"));
    // Only the password is retyped after the refusal; the account field still holds bob, because
    // the dialog stays open with its input after a failed attempt.
    type(1, "bob-pass");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("signed in", () -> signedIn() && !dialog.isShowing());
    tap("Me");
    assertTrue(shows("Bob Li") && shows("VIP"));
    assertEquals(0xffef355e, ((TextView) find("VIP")).getCurrentTextColor());
  }

  @Test public void staysSignedInAndARemovedDeviceMustSignInByHand() throws Exception {
    launch();
    signIn("carol", "carol-pass");
    relaunch();
    waitFor("automatic sign-in", this::signedIn);
    tap("Me");
    assertTrue(shows("Carol Wu") && shows("Standard"));
    // Removing this phone on the service side must reset the app's sign-in. After a relaunch it
    // must not sign in again by itself, and connecting by code fails with the removal toast until
    // the user signs in by hand.
    service.command("remove " + activity.app.code);
    waitFor("reset", () -> !activity.app.loggedIn());
    relaunch();
    settle(500);
    assertFalse(activity.app.loggedIn());
    tap("Remote");
    type(0, "482913570");
    tap("Connect");
    waitFor("refusal", () -> "Device removed. Please sign in manually.".equals(toast()));
    signIn("carol", "carol-pass");
    tap("Me");
    assertTrue(shows("Carol Wu"));
  }
}
