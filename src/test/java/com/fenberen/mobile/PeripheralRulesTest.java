/*
 * Drives a connected session's physical keyboard and mouse handlers and reads back what the
 * desktop host logged. It also checks smaller rules directly: the virtual mouse's region lookup,
 * the length-prefixed media frame writer and reader, the decoder factory's H.264 level probe over
 * Robolectric's codec list, and the code field formatter. The input tests must call open() first,
 * so that inputs() has a session target whose log it can read. The frame, decoder and formatter
 * tests use no session.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Keyboard scan codes and held keys, mouse buttons and wheel, the virtual mouse's regions, media frames, decoder levels and the code field. */
public class PeripheralRulesTest extends SessionHarness {
  /**
   * Connects to the studio desktop with its verification code and waits until pictureShown holds.
   * It then lets 300 ms pass before the caller takes its baseline count of logged lines.
   */
  void open() throws Exception {
    launch();
    connectByCode(STUDIO, "246810");
    waitFor("picture", this::pictureShown);
    settle(300);
  }

  /**
   * Sends one synthetic key event from the given input device through the physical keyboard
   * handler and returns whether the handler consumed it.
   */
  boolean key(int action, int keyCode, int meta, int device) {
    return activity.remote.physicalKeyboard.handle(keyEvent(action, keyCode, meta, device));
  }

