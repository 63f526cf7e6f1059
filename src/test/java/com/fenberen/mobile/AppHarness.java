/*
 * Base class for the UI tests. Each test gets a fresh service with its own state file, then
 * launches the real MainActivity under Robolectric and drives it only through visible labels,
 * typed fields and dialog buttons. waitFor and settle advance the main looper in 50 ms steps and
 * also sleep in real time, so the service and the app's background threads can answer between
 * steps. Lookups search the top screen, meaning the latest showing dialog or else the activity.
 * Subclasses set androidId before calling launch.
 */
package com.fenberen.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.stubs.AndroidHost;
import com.fenberen.stubs.FenbeRenService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the real MainActivity against the service stand-in, as a person would use it: taps on what
 * the screen shows, text typed into its fields, and the main looper run in step with real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public abstract class AppHarness {
  static final String ANDROID_ID = "5f3c9a1e7b2d4c60";
  /**
   * A counter shared by the whole JVM, so every test in a run gets a state file name not used
   * before.
   */
  static int runs;
  FenbeRenService service;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * Tests set this to null before launch to start without an Android ID.
   */
  String androidId = ANDROID_ID;

  @Before public void startService() throws Exception {
    File state = new File("target/test-state/" + getClass().getSimpleName() + "-" + runs++ + ".json");
    state.getParentFile().mkdirs();
    state.delete();
    for (File log : state.getParentFile().listFiles((folder, name) -> name.startsWith("host-"))) log.delete();
    service = new FenbeRenService(state);
    service.listen();
    L.english = false;
    // Each test is a fresh process of the app: no update state carried over from the last one.
    java.lang.reflect.Field updates = AppUpdates.class.getDeclaredField("singleton");
    updates.setAccessible(true);
    updates.set(null, null);
    // Every test starts with the stored english preference set to true, and the tests look up
    // their labels in English.
    RuntimeEnvironment.getApplication().getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("english", true).commit();
  }

  @After public void stopAll() {
    // After a relaunch the controller holds the new activity; the check avoids destroying one that
    // is already destroyed.
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    service.stop();
  }

  MainActivity launch() throws Exception {
    // The host identity is installed first because setup() takes the activity through create,
    // start and resume right away.
    AndroidHost.install(RuntimeEnvironment.getApplication(), androidId);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return activity = controller.get();
  }

  /** Closes the app and opens it again, as a new launch of the same installation. */
  MainActivity relaunch() throws Exception {
    controller.pause().stop().destroy();
    return launch();
  }

  /** Runs the main looper, in step with real time, until the condition holds (at most 20 s). */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      // idleFor moves the looper clock 50 ms and runs the tasks that are due; the real sleep gives
      // other threads time, so one pass is 50 ms of looper time and at least 20 ms of wall time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    // A last check after the deadline lets a condition that turned true on the final pass still
    // pass; otherwise it fails with the name of what was awaited.
    assertTrue("Timed out waiting for " + what, condition.getAsBoolean());
  }

  static void settle(long milliseconds) throws InterruptedException {
    long end = System.currentTimeMillis() + milliseconds;
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
  }

  View screen() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
  }

  static void collect(View view, List<View> into) {
    // A hidden or gone view is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE) return;
    into.add(view);
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), into);
  }

  /** The visible view on top (dialog, else activity) whose text or description is this. */
  View find(String label) {
    List<View> views = new ArrayList<>();
    collect(screen(), views);
    for (View view : views) {
      CharSequence description = view.getContentDescription();
      // EditText is excluded so text typed into a field never counts as a label; the first match
      // in depth-first order wins.
      if (view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText())) return view;
      if (description != null && label.contentEquals(description)) return view;
    }
    return null;
  }

  boolean shows(String label) { return find(label) != null; }

  /** Taps the view with this label, or the nearest clickable parent of it. */
  void tap(String label) throws InterruptedException {
    View view = find(label);
    assertTrue("Nothing labelled " + label + " on screen", view != null);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    settle(100);
  }

  /** The visible text fields of the screen on top, in order. */
  List<EditText> fields() {
    List<View> views = new ArrayList<>();
    collect(screen(), views);
    List<EditText> fields = new ArrayList<>();
    for (View view : views) if (view instanceof EditText) fields.add((EditText) view);
    return fields;
  }

  /**
   * Clearing and then appending leaves exactly this text in the field, still subject to the
   * field's own filters, such as the 128-character cap the remark test checks.
   */
  void type(int field, String text) { EditText edit = fields().get(field); edit.setText(""); edit.append(text); }

  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

  /** Signs in through the Me tab's dialog. */
  void signIn(String login, String password) throws InterruptedException {
    tap("Me");
    tap("Sign in");
    type(0, login);
    type(1, password);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor("signed in", () -> signedIn() && !dialog().isShowing());
  }

  boolean signedIn() { return activity.app.loggedIn() && !activity.app.signingIn; }
}
