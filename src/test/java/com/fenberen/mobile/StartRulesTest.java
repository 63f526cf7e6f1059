/*
 * Checks the rules the start and account screens use, with no session: code validation and
 * grouping, the Android id fingerprint, how failures map to messages, the encrypted profile store
 * and the membership label. It runs under Robolectric so these rules can use Android classes such
 * as SharedPreferences and views. L.english is a static switch read by L.error and the label, so
 * each test that depends on it sets it first.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenberen.stubs.AndroidHost;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start and the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
  @Test public void codesAreNineOrTenDigitsWithoutALeadingZeroAndGroupedByThree() {
    // Spaces around and between digits are ignored, so a spaced nine-digit code is valid.
    assertTrue(Json.validCode(" 123 456 789 "));
    assertTrue(Json.validCode("1234567890"));
    // This code has nine digits but starts with zero, so it is refused.
    assertFalse(Json.validCode("012345678"));
    assertFalse(Json.validCode("12345678"));
    assertFalse(Json.validCode("12345678901"));
    assertFalse(Json.validCode("12345678a"));
    // Spaces are removed and the digits are regrouped by three from the left, so ten digits leave
    // one digit at the end: 1234567890 becomes 123 456 789 0.
    assertEquals("123 456 789 0", Json.groupedCode("1234 567 890"));
    assertEquals("123 456 789", Json.groupedCode("123456789"));
  }

  @Test public void androidIdFingerprintRejectsBadIdsAndIgnoresCaseAndLeadingZeros() {
    // Each of these gives the empty string: null, empty, zero, all zeros, the listed id, text that
    // is not hex, and 17 hex digits.
    for (String bad : new String[] {null, "", "0", "0000000000000000", "9774d56d682e549c", "xyz", "12345678901234567"})
      assertEquals(bad, "", AndroidDeviceIdentity.fingerprint(bad));
    String value = AndroidDeviceIdentity.fingerprint("ABC");
    assertTrue(value.matches("[a-f0-9]{64}"));
    // Case and leading zeros are dropped before hashing, so ABC and 0000000000000abc give the same
    // 64-hex-digit value, while abd gives a different one.
    assertEquals(value, AndroidDeviceIdentity.fingerprint("0000000000000abc"));
    assertNotEquals(value, AndroidDeviceIdentity.fingerprint("abd"));
  }

  @Test public void errorsMapByReasonBeforeStatus() {
    // The server's reason text is matched before the status, so the same 401 or 403 gives
    // different messages depending on the reason. An empty or unknown reason falls back to the
    // message for the status.
    L.english = true;
    assertEquals("Device removed. Please sign in manually.", L.error(new Api.Failure(403, "设备已被移除，请手动登录")));
    assertEquals("Incorrect account or password", L.error(new Api.Failure(401, "账号或密码不正确")));
    assertEquals("Incorrect verification code", L.error(new Api.Failure(401, "验证码不正确")));
    assertEquals("The device is offline", L.error(new Api.Failure(404, "对方不在线")));
    assertEquals("The remote service is not ready", L.error(new Api.Failure(503, "后端未就绪")));
    assertEquals("You cannot connect to this device", L.error(new Api.Failure(403, "不能连接本机识别码")));
    assertEquals("Please sign in again", L.error(new Api.Failure(401, "")));
    assertEquals("Too many attempts. Try again later", L.error(new Api.Failure(429, "")));
    assertEquals("Connection is not permitted", L.error(new Api.Failure(403, "other")));
    assertEquals("Connection unavailable. Please try again", L.error(new Api.Failure(500, "")));
    // An SSLException has its own message, while a plain IOException shares the generic one used
    // for status 500.
    assertEquals("Secure connection verification failed", L.error(new SSLException("pin")));
    assertEquals("Connection unavailable. Please try again", L.error(new IOException()));
    L.english = false;
    // With English off, a known reason is shown as its own text.
    assertEquals("账号或密码不正确", L.error(new Api.Failure(401, "账号或密码不正确")));
  }

  @Test public void secureStoreRoundTripsThroughTheKeystoreAndRejectsTampering() throws Exception {
    // This registers the AndroidKeyStore provider that the store's round trip goes through.
    AndroidHost.install(RuntimeEnvironment.getApplication(), null);
    SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
    // When nothing has been saved yet, load gives an empty object rather than an error.
    assertEquals(0, store.load().length());
    store.save(Json.object("deviceKey", "k", "account", Json.object("login", "alice")));
    String stored = RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).getString("encrypted", "");
    // The stored preference text does not hold the login in readable form.
    assertFalse(stored.contains("alice"));
    JSONObject loaded = store.load();
    assertEquals("alice", loaded.getJSONObject("account").getString("login"));
    char[] chars = stored.toCharArray();
    // This changes the character five places past the first colon. A becomes B and anything else
    // becomes A, so the value always changes, and load must then give an empty object rather than
    // throw.
    int middle = stored.indexOf(':') + 5;
    chars[middle] = chars[middle] == 'A' ? 'B' : 'A';
    RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).edit().putString("encrypted", new String(chars)).commit();
    assertEquals(0, store.load().length());
  }

  @Test public void membershipLabelsFollowThePlan() {
    L.english = true;
    // Plans are matched without regard to case, so vip shows VIP. An unknown plan shows Standard
    // in its own colour, and only SVIP uses the gradient.
    MembershipLabel svip = new MembershipLabel(RuntimeEnvironment.getApplication(), "SVIP");
    MembershipLabel vip = new MembershipLabel(RuntimeEnvironment.getApplication(), "vip");
    MembershipLabel other = new MembershipLabel(RuntimeEnvironment.getApplication(), "gold");
    assertTrue(svip.gradient && "SVIP".contentEquals(svip.getText()));
    assertTrue(!vip.gradient && "VIP".contentEquals(vip.getText()) && vip.getCurrentTextColor() == 0xffef355e);
    assertTrue(!other.gradient && "Standard".contentEquals(other.getText()) && other.getCurrentTextColor() == 0xffa2a5af);
  }
}
