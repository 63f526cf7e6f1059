/*
 * Unit tests of the viewport math, with no activity. They fit a 1920 x 1080 desktop into a 720 x
 * 1520 view, map and clamp points, move the picture clear of the keyboard, scale with PinchMotion
 * and decay a fling with PanMomentum.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The viewport's mapping and bounds, pinch zoom and pan momentum. */
public class GestureRulesTest {
  static Viewport desktop() {
    Viewport viewport = new Viewport();
    viewport.width = 720; viewport.height = 1520; viewport.sourceWidth = 1920; viewport.sourceHeight = 1080;
    return viewport;
  }

  @Test public void theViewportFitsMapsAndClampsToTheDesktop() {
    Viewport viewport = desktop();
    // 720 / 1920 gives 0.375. The picture is then 1080 × 0.375 = 405 px high and centred, so its
    // top is (1520 − 405) / 2 = 557.5. Screen point 360, 760 maps to 360 / 0.375 = 960 and (760 −
    // 557.5) / 0.375 = 540.
    assertEquals(0.375f, viewport.base(), 1e-6);
    assertEquals(557.5f, viewport.top(), 1e-3);
    assertEquals(960, viewport.remoteX(360));
    assertEquals(540, viewport.remoteY(760));
    assertEquals(0, viewport.remoteX(-50));
    // Points outside the picture are clamped: y 1500 would give about 2513, so it becomes 1079,
    // the last row.
    assertEquals(1079, viewport.remoteY(1500));
    assertFalse(viewport.contains(360, 100));
    viewport.panX = 300;
    viewport.bounds();
    assertEquals(0, viewport.panX, 0);
    viewport.zoom(2, 360, 760);
    assertEquals(2, viewport.scale, 1e-6);
    assertEquals(960, viewport.remoteX(360));
    assertEquals(540, viewport.remoteY(760));
    viewport.panX = 10000;
    viewport.bounds();
    // At scale 2 the picture is 1440 px wide, 720 more than the view, and the pan is expected to
    // stop at 360, half of that overflow.
    assertEquals(360, viewport.panX, 1e-3);
    viewport.zoom(100, 360, 760);
    assertEquals(Viewport.MAX_SCALE, viewport.scale, 0);
    viewport.zoom(0.001f, 360, 760);
    assertEquals(1, viewport.scale, 0);
  }

  @Test public void theKeyboardLiftsTheLastClickAboveIt() {
    Viewport viewport = desktop();
    viewport.avoidKeyboard(600, 40);
    assertEquals(0, viewport.imeOffsetY, 0);
    viewport.rememberClick(950);
    viewport.avoidKeyboard(600, 40);
    // 880 is 1520 − 600 − 40, so the click remembered at y 950 is expected to be lifted by 70 px.
    assertEquals(880 - 950, viewport.imeOffsetY, 0.5);
    viewport.avoidKeyboard(0, 40);
    assertEquals(0, viewport.imeOffsetY, 0);
  }

  @Test public void pinchScalesBySpanAroundItsFocusWithADeadZone() {
    Viewport viewport = desktop();
    PinchMotion pinch = new PinchMotion();
    assertFalse(pinch.update(viewport, 400, 360, 760, 3, 1));
    pinch.begin(viewport, 200, 360, 760);
    assertFalse(pinch.update(viewport, 202, 360, 760, 3, 1));
    // Span 202 changes nothing. Span 403, with the 3 taken off as stable does, counts as 400,
    // twice the starting 200, which matches the expected scale of 2.
    assertTrue(pinch.update(viewport, 403, 360, 760, 3, 1));
    assertEquals(2, viewport.scale, 1e-4);
    assertEquals(960, viewport.remoteX(360));
    assertTrue(pinch.update(viewport, 5000, 360, 760, 3, 1));
    assertEquals(10, viewport.scale, 0);
    // stable keeps the start value while the change stays within the zone, and otherwise takes off
    // only the zone: 108 − 5 = 103.
    assertEquals(100f, PinchMotion.stable(100, 104, 5), 0);
    assertEquals(103f, PinchMotion.stable(100, 108, 5), 0);
  }

  @Test public void momentumStartsFastDecaysStopsAtEdgesAndEnds() {
    Viewport viewport = desktop();
    viewport.zoom(3, 360, 760);
    PanMomentum momentum = new PanMomentum();
    momentum.start(30, 0, 0);
    assertFalse(momentum.active);
    momentum.start(1000, 0, 0);
    float before = viewport.panX;
    assertTrue(momentum.step(viewport, 16));
    // The first 16 ms step moves by v(1 − e^(−6t)) / 6 with v 1000 and t 0.016, which is about
    // 15.25 px.
    assertEquals(before + 1000 * (1 - Math.exp(-6 * 0.016)) / 6, viewport.panX, 0.01);
    for (long now = 32; now < 2000 && momentum.active; now += 16) momentum.step(viewport, now);
    assertFalse(momentum.active);
    momentum.start(100000, 0, 0);
    momentum.step(viewport, 50);
    float edge = viewport.panX;
    assertFalse(momentum.step(viewport, 100));
    assertEquals(edge, viewport.panX, 0);
  }
}
