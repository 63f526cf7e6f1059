/*
 * Turns the platform ANDROID_ID into a fixed-length hex fingerprint, or an empty string when the
 * id cannot be read, is null or is rejected; read fetches the id from system settings, and
 * fingerprint normalizes, pads and hashes it.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AndroidDeviceIdentity {
  static String read(Context context) {
    try {
      return fingerprint(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    } catch (RuntimeException unavailable) {
      return "";
    }
  }
  static String fingerprint(String androidId) {
    if (androidId == null) return "";
    String normalized = androidId.toLowerCase(Locale.ROOT);
    // Rejects malformed ids, all-zero ids and one id value shared by many devices.
    if (!normalized.matches("[0-9a-f]{1,16}") || normalized.matches("0+") || normalized.equals("9774d56d682e549c")) return "";
    try {
      // Left-pads to exactly 16 hex digits, so "abc" becomes "0000000000000abc" and ids that
      // differ only in leading zeros or letter case hash alike.
      String sixteen = "0000000000000000" + normalized;
      sixteen = sixteen.substring(sixteen.length() - 16);
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(("com.fenberen.mobile:android-device:v1:" + sixteen).getBytes(StandardCharsets.UTF_8));
      return AppUpdates.hex(digest);
    } catch (NoSuchAlgorithmException impossible) {
      return "";
    }
  }
}
