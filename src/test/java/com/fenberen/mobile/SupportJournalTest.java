/*
 * Tests the support journal's static redact and clean helpers, and a real journal written to a
 * temporary folder. redact works on free text, while clean works on JSON values by key, depth and
 * size. A journal's append rotates its files, and report builds a text with failures kept apart
 * from recent events. The limits are read from the class's MAX_FILES, FILE_BYTES and REPORT_BYTES,
 * so the assertions follow them if they change.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The support journal's redaction, rotation and report budget. */
@RunWith(RobolectricTestRunner.class)
public class SupportJournalTest {
  @Test public void redactionMasksSecretsAddressesAndLongValues() {
    // Only the value after a secret key is masked, and the text after the comma is kept.
    assertEquals("password=[redacted], ok", SupportJournal.redact("password=hunter2, ok"));
    assertEquals("\"token\": [redacted]", SupportJournal.redact("\"token\": \"abc def\""));
    assertEquals("a=ice-pwd:[redacted]", SupportJournal.redact("a=ice-pwd:secretvalue"));
    assertEquals("Bearer [redacted] x", SupportJournal.redact("Bearer abc.def x"));
    // A URL with host, port and path, or a bare IP address with a port, becomes a single [address]
    // token.
    assertEquals("go [address] now", SupportJournal.redact("go https://10.0.0.1:40030/api now"));
    assertEquals("peer [address]", SupportJournal.redact("peer 192.168.1.20:5000"));
    // A 32-character hex run and a three-part dotted token are masked even though no key name
    // comes before them.
    assertEquals("key [redacted]", SupportJournal.redact("key " + "ab".repeat(16)));
    assertEquals("jwt [redacted]", SupportJournal.redact("jwt eyJhbGci.eyJzdWIi.c2lnbmF0dXJl"));
    // Text of 5000 characters is cut, with a marker at the end.
    assertTrue(SupportJournal.redact("y".repeat(5000)).endsWith(" [truncated]"));
  }

  @Test public void cleaningDropsSecretKeysAndBoundsSize() throws Exception {
    JSONObject many = new JSONObject();
    for (int index = 0; index < 90; index++) many.put("k" + index, index);
    JSONArray long40 = new JSONArray();
    for (int index = 0; index < 50; index++) long40.put(index);
    JSONObject cleaned = (JSONObject) SupportJournal.clean(Json.object("accountToken", "t", "remark", "r", "text", "x",
        "pin", "1", "pinned", "kept", "sdpOffer", "v", "many", many, "list", long40), "", 0);
    // pin is masked while pinned keeps its value, so keys are not matched by prefix alone.
    for (String key : new String[] {"accountToken", "remark", "text", "pin", "sdpOffer"}) assertEquals("[redacted]", cleaned.get(key));
    assertEquals("kept", cleaned.get("pinned"));
    // Objects keep 80 of their 90 keys, and arrays keep 40 of their 50 items.
    assertEquals(80, cleaned.getJSONObject("many").length());
    assertEquals(40, cleaned.getJSONArray("list").length());
    Object deep = "v";
    // Twelve levels of nesting pass the depth limit, so a marker takes the place of the innermost
    // value.
    for (int depth = 0; depth < 12; depth++) deep = Json.object("d", deep);
    assertTrue(SupportJournal.clean(deep, "", 0).toString().contains("[depth limit]"));
  }

  @Test public void filesRotateAndTheReportKeepsFailuresWithinItsBudget() throws Exception {
    File folder = Files.createTempDirectory("journal").toFile();
    SupportJournal journal = new SupportJournal(folder);
    String filler = "z".repeat(3000);
    // There are 400 entries of about 3 KB each. Every 50th entry (0, 50, …, 350) is a failure
    // event, so the newest failure is index 350.
    for (int index = 0; index < 400; index++) journal.append(index % 50 == 0 ? "video.connect-failed" : "note", Json.object("detail", filler, "index", index));
    File[] rotated = folder.listFiles((dir, name) -> name.startsWith("android-"));
    assertEquals(SupportJournal.MAX_FILES, rotated.length);
    for (File file : rotated) assertTrue(file.length() <= SupportJournal.FILE_BYTES);
    String report = journal.report(Json.object("version", "1.0.0", "deviceKey", "secret"));
    assertTrue(report.getBytes("UTF-8").length <= SupportJournal.REPORT_BYTES);
    assertFalse(report.contains("secret"));
    // The failures section, which comes before recent events, must still hold failure 350, and the
    // newest entry, 399, must appear in the report too.
    String failures = report.substring(report.indexOf("Historical failures"), report.indexOf("Recent events"));
    assertTrue(failures.contains("\"index\":350"));
    assertTrue(report.contains("\"index\":399"));
  }
}
