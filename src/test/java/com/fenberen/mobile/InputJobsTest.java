/*
 * Opens a remote session to the desktop host and checks that every kind of input arrives as a JSON
 * line with the desktop coordinates, code and down flag that the viewport mapping predicts. Each
 * block records inputs().size() first and then reads only the lines after it through inputsAfter.
 * Touch, the virtual mouse, a physical mouse, hardware keys and both on-screen keyboards are
 * covered. One more case has a frame arrive while drawing is held up.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/** Job 15: every kind of input reaches the desktop host at the desktop coordinates the viewport maps. */
public class InputJobsTest extends SessionHarness {
  /**
   * Connects by code and waits until the picture shows, then settles for 300 ms before any
   * coordinates are computed.
   */
  void open() throws Exception {
    launch();
    connectByCode(STUDIO, "246810");
    waitFor("picture", this::pictureShown);
    settle(300);
  }

  /**
   * Every field is compared with the whole line as the message, so a failure shows what actually
   * arrived.
   */
  static void assertInput(JSONObject line, String kind, int x, int y, int code, boolean down) {
    assertEquals(line.toString(), kind, line.optString("kind"));
    assertEquals(line.toString(), x, line.optInt("x"));
    assertEquals(line.toString(), y, line.optInt("y"));
    assertEquals(line.toString(), code, line.optInt("code"));
    assertEquals(line.toString(), down, line.optBoolean("down"));
  }

  static float[] at(float x, float y) { return new float[] {x, y}; }

  @Test public void tapsDoubleTapsDragsAndPinchesMapToTheDesktop() throws Exception {
    open();
    // 1920 x 1080 fits 720 px wide: 405 px high, from y 557.5.
    int before = inputs().size();
    // A tap becomes a left-button press and release (code 1) at the mapped point.
    tapAt(360, 760);
    List<JSONObject> tap = inputsAfter(before, 2);
    assertInput(tap.get(0), "button", 960, 540, 1, true);
    assertInput(tap.get(1), "button", 960, 540, 1, false);

    before = inputs().size();
    // x is 180 / 0.375 = 480, and y is (660 − 557.5) / 0.375 ≈ 273.3, cut to 273. The double tap
    // is expected as two press-release pairs at that point.
    touch(MotionEvent.ACTION_DOWN, at(180, 660));
    touch(MotionEvent.ACTION_UP, at(180, 660));
    touch(MotionEvent.ACTION_DOWN, at(180, 660));
    touch(MotionEvent.ACTION_UP, at(180, 660));
    List<JSONObject> twice = inputsAfter(before, 4);
    for (int index = 0; index < 4; index++) assertInput(twice.get(index), "button", 480, 273, 1, index % 2 == 0);

    before = inputs().size();
    touch(MotionEvent.ACTION_DOWN, at(540, 700));
    // The press at 540, 700 maps to 1440, 380 and is held 1400 ms before moving. The expected
    // lines are that press, moves to x 1600, then a release at 600 → 1600.
    settle(1400);
    touch(MotionEvent.ACTION_MOVE, at(600, 700));
    settle(100);
    touch(MotionEvent.ACTION_UP, at(600, 700));
    List<JSONObject> drag = inputsAfter(before, 3);
    assertInput(drag.get(0), "button", 1440, 380, 1, true);
    assertEquals(1600, drag.get(drag.size() - 2).optInt("x"));
    assertInput(drag.get(drag.size() - 1), "button", 1600, 380, 1, false);

    // Second-pointer down and up need the pointer index packed into the action bits.
    int pointerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    int pointerUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    touch(MotionEvent.ACTION_DOWN, at(300, 760));
    touch(pointerDown, at(300, 760), at(420, 760));
    // The two fingers start 120 px apart and each moves 14 px outward per step, ending 680 px
    // apart; the assertion only needs the scale to pass 1.3.
    for (int step = 1; step <= 20; step++) { touch(MotionEvent.ACTION_MOVE, at(300 - step * 14, 760), at(420 + step * 14, 760)); settle(20); }
    touch(pointerUp, at(20, 760), at(700, 760));
    touch(MotionEvent.ACTION_UP, at(20, 760));
    Viewport viewport = activity.remote.viewport;
    assertTrue("zoomed " + viewport.scale, viewport.scale > 1.3f);
    float panned = viewport.panX;
    touch(MotionEvent.ACTION_DOWN, at(400, 760));
    for (int step = 1; step <= 5; step++) { touch(MotionEvent.ACTION_MOVE, at(400 + step * 20, 760)); settle(20); }
    touch(MotionEvent.ACTION_UP, at(500, 760));
    assertTrue("panned", viewport.panX > panned);
    before = inputs().size();
    tapAt(460, 700);
    assertInput(inputsAfter(before, 2).get(0), "button", viewport.remoteX(460), viewport.remoteY(700), 1, true);
    // 1226 is 460 / 0.375 at the base fit, so a different value shows that the tap went through
    // the zoomed and panned mapping.
    assertTrue(viewport.remoteX(460) != 1226);
  }

