/*
 * Checks the AppState rules that the account and device tests rely on, calling activity.app
 * directly rather than through the screen. It covers a sign-in result that arrives after sign-out,
 * filtering of the device list, one refresh at a time, and sign-out when the token stops working
 * on the service.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** The rules of AppState that the account and device jobs rest on. */
public class AppStateRulesTest extends AppHarness {
  @Test public void aSignInOvertakenBySignOutIsDropped() throws Exception {
    launch();
    List<String> results = new ArrayList<>();
    activity.app.login("alice", "alice-pass", (ok, error) -> results.add(ok + " " + error));
    // Signing out while the login request is still in flight must drop its result: no callback, no
    // session and no stored account.
    activity.app.logout();
    settle(1500);
    assertTrue(results.isEmpty());
    assertFalse(activity.app.loggedIn());
    assertFalse(new SecureStore(activity).load().has("account"));
  }

  @Test public void refreshLeavesOutAndroidDevicesAndThisPhone() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    // A second phone signs in on the Android route with its own 64-character key and identity, so
    // the account now has four devices: the two desktops and two phones.
    String otherKey = "ab".repeat(32), otherIdentity = AndroidDeviceIdentity.fingerprint("1234abcd");
    new Api().post("/client/android/login", otherKey, Json.object("login", "alice", "password", "alice-pass",
        "manualLogin", true, "androidIdentity", otherIdentity, "hostname", "Other phone"));
    JSONArray all = new Api().get("/client/devices", activity.app.accountToken).getJSONArray("items");
    assertEquals(4, all.length());
    activity.app.refreshNow();
    settle(500);
    JSONArray shown = activity.app.devices;
    assertEquals(2, shown.length());
    for (int index = 0; index < shown.length(); index++) {
      assertFalse(shown.getJSONObject(index).getString("platform").equals("android"));
      assertFalse(shown.getJSONObject(index).getString("code").equals(activity.app.code));
    }
  }

  @Test public void oneRefreshAtATimeAndItsWaitersRunWhenItEnds() throws Exception {
    launch();
    signIn("alice", "alice-pass");
    settle(300);
    int[] calls = {0, 0};
    // Marking a refresh as running, while holding the app object's monitor, makes both calls below
    // wait instead of starting their own refresh.
    synchronized (activity.app) { activity.app.refreshing = true; }
    activity.app.refreshNow(() -> calls[0]++);
    activity.app.refreshNow(() -> calls[1]++);
    settle(300);
    assertEquals(0, calls[0] + calls[1]);
    activity.app.finishRefresh();
    settle(100);
    assertEquals(1, calls[0]);
    assertEquals(1, calls[1]);
    assertFalse(activity.app.refreshing);
  }

  @Test public void aTokenRevokedElsewhereSignsTheAppOut() throws Exception {
    launch();
    signIn("bob", "bob-pass");
    // The token is revoked through the API, not the UI, so the app can only find out from its own
    // next request to the service.
    new Api().post("/client/logout", activity.app.accountToken, new org.json.JSONObject());
    waitFor("signed out", () -> !activity.app.loggedIn());
    assertFalse(new SecureStore(activity).load().has("account"));
    assertTrue(shows("Sign in to see your devices"));
  }
}
