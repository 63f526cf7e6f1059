package com.fenberen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Jobs 13 to 16: connecting, the session's picture and input, and its menu. */
public class SessionJobsTest extends AppHarness {
  static final String STUDIO = "482913570";

  List<String> hostLog(String code) throws Exception {
    File log = new File("target/test-state/host-" + code + ".log");
    return log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
  }

  void connectByCode(String code, String verification) throws Exception {
    tap("Remote");
    type(0, code);
    type(1, verification);
    tap("Connect");
  }

  boolean pictureShown() { return activity.remote != null && activity.remote.connected && activity.remote.loading.getVisibility() == View.GONE; }

  @Test public void theRightVerificationCodeOpensTheSessionAtOnce() throws Exception {
    launch();
    waitFor("phone ready", () -> !activity.app.signingIn);
    connectByCode(STUDIO, "246810");
    waitFor("picture", this::pictureShown);
    assertEquals(View.VISIBLE, activity.remote.dock.getVisibility());
    assertEquals(1920, activity.remote.session.width);
  }
}