  @Test public void theVirtualMouseClicksScrollsAndDrags() throws Exception {
    open();
    VirtualMouse mouse = activity.remote.mouse;
    assertEquals(View.VISIBLE, mouse.getVisibility());
    // A tap at the centre of the virtual mouse expands it.
    mouseTouch(mouse, MotionEvent.ACTION_DOWN, 100, 100);
    mouseTouch(mouse, MotionEvent.ACTION_UP, 100, 100);
    settle(100);
    assertTrue(mouse.expanded);
    int before = inputs().size();
    // The left side at 30, 104 gives button 1 and the right side at 170, 104 gives button 2. Both
    // are sent at the last remote pointer position, not at the touch.
    mouseTouch(mouse, MotionEvent.ACTION_DOWN, 30, 104);
    mouseTouch(mouse, MotionEvent.ACTION_UP, 30, 104);
    mouseTouch(mouse, MotionEvent.ACTION_DOWN, 170, 104);
    mouseTouch(mouse, MotionEvent.ACTION_UP, 170, 104);
    List<JSONObject> buttons = inputsAfter(before, 4);
    int x = activity.remote.lastX, y = activity.remote.lastY;
    assertInput(buttons.get(0), "button", x, y, 1, true);
    assertInput(buttons.get(1), "button", x, y, 1, false);
    assertInput(buttons.get(2), "button", x, y, 2, true);
    assertInput(buttons.get(3), "button", x, y, 2, false);
    before = inputs().size();
    // A drag from 100, 31 to 173, 104 is expected to give four wheel steps of −120.
    mouseTouch(mouse, MotionEvent.ACTION_DOWN, 100, 31);
    mouseTouch(mouse, MotionEvent.ACTION_MOVE, 173, 104);
    mouseTouch(mouse, MotionEvent.ACTION_UP, 173, 104);
    List<JSONObject> wheel = inputsAfter(before, 4);
    for (JSONObject step : wheel) assertInput(step, "wheel", x, y, -120, false);
    before = inputs().size();
    mouseTouch(mouse, MotionEvent.ACTION_DOWN, 100, 104);
    // Moving left in 10 px steps sends move lines; the last one's x is below the start and equals
    // the stored lastX.
    for (int step = 1; step <= 6; step++) { mouseTouch(mouse, MotionEvent.ACTION_MOVE, 100 - step * 10, 104); settle(30); }
    mouseTouch(mouse, MotionEvent.ACTION_UP, 40, 104);
    List<JSONObject> moved = inputsAfter(before, 1);
    JSONObject last = moved.get(moved.size() - 1);
    assertEquals("move", last.optString("kind"));
    assertTrue(last.optInt("x") < x);
    assertEquals(activity.remote.lastX, last.optInt("x"));
  }

