/*
 * Drives a connected remote session through leaving and returning, the host's priority and
 * desktop-switch commands, a forced TLS media lane and the diagnostics file, on top of
 * SessionHarness. Every test first calls open, which connects to STUDIO by code and waits for a
 * picture. The other helpers then read live state on activity.remote. Video progress is measured
 * by the renderer's incoming counter, read under renderer.lock. forceTlsForTests is a static flag,
 * so the After method clears it for later tests.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Job 17: leaving and returning, the host's events, desktop switches and the TLS media lane. */
public class SessionLifeTest extends SessionHarness {
  /**
   * This is the common start for every test. Nothing is asserted until the picture is on screen,
   * so later waits measure changes from a live session.
   */
  void open() throws Exception {
    launch();
    connectByCode(STUDIO, "246810");
    waitFor("picture", this::pictureShown);
  }

  /**
   * This is the number of frames the renderer has taken in. Tests compare two readings rather than
   * absolute values, because frames keep arriving while open waits.
   */
  long frames() { synchronized (activity.remote.renderer.lock) { return activity.remote.renderer.incoming; } }

  @After public void primaryPath() { RemoteSession.forceTlsForTests = false; }

  @Test public void leavingPausesVideoAndReleasesInputAndReturningResumes() throws Exception {
    open();
    // The list size is recorded so that the first input sent after the pause sits at index before,
    // past all earlier inputs.
    int before = inputs().size();
    controller.pause();
    settle(600);
    assertEquals("release", inputs().get(before).optString("kind"));
    long paused = frames();
    settle(1500);
    // One frame of slack is allowed over the 1.5 s wait; two or more new frames fail the test.
    assertTrue(frames() - paused <= 1);
    controller.resume();
    // Video counts as resumed only after more than three new frames arrive, so one stray frame is
    // not enough.
    waitFor("video again", () -> frames() > paused + 3);
  }

  @Test public void localInputPriorityMeansViewingOnly() throws Exception {
    open();
    service.command("priority " + STUDIO + " on");
    waitFor("viewing only", () -> "Local input has priority · viewing only".contentEquals(activity.remote.pausedLabel.getText()));
    int before = inputs().size();
    tapAt(360, 760);
    settle(500);
    // With priority on, a tap sends nothing, so the input count stays unchanged.
    assertEquals(before, inputs().size());
    service.command("priority " + STUDIO + " off");
    waitFor("cleared", () -> activity.remote.pausedLabel.getText().length() == 0);
    tapAt(360, 760);
    // Once priority is cleared, taps are delivered again, and the first input past before must be
    // a button.
    assertEquals("button", inputsAfter(before, 2).get(0).optString("kind"));
  }

  @Test public void aDesktopSwitchResumesTheSessionAndABrokenTunnelEndsIt() throws Exception {
    open();
    // This reference is kept so the resumed session can be told apart by identity even though it
    // keeps the same id.
    RemoteSession first = activity.remote.session;
    service.command("switch " + STUDIO);
    waitFor("switching", () -> "Switching remote desktops…".contentEquals(activity.remote.status.getText()));
    // A new RemoteSession object that carries the old id means the session was resumed rather than
    // started afresh.
    waitFor("resumed", () -> pictureShown() && activity.remote.session != first);
    assertEquals(first.id, activity.remote.session.id);
    // The session is ended through the agent API with the device key. Either of the two ended
    // messages is accepted.
    new Api().post("/agent/sessions/" + first.id + "/end", activity.app.deviceKey, new JSONObject());
    waitFor("ended", () -> "The remote connection has ended".contentEquals(activity.remote.status.getText())
        || "The input connection has ended".contentEquals(activity.remote.status.getText()));
  }

  @Test public void videoArrivesOverTheTlsMediaLane() throws Exception {
    // The flag is set before open so the session is created with it on.
    RemoteSession.forceTlsForTests = true;
    open();
    TlsVideoBridge bridge = activity.remote.session.tlsBridge;
    assertTrue(bridge != null && bridge.connected);
    // Frames must both pass through the bridge and reach the renderer, and the picture must then
    // show the expected colour.
    waitFor("frames through the lane", () -> bridge.received.get() > 0 && frames() > 3);
    assertColour(0xff0000, pictureColour());
  }

  /** video-diagnostics.json as last written, or an empty object while it is not there yet. */
  JSONObject statistics() {
    // Any failure, whether the file is missing or its text does not parse, gives an empty object,
    // so the waits simply poll again.
    try { return Json.parse(new String(java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(), "video-diagnostics.json").toPath()), "UTF-8")); }
    catch (Exception notYet) { return new JSONObject(); }
  }

  @Test public void measuredStatisticsAndTheMediaRoundTripAreWrittenAndAStallAsksForAKeyframe() throws Exception {
    open();
    assertNotNull(activity.remote.session.mediaProbe);
    waitFor("statistics", () -> statistics().has("display"));
    JSONObject written = statistics();
    // framesDecoded must be above zero, and the display must have seen at least one surface
    // change.
    assertTrue(written.getDouble("framesDecoded") > 0 && written.getJSONObject("display").getInt("surfaceChanges") >= 1);
    // The measured averages and the frame rate must be present and not null.
    for (String measured : new String[] {"decodeAverageMs", "jitterAverageMs", "decodedFps"}) assertFalse(measured, written.isNull(measured));
    // The host's probes on the media channel are answered, and it reports the round trip they take.
    waitFor("round trip", () -> {
      JSONObject host = statistics().optJSONObject("host"), sender = host == null ? null : host.optJSONObject("sender");
      return sender != null && sender.optDouble("mediaRoundTripMs", -1) >= 0;
    });
    // The host stops sending without the app having paused: a stall.
    activity.remote.session.signal(Json.object("op", "pause", "value", true));
    // The keyframe request is read from the session's live hostMetrics, not from the written file.
    waitFor("keyframe asked", () -> {
      JSONObject sender = activity.remote.session.hostMetrics.optJSONObject("sender");
      return sender != null && sender.optInt("keyframes") > 0;
    });
  }
}
