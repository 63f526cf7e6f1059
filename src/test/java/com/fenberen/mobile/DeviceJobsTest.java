/*
 * Covers the devices tab through the screen: listing and searching, pull to refresh, editing a
 * remark, and the details page with removal. Each test signs in as alice, whose account lists
 * STUDIO-PC and HOME-LAPTOP, and waits for the list before acting.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

/** Jobs 4 to 6: the devices list, remarks, details and removal. */
public class DeviceJobsTest extends AppHarness {
  @Test public void listSearchesRefreshesAndFollowsTheService() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    waitFor("list", () -> shows("STUDIO-PC") && shows("Design studio") && shows("715 302 648"));
    // The phone's own code never appears in its own list.
    assertFalse(shows(activity.app.code));
    type(0, "laptop");
    assertTrue(shows("HOME-LAPTOP") && !shows("STUDIO-PC"));
    // A query of digits matches the device code, not just the name.
    type(0, "482913");
    assertTrue(shows("STUDIO-PC") && !shows("HOME-LAPTOP"));
    type(0, "nothing like it");
    assertTrue(shows("No devices yet"));
    type(0, "");
    // The row goes away without the user refreshing, so the list follows changes on the service by
    // itself.
    service.command("remove 715302648");
    waitFor("polled change", () -> !shows("HOME-LAPTOP"));
    View pull = find("Pull to refresh devices");
    boolean[] finished = {false};
    long now = SystemClock.uptimeMillis();
    // A synthetic drag at x 100, from y 10 down to 500 and then released, is far enough for
    // PullRefreshLayout to start refreshing.
    for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}})
      pull.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
    assertTrue(((PullRefreshLayout) pull).refreshing);
    waitFor("refresh finished", () -> !((PullRefreshLayout) pull).refreshing);
  }

  @Test public void remarkIsSavedOnTheServiceAndShownAtOnce() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    waitFor("list", () -> shows("HOME-LAPTOP"));
    // The row is the name's grandparent. The remark button is searched only inside it, because
    // every row has one.
    View laptopRow = (View) find("HOME-LAPTOP").getParent().getParent();
    tapInside(laptopRow, "Edit remark");
    EditText remark = fields().get(0);
    // Setting 200 characters directly shows that the field keeps at most 128.
    remark.setText("x".repeat(200));
    assertEquals(128, remark.length());
    type(0, "Living room");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("remark shown", () -> !dialog().isShowing() && shows("Living room"));
    // After a relaunch the remark can only come from the service, not from the old screen.
    relaunch();
    waitFor("remark from the service", () -> signedIn() && shows("Living room"));
  }

  @Test public void detailsShowTheDeviceAndRemoveItAfterConfirmation() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    waitFor("list", () -> shows("HOME-LAPTOP"));
    tap("HOME-LAPTOP");
    assertTrue(shows("Device details") && shows("Your last desktop preview appears here"));
    assertTrue(shows("715 302 648 · Offline"));
    tap("Remove device");
    tap("Cancel");
    assertTrue(shows("Device details"));
    tap("Remove device");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("removed", () -> shows("STUDIO-PC") && !shows("HOME-LAPTOP"));
    assertFalse(service.command("list").contains("HOME-LAPTOP account=alice"));
    String[] own = {null};
    // Asking to remove the entry that carries this phone's own code is refused with the message
    // below.
    activity.app.removeDevice(Json.object("id", 99, "code", activity.app.code), (ok, message) -> own[0] = ok + " " + message);
    assertEquals("false This device cannot be removed", own[0]);
  }

  void tapInside(View row, String label) throws InterruptedException {
    java.util.List<View> views = new java.util.ArrayList<>();
    collect(row, views);
    // String.valueOf turns a missing description into the text null, so such views simply don't
    // match.
    for (View view : views) if (label.contentEquals(String.valueOf(view.getContentDescription()))) { view.performClick(); settle(100); return; }
    throw new AssertionError("No " + label + " in the row");
  }
}