  @Test public void keysBecomeScanCodesAndHeldKeysAreReleasedOnce() throws Exception {
    open();
    int before = inputs().size();
    // Each row is an Android key code, the scan code the host should log, and 1 where the extended
    // flag should be set. Every key gets a down and an up, so the host log holds pairs in the same
    // order.
    int[][] presses = {{KeyEvent.KEYCODE_A, 0x1e, 0}, {KeyEvent.KEYCODE_1, 2, 0}, {KeyEvent.KEYCODE_F1, 59, 0},
        {KeyEvent.KEYCODE_NUMPAD_7, 0x47, 0}, {KeyEvent.KEYCODE_ALT_RIGHT, 0x38, 1}, {KeyEvent.KEYCODE_PAGE_DOWN, 0x51, 1}};
    for (int[] press : presses) { assertTrue(key(KeyEvent.ACTION_DOWN, press[0], 0, 1)); assertTrue(key(KeyEvent.ACTION_UP, press[0], 0, 1)); }
    List<JSONObject> sent = inputsAfter(before, presses.length * 2);
    for (int index = 0; index < presses.length; index++) {
      // Line index*2 is the key's down and index*2+1 its up, and both must carry the same scan
      // code.
      JSONObject down = sent.get(index * 2), up = sent.get(index * 2 + 1);
      assertEquals(down.toString(), presses[index][1], down.getInt("code"));
      assertEquals(presses[index][2] == 1, down.getBoolean("extended"));
      assertTrue(down.getBoolean("down") && !up.getBoolean("down") && up.getInt("code") == presses[index][1]);
    }
    // The handler refuses volume up, and the baseline is taken again after it.
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, 1));
    before = inputs().size();
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 1);
    // With shift held on device 1, a plain B from a second device is refused and logs nothing; the
    // five-line count below depends on that.
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 2));
    // A repeated down of a held key is sent again, but the second up of an already released shift
    // produces nothing, so each held key is released once.
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 1);
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 1);
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 1);
    // Meta+L from device 2 is expected to log a release and then a lock.
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L, KeyEvent.META_META_ON, 2);
    List<JSONObject> held = inputsAfter(before, 5);
    // The 200 ms settle inside inputsAfter plus this size check rule out a sixth line: down, down,
    // up, release, lock.
    assertEquals(5, held.size());
    assertEquals(List.of(true, true, false), List.of(held.get(0).getBoolean("down"), held.get(1).getBoolean("down"), held.get(2).getBoolean("down")));
    assertEquals("release", held.get(3).getString("kind"));
    assertEquals("lock", held.get(4).getString("kind"));
  }

  /**
   * Feeds one synthetic mouse event to the physical mouse handler; the handler's result is
   * ignored.
   */
  void mouse(int action, float x, float y, int buttons, float scroll) {
    activity.remote.physicalMouse.handle(mouseEvent(action, x, y, buttons, scroll));
  }

  @Test public void mouseButtonsAndWheelFollowTheirMask() throws Exception {
    open();
    activity.remote.setPhysicalMouse(true);
    int before = inputs().size();
    // Down and up with an empty button mask log nothing at either position. Only the BUTTON_PRESS
    // with primary and secondary set logs buttons 1 and 2 down, and the UP with mask 0 releases
    // both.
    mouse(MotionEvent.ACTION_DOWN, 360, 100, 0, 0);
    mouse(MotionEvent.ACTION_UP, 360, 100, 0, 0);
    mouse(MotionEvent.ACTION_DOWN, 360, 760, 0, 0);
    mouse(MotionEvent.ACTION_BUTTON_PRESS, 360, 760, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY, 0);
    mouse(MotionEvent.ACTION_UP, 360, 760, 0, 0);
    // Each 1.004-notch scroll is worth 120.48 units. The expected 120, 120, 121 matches carrying
    // the dropped fraction forward: 120.48, then 120.96, then 121.44, each cut to a whole number.
    // The 50-notch scroll is expected as 1200, ten notches' worth.
    for (int step = 0; step < 3; step++) mouse(MotionEvent.ACTION_SCROLL, 360, 760, 0, 1.004f);
    mouse(MotionEvent.ACTION_SCROLL, 360, 760, 0, 50);
    List<JSONObject> sent = inputsAfter(before, 8);
    String[] expected = {"button 1 true", "button 2 true", "button 1 false", "button 2 false", "wheel 120", "wheel 120", "wheel 121", "wheel 1200"};
    assertEquals(sent.toString(), expected.length, sent.size());
    for (int index = 0; index < expected.length; index++) {
      JSONObject line = sent.get(index);
      String actual = line.getString("kind") + " " + line.getInt("code") + (line.has("down") ? " " + line.getBoolean("down") : "");
      assertEquals(expected[index], actual);
      // Every line, buttons and wheel alike, reports the pointer's x, and the view's x 360 is
      // expected at desktop x 960.
      assertEquals(960, line.getInt("x"));
    }
  }

  @Test public void theVirtualMouseRegions() throws Exception {
    open();
    VirtualMouse mouse = activity.remote.mouse;
    // One probe point per region value 0 to 5; the three points at y 104 differ only in x and fall
    // into regions 1, 3 and 2 at x 30, 100 and 170.
    assertEquals(5, mouse.region(180, 20));
    assertEquals(4, mouse.region(100, 31));
    assertEquals(3, mouse.region(100, 104));
    assertEquals(1, mouse.region(30, 104));
    assertEquals(2, mouse.region(170, 104));
    assertEquals(0, mouse.region(100, 190));
  }

  @Test public void mediaFramesAreLengthPrefixedAndBounded() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 300-byte payload gets a two-byte big-endian length prefix: 300 is 0x012C, so the first
    // bytes are 0x01 and 0x2C, and reading it back yields the 300 bytes.
    TlsVideoBridge.writeFrame(out, new byte[300]);
    byte[] written = out.toByteArray();
    assertEquals(0x01, written[0]);
    assertEquals(0x2C, written[1] & 0xff);
    assertEquals(300, TlsVideoBridge.readFrame(new ByteArrayInputStream(written)).length);
    // Writes refuse empty payloads and ones a byte over MAX_PACKET with IOException. Reaching the
    // AssertionError means no exception was thrown, and it is not caught.
    for (byte[] bad : new byte[][] {new byte[0], new byte[TlsVideoBridge.MAX_PACKET + 1]})
      try { TlsVideoBridge.writeFrame(out, bad); throw new AssertionError(); } catch (IOException expected) { }
    // Reads refuse a zero length, a declared 0x0801 (2049) bytes with no body, a declared 5 with
    // only 2 bytes following, and a prefix cut to one byte.
    for (byte[] bad : new byte[][] {{0, 0}, {0x08, 0x01}, {0, 5, 1, 2}, {1}})
      try { TlsVideoBridge.readFrame(new ByteArrayInputStream(bad)); throw new AssertionError(); } catch (IOException expected) { }
  }

  /**
   * Builds a Robolectric codec entry for an AVC decoder, hardware or software per the flag. It has
   * one baseline profile at the given level and a flexible YUV 420 colour format.
   */
  static MediaCodecInfo avc(String name, boolean hardware, int level) {
    MediaCodecInfo.CodecProfileLevel profile = new MediaCodecInfo.CodecProfileLevel();
    profile.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
    profile.level = level;
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    return MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profile}).build()).build();
  }

  @Test public void decoderLevelsComeFromTheWeakestHardwareDecoder() {
    // levelId maps level 3 to 0 and 4.1 to 41, and caps 6.2 at 51.
    assertEquals(0, MobileDecoderFactory.levelId(MediaCodecInfo.CodecProfileLevel.AVCLevel3));
    assertEquals(41, MobileDecoderFactory.levelId(MediaCodecInfo.CodecProfileLevel.AVCLevel41));
    assertEquals(51, MobileDecoderFactory.levelId(MediaCodecInfo.CodecProfileLevel.AVCLevel62));
    // Before any codec is added, the factory is not baseline capable and offers no H264.
    MobileDecoderFactory none = new MobileDecoderFactory(null);
    assertFalse(none.baselineCapable);
    for (org.webrtc.VideoCodecInfo codec : none.getSupportedCodecs()) assertFalse(codec.name.equals("H264"));
    ShadowMediaCodecList.reset();
    // One software decoder at 5.2 and hardware decoders at 4.1 and 3. The expected 41 shows the
    // software entry is ignored, and the level-3 decoder, whose levelId is 0, does not lower the
    // result.
    ShadowMediaCodecList.addCodec(avc("c2.android.avc.decoder", false, MediaCodecInfo.CodecProfileLevel.AVCLevel52));
    ShadowMediaCodecList.addCodec(avc("c2.vendor.avc.decoder", true, MediaCodecInfo.CodecProfileLevel.AVCLevel41));
    ShadowMediaCodecList.addCodec(avc("c2.vendor.avc.old", true, MediaCodecInfo.CodecProfileLevel.AVCLevel3));
    MobileDecoderFactory probed = new MobileDecoderFactory(null);
    assertTrue(probed.baselineCapable);
    assertEquals(41, probed.level);
    assertEquals(8192, probed.maxBlocks);
    boolean h264 = false;
    // The advertised profile-level-id ends in 29, hex for 41, the level chosen.
    for (org.webrtc.VideoCodecInfo codec : probed.getSupportedCodecs())
      if (codec.name.equals("H264")) { h264 = true; assertEquals("42e029", codec.params.get("profile-level-id")); }
    assertTrue(h264);
  }

  @Test public void theCodeFieldGroupsDigitsAndKeepsTheCursor() {
    EditText field = new EditText(RuntimeEnvironment.getApplication());
    new CodeInputFormatter(field);
    // Letters are dropped, digits are grouped in threes, and only the first ten are kept:
    // 1234567890123 becomes 123 456 789 0.
    field.setText("12a34567890123");
    assertEquals("123 456 789 0", field.getText().toString());
    field.setText("123 45");
    field.setSelection(3);
    // Inserting 9 at the cursor after 123 gives the raw text 1239 45. Regrouping yields 123 945,
    // and the cursor moves to 5, just after the inserted 9, stepping over the added space.
    field.getText().insert(3, "9");
    assertEquals("123 945", field.getText().toString());
    assertEquals(5, field.getSelectionStart());
  }
}
