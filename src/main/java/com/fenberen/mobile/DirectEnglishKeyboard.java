/*
 * Builds an on-screen English keyboard in code and rebuilds every key button from three mode flags
 * whenever one of them changes. Letter and punctuation keys send their text through sendText, and
 * backspace and enter send fixed codes through sendKey. The 中文 key and the hide key run the given
 * callbacks. Shift lasts for one letter, and switching between letters and symbols clears shift
 * and returns to the first symbol page. The view starts hidden with no keys until reset() builds
 * them.
 */
package com.fenberen.mobile;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

// An in-app English keyboard with letters and two symbol pages; the 中文 key
// opens the phone's system keyboard instead.
final class DirectEnglishKeyboard extends LinearLayout {
  /**
   * Codes passed unchanged to sendKey for backspace and enter.
   */
  static final int BACKSPACE = 16777219;
  static final int ENTER = 16777220;
  private static final String[] LETTERS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
  /**
   * Each mode has three character rows; the fourth row is the same in all modes.
   */
  private static final String[] SYMBOLS = {"1234567890", "@#$%&-+()", "!\"':;/?"};
  private static final String[] MORE_SYMBOLS = {"~`^*_=<>[]", "{}\\|€£¥°…", "!?\"':;/"};
  private final MainActivity activity;
  private final Consumer<String> sendText;
  private final IntConsumer sendKey;
  private final Runnable systemKeyboard;
  private final Runnable dismiss;
  /**
   * Shift applies to the next letter only. moreSymbols picks the second symbol page and matters
   * only while symbols is set.
   */
  private boolean shifted;
  private boolean symbols;
  private boolean moreSymbols;

  DirectEnglishKeyboard(MainActivity activity, Consumer<String> sendText,
      IntConsumer sendKey, Runnable systemKeyboard, Runnable dismiss) {
    super(activity);
    this.activity = activity;
    this.sendText = sendText;
    this.sendKey = sendKey;
    this.systemKeyboard = systemKeyboard;
    this.dismiss = dismiss;
    setOrientation(VERTICAL);
    setPadding(activity.dp(3), activity.dp(5), activity.dp(3), activity.dp(5));
    setBackgroundColor(0xff222225);
    setElevation(activity.dp(28));
    // Clickable, so touches on the padding and the gaps between keys are consumed here.
    setClickable(true);
    setFocusableInTouchMode(true);
    setVisibility(GONE);
  }

  /**
   * Returns to lowercase letters. The constructor builds no keys, so this must run before the
   * keyboard is first shown.
   */
  void reset() {
    shifted = symbols = moreSymbols = false;
    renderKeys();
  }

  @Override protected void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Row height depends on orientation, so visible keys are rebuilt now; hidden ones wait for
    // reset().
    if (getVisibility() == VISIBLE) renderKeys();
  }

  private void renderKeys() {
    // Every key is rebuilt rather than relabelled, so each click action sees the current mode.
    removeAllViews();
    String[] rows = symbols ? (moreSymbols ? MORE_SYMBOLS : SYMBOLS) : LETTERS;
    characters(row(), rows[0]);
    LinearLayout second = row();
    second.setPadding(activity.dp(12), 0, activity.dp(12), 0);
    characters(second, rows[1]);
    LinearLayout third = row();
    if (symbols) {
      // The label names the page the key switches to: 2/2 on the first symbol page, 1/2 on the
      // second.
      key(third, moreSymbols ? "1/2" : "2/2", L.t("更多符号", "More symbols"), 1.5f, true, () -> {
        moreSymbols = !moreSymbols;
        renderKeys();
      });
    } else {
      key(third, shifted ? "⬆" : "⇧", L.t("切换大小写", "Shift"), 1.5f, true, () -> {
        shifted = !shifted;
        renderKeys();
      });
    }
    characters(third, rows[2]);
    key(third, "⌫", L.t("退格", "Backspace"), 1.5f, true, () -> sendKey.accept(BACKSPACE));

    LinearLayout fourth = row();
    key(fourth, symbols ? "ABC" : "123", L.t("切换字母和符号", "Switch letters and symbols"), 1.25f, true,
        () -> { symbols = !symbols; moreSymbols = false; shifted = false; renderKeys(); });
    key(fourth, "中文", L.t("打开系统输入法", "Open system keyboard"), 1.4f, true, systemKeyboard);
    key(fourth, ",", null, 1f, false, () -> sendText.accept(","));
    key(fourth, L.t("空格", "Space"), null, 3.5f, false, () -> sendText.accept(" "));
    key(fourth, ".", null, 1f, false, () -> sendText.accept("."));
    key(fourth, "↵", L.t("回车", "Enter"), 1.25f, true, () -> sendKey.accept(ENTER));
    key(fourth, "⌄", L.t("收起键盘", "Hide keyboard"), 1f, true, dismiss);
  }

  private LinearLayout row() {
    LinearLayout row = activity.row();
    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // Rows are 49dp high in portrait and 38dp in landscape.
    addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, activity.dp(landscape ? 38 : 49)));
    return row;
  }

  private void characters(LinearLayout row, String characters) {
    // Locale.ROOT keeps uppercasing independent of the device language.
    if (shifted) characters = characters.toUpperCase(Locale.ROOT);
    for (int index = 0; index < characters.length(); index++) {
      String label = characters.substring(index, index + 1);
      key(row, label, null, 1f, false, () -> {
        sendText.accept(label);
        // One-shot shift: after a capital is sent, the keys go back to lowercase.
        if (shifted) { shifted = false; renderKeys(); }
      });
    }
  }

  private void key(LinearLayout row, String label, String description, float weight,
      boolean function, Runnable action) {
    Button key = new Button(activity);
    // Function keys use smaller text and a darker background than character keys.
    key.setAllCaps(false); key.setText(label); key.setTextSize(function ? 14 : 18);
    key.setTextColor(0xffeeeeef); key.setSingleLine(true); key.setGravity(Gravity.CENTER);
    // Zero padding and zero minimum sizes let the weight alone set each key's width, so ten keys
    // fit a narrow row.
    key.setPadding(0, 0, 0, 0); key.setMinWidth(0); key.setMinimumWidth(0);
    // A null state animator removes the Button's default press elevation.
    key.setMinHeight(0); key.setMinimumHeight(0); key.setStateListAnimator(null);
    key.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55ffffff),
        activity.background(function ? 0xff343439 : 0xff505055, 6), null));
    // Character keys get no description, so their label is what accessibility services read.
    key.setContentDescription(description);
    key.setOnClickListener(button -> action.run());
    // Width 0 with a weight shares the row among keys by weight.
    LayoutParams parameters = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
    parameters.setMargins(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
    row.addView(key, parameters);
  }
}