  /** A touch on the virtual mouse at a point of its 200 x 200 design space. */
  void mouseTouch(View mouse, int action, float x, float y) {
    // Design points are scaled by width / 200, so the same coordinates work at any rendered size.
    float scale = mouse.getWidth() / 200f;
    long now = android.os.SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) downTime = now;
    MotionEvent event = MotionEvent.obtain(downTime, now, action, x * scale, y * scale, 0);
    mouse.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test public void physicalMouseAndKeyboardAndBothOnScreenKeyboardsSendInput() throws Exception {
    open();
    tap("Expand tools");
    tap("Physical mouse");
    assertTrue(activity.remote.physicalMouse.enabled);
    int before = inputs().size();
    mouse(MotionEvent.ACTION_HOVER_MOVE, 360, 760, 0, 0);
    settle(100);
    mouse(MotionEvent.ACTION_DOWN, 360, 760, MotionEvent.BUTTON_SECONDARY, 0);
    mouse(MotionEvent.ACTION_UP, 360, 760, 0, 0);
    // One scroll notch of −1 becomes a wheel line of −120 at the mapped point 960, 540.
    mouse(MotionEvent.ACTION_SCROLL, 360, 760, 0, -1);
    List<JSONObject> mouse = inputsAfter(before, 4);
    assertEquals("move", mouse.get(0).optString("kind"));
    assertInput(mouse.get(1), "button", 960, 540, 2, true);
    assertInput(mouse.get(2), "button", 960, 540, 2, false);
    assertInput(mouse.get(3), "wheel", 960, 540, -120, false);

    before = inputs().size();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) activity.dispatchKeyEvent(keyEvent(action, KeyEvent.KEYCODE_A, 0, KEYBOARD));
    List<JSONObject> keys = inputsAfter(before, 2);
    assertEquals("scan", keys.get(0).optString("kind"));
    // A hardware A key is sent as a scan line with code 0x1e, a press and then a release.
    assertEquals(0x1e, keys.get(0).optInt("code"));
    assertTrue(keys.get(0).optBoolean("down") && !keys.get(1).optBoolean("down"));

    before = inputs().size();
    if (find("Direct English keyboard") == null) tap("Expand tools");
    tap("Direct English keyboard");
    assertEquals(View.VISIBLE, activity.remote.englishKeyboard.getVisibility());
    tap("h");
    tap("Enter");
    List<JSONObject> english = inputsAfter(before, 4);
    // Each key tap gives a press line and a release line, so the press of h is fourth from the end
    // and the press of Enter is second from the end.
    assertEquals(Json.object("kind", "unicode", "code", (int) 'h', "down", true).toString(), english.get(english.size() - 4).toString());
    assertEquals(16777220, english.get(english.size() - 2).optInt("code"));

    before = inputs().size();
    tap("Open system keyboard");
    activity.remote.ime.onCreateInputConnection(new EditorInfo()).commitText("ok", 1);
    List<JSONObject> system = inputsAfter(before, 4);
    // Committed text is sent as one unicode press-release pair per character.
    assertEquals((int) 'o', system.get(system.size() - 4).optInt("code"));
    assertEquals((int) 'k', system.get(system.size() - 2).optInt("code"));

    before = inputs().size();
    String pasted = "a pasted line ".repeat(10);
    activity.remote.ime.onCreateInputConnection(new EditorInfo()).commitText(pasted, 1);
    // 14 × 10 = 140 characters give 280 lines. The fourth from the end is the press of the last e,
    // because the text ends with a space.
    List<JSONObject> paste = inputsAfter(before, pasted.length() * 2);
    assertEquals((int) 'e', paste.get(paste.size() - 4).optInt("code"));
  }

  @Test public void aFrameThatArrivesWhileTheDockMovesIsStillDrawn() throws Exception {
    open();
    activity.remote.session.pause(true);
    settle(500);
    DesktopVideoView renderer = activity.remote.renderer;
    CountDownLatch drawing = new CountDownLatch(1);
    // The listener blocks on the latch, so whatever calls it is held until countDown near the end.
    renderer.addFrameListener(bitmap -> { try { drawing.await(); } catch (InterruptedException ignored) { } }, 0.1f);
    renderer.onFrame(new VideoFrame(JavaI420Buffer.filled(64, 36, 128, 128, 128), 0, 1));
    waitFor("the first frame drawn", () -> renderer.drawer.cached.width == 64);
    // The 96 px frame arrives while that listener is still held, and the dock moves before the
    // release; the frame must still be drawn afterwards.
    renderer.onFrame(new VideoFrame(JavaI420Buffer.filled(96, 54, 128, 128, 128), 0, 2));
    tap("Expand tools");
    settle(100);
    drawing.countDown();
    waitFor("the waiting frame drawn", () -> renderer.drawer.cached.width == 96);
  }

  static final int KEYBOARD = 1;

  void mouse(int action, float x, float y, int buttons, float scroll) {
    MotionEvent event = mouseEvent(action, x, y, buttons, scroll);
    // Android delivers hover and scroll as generic motion events, so only press and release go
    // through the touch path.
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) activity.remote.dispatchTouchEvent(event);
    else activity.remote.dispatchGenericMotionEvent(event);
    event.recycle();
  }
}
