/*
 * Shared helpers for session tests: connecting through the Remote screen, telling when the picture
 * is live, reading the host's per-target input log, building touch, mouse and keyboard events, and
 * sampling the rendered frame's colour. Touch events share downTime across a gesture. The log and
 * picture helpers read activity.remote, so they work only while a session is open.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Sessions against the desktop host stand-in: gestures on the session view and the host's input log. */
public abstract class SessionHarness extends AppHarness {
  /**
   * Identification codes of the two desktops the tests connect to.
   */
  static final String STUDIO = "482913570", OFFICE = "1093847562";
  /**
   * Start time of the current gesture; each ACTION_DOWN sets it, and later events reuse it so they
   * read as one gesture.
   */
  long downTime;

  static org.robolectric.shadows.ShadowActivity shadowOf(MainActivity activity) { return org.robolectric.Shadows.shadowOf(activity); }
  static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog dialog) { return org.robolectric.Shadows.shadowOf(dialog); }

  /**
   * Field 0 takes the identification code and field 1 the verification code; an empty verification
   * leaves acceptance to the desktop.
   */
  void connectByCode(String code, String verification) throws Exception {
    tap("Remote");
    type(0, code);
    type(1, verification);
    tap("Connect");
  }

  /**
   * True only when the session is connected, the loading view is gone and the input lane is ready,
   * so input sent afterwards is not dropped.
   */
  boolean pictureShown() {
    return activity.remote != null && activity.remote.connected && activity.remote.loading.getVisibility() == View.GONE
        && activity.remote.session.inputReady;
  }

  /** The input lines the desktop host logged, in order. */
  List<JSONObject> inputs() {
    List<JSONObject> lines = new ArrayList<>();
    // There is one log per target code. A missing file means no lines yet, and an unparsable line
    // fails the test.
    File log = new File("target/test-state/host-" + activity.remote.session.target + ".log");
    try { if (log.isFile()) for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) lines.add(Json.parse(line)); }
    catch (Exception unreadable) { throw new AssertionError(unreadable); }
    return lines;
  }

  /** Waits until the host has logged this many more lines than before, and returns the new ones. */
  List<JSONObject> inputsAfter(int before, int count) throws InterruptedException {
    // The 200 ms settle lets trailing lines arrive, so callers can check for extras; the returned
    // list is everything past before.
    waitFor(count + " input lines", () -> inputs().size() >= before + count);
    settle(200);
    List<JSONObject> all = inputs();
    return all.subList(before, all.size());
  }

  void openMenu() throws InterruptedException {
    // The functions button is hidden while the tools are collapsed.
    if (find("functions") == null) tap("Expand tools");
    tap("functions");
  }

  void endSession() throws InterruptedException {
    openMenu();
    tap("End session");
    // Confirms the end dialog.
    dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("session ended", () -> activity.remote == null);
  }

  /** One touch event on the session's touch layer; each point is {x, y}. */
  void touch(int action, float[]... points) {
    long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) downTime = now;
    // Pointer ids follow the argument order, so a point keeps its id across a gesture only if it
    // is passed in the same position each time.
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
    for (int index = 0; index < points.length; index++) {
      properties[index] = new MotionEvent.PointerProperties();
      properties[index].id = index;
      properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[index] = new MotionEvent.PointerCoords();
      coords[index].x = points[index][0];
      coords[index].y = points[index][1];
      coords[index].pressure = 1;
      coords[index].size = 1;
    }
    // No meta or button state, unit precision, device 0 and a touchscreen source.
    MotionEvent event = MotionEvent.obtain(downTime, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0,
        android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    activity.remote.dispatchTouchEvent(event);
    // The event comes from MotionEvent's pool and goes back to it after dispatch.
    event.recycle();
  }

  void tapAt(float x, float y) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, new float[] {x, y});
    touch(MotionEvent.ACTION_UP, new float[] {x, y});
    settle(50);
  }

  /** The colour at the centre of the next frame the renderer draws. */
  int pictureColour() throws InterruptedException {
    int[] colour = {0};
    // The listener samples the centre pixel of a frame scaled to a tenth, and a 0 in the cell
    // means no frame yet.
    activity.remote.renderer.addFrameListener(bitmap -> colour[0] = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), 0.1f);
    waitFor("a frame", () -> colour[0] != 0);
    return colour[0];
  }

  static void assertColour(int expected, int actual) {
    // Compares the red, green and blue bytes separately, ignoring alpha, and each must differ by
    // at most 39. Expected 0x0000ff passes against 0x1020e8, since the largest gap is green's 32.
    for (int shift = 0; shift <= 16; shift += 8)
      assertTrue(String.format("colour %06x, expected %06x", actual & 0xffffff, expected), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 40);
  }

  /** A physical mouse's event at (x, y), with its buttons and vertical scroll. */
  static MotionEvent mouseEvent(int action, float x, float y, int buttons, float scroll) {
    long now = SystemClock.uptimeMillis();
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.x = x; coords.y = y;
    // Vertical scroll travels as the AXIS_VSCROLL value.
    coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
    // buttons becomes the event's button state, with device 2 and a mouse source.
    return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
        new MotionEvent.PointerCoords[] {coords}, 0, buttons, 1, 1, 2, 0, android.view.InputDevice.SOURCE_MOUSE, 0);
  }

  /** A key event from a physical keyboard, the input device with this id. */
  static android.view.KeyEvent keyEvent(int action, int keyCode, int meta, int device) {
    long now = SystemClock.uptimeMillis();
    // Repeat count 0, scan code 0, and the given meta state and device id.
    android.view.KeyEvent event = new android.view.KeyEvent(now, now, action, keyCode, 0, meta, device, 0, 0, android.view.InputDevice.SOURCE_KEYBOARD);
    // The shadow attaches an external keyboard device with the same id, so code that asks the
    // event for its device finds an external keyboard.
    org.robolectric.Shadows.shadowOf(event).setDevice(org.robolectric.shadows.InputDeviceBuilder.newBuilder().setId(device)
        .setName("USB keyboard").setExternal(true).setSources(android.view.InputDevice.SOURCE_KEYBOARD).build());
    return event;
  }
}
