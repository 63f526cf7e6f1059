/*
 * Builds the whole user interface in code on a single FrameLayout root and switches between a
 * device list, a remote-connection form, a profile page, a settings page and a device detail page
 * by setting page and calling render, which discards and rebuilds the view tree each time.
 * AppState supplies account and device data and calls accountChanged when they change, while
 * AppUpdates reports update progress through updateListener, which drives the update dot, the
 * About and progress dialogs and the installer hand-off through startActivityForResult and
 * onActivityResult. connect replaces the page views with a full-screen RemoteScreen; while remote
 * is non-null, render is skipped and insets, keys, back presses, configuration changes and
 * lifecycle events go to the session. The session's end callback restores the window and renders
 * the page again. State shared across renders includes page, selected, deviceQuery and the
 * remembered remote-form text.
 */
package com.fenberen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

import static android.os.Build.VERSION.SDK_INT;

public final class MainActivity extends Activity {
    static final int BG = 0xFF0B0B0D, CARD = 0xFF202023, WHITE = 0xFFEEEEEF, MUTED = 0xFF96969F;
    /**
     * UPDATE_PERMISSION and UPDATE_INSTALL are request codes passed to startActivityForResult.
     * onActivityResult uses them to tell the unknown-sources settings screen's result apart from
     * the package installer's.
     */
    static final int RED = 0xFFEF365F, GREEN = 0xFF45CF93, UPDATE_PERMISSION = 771, UPDATE_INSTALL = 772;
    /**
     * page is one of "devices", "remote", "mine", "settings" or "detail", and render draws the Me
     * page for any value it does not match. A non-null remote means a session view currently owns
     * root, and most UI paths check it before rebuilding.
     */
    FrameLayout root; LinearLayout body; AppState app; String page = "devices"; RemoteScreen remote; EglBase egl;
    /**
     * aboutUpdateDot refers to the dot built by the most recent rendering of the Me page.
     * updateChanged toggles its visibility in place without a full render.
     */
    AppUpdates updates; View aboutUpdateDot; UpdateDialogs.About aboutDialog; UpdateDialogs.Progress updateProgress;
    /**
     * updateRequested records that the user asked to update, so progress and installer steps only
     * follow a user request. installerPending blocks a second installer launch until a result
     * arrives. preparingRemoteDevice blocks re-entry into connect while app.prepareDevice runs.
     * enteredCode and enteredVerification carry the Remote form's text across renders.
     */
    boolean updateRequested, installerPending, preparingRemoteDevice; JSONObject selected; EditText remoteCode, remotePin; String enteredCode = "", enteredVerification = "";
    /**
     * deviceQuery keeps the search filter across rebuilds of the device list. wasLoggedIn holds
     * the previous signed-in state so accountChanged can detect the moment of signing in. resumed
     * limits installer launches and failure dialogs to a foreground activity.
     */
    String deviceQuery = ""; AlertDialog loginDialog, remarkDialog, nameDialog, supportDialog; boolean wasLoggedIn, resumed;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // The language flag must be set before render builds any label, since labels are fixed at
        // creation and only change when the page is rebuilt.
        L.english = getSharedPreferences("ui", MODE_PRIVATE).getBoolean("english", false);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        root = new FrameLayout(this); root.setBackgroundColor(BG);
        // With no session, root is padded by the system bar insets so pages sit between the status
        // and navigation bars. API 30 and later read them by type, and older versions use the
        // per-side system window insets. During a session root is left unpadded and only the
        // keyboard height is forwarded.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (remote == null) {
                if (SDK_INT >= 30) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                } else {
                    v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
            } else applyImeInsets(insets);
            return insets;
        });
        setContentView(root); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Below API 30 the keyboard height is not delivered as its own inset type, so every layout
        // pass during a session asks the remote screen to update its keyboard handling by the
        // older path.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> { if (remote != null && SDK_INT < 30) remote.updateLegacyIme(); });
        // The listener and notice hooks are assigned before app.start so the first account change
        // and any early notice reach this activity.
        app = new AppState(this);
        app.listener = this::accountChanged; app.notice = this::toast;
        updates = AppUpdates.get(this); updates.listen(updateListener);
        // render runs before either start call so root already has content when the first
        // callbacks arrive.
        render(); app.start(); updates.start();
    }

    void accountChanged() {
        // When AppState asks for a reset during a session, the session's own end callback runs,
        // which clears remote and renders the page again.
        if (app.resetRequired && remote != null) remote.ended.run();
        boolean logged = app.loggedIn();
        // Only on the change from signed out to signed in, and not while signing in is still in
        // progress, the view returns to the device list, drops the detail selection and closes the
        // sign-in dialog.
        if (logged && !app.signingIn && !wasLoggedIn) { page = "devices"; selected = null; if (loginDialog != null && loginDialog.isShowing()) loginDialog.dismiss(); }
        // wasLoggedIn is not updated while signingIn is set, so the sign-in transition is still
        // detected on the first call after signing in finishes.
        if (!app.signingIn) wasLoggedIn = logged;
        // A refreshed list holds new JSONObjects, so selected is re-pointed to the entry with the
        // same code to show current remark and online state. If that code is no longer listed,
        // selected keeps the old object.
        if (selected != null) for (int i = 0; i < app.devices.length(); i++) {
            JSONObject d = app.devices.optJSONObject(i);
            if (d != null && d.optString("code").equals(selected.optString("code"))) { selected = d; break; }
        }
        // Rebuilding during a session would remove the RemoteScreen from root, so render waits
        // until the session's end callback calls it.
        if (remote == null) render();
    }

    /**
     * Only API 30 and later deliver the keyboard as a typed inset. Older versions rely on the
     * global layout listener set in onCreate.
     */
    void applyImeInsets(WindowInsets insets) { if (remote != null && SDK_INT >= 30) remote.setImeBottom(insets.getInsets(WindowInsets.Type.ime()).bottom); }

    /**
     * Converts density-independent units to pixels and rounds the result. For example, at density
     * 2.75, dp(20) gives 55 and dp(9) gives 24.75, which rounds to 25.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * The size is applied in scaled pixels, the default unit of setTextSize, so it follows the
     * user's font scale.
     */
    TextView text(String s, int size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(size); t.setGravity(Gravity.CENTER_VERTICAL); t.setFontFeatureSettings("kern"); return t; }
    GradientDrawable background(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    void space(LinearLayout parent, int h) { View v = new View(this); parent.addView(v, new LinearLayout.LayoutParams(1, dp(h))); }
    /**
     * Both setMinHeight and setMinimumHeight are set because TextView and View each keep their own
     * minimum, and the button's measured height is at least the larger of the two.
     */
    Button button(String label, boolean primary) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(WHITE); b.setTextSize(16); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setBackground(background(primary ? RED : 0xFF303035, 12)); return b; }
    EditText edit(String hint, boolean password) {
        EditText e = new EditText(this); e.setSingleLine(true); e.setTextColor(WHITE); e.setHintTextColor(MUTED); e.setTextSize(16);
        e.setPadding(dp(16), dp(10), dp(16), dp(10)); e.setBackground(background(0xFF111114, 10)); e.setHint(hint);
        // Password fields use the text password variation so characters are masked until
        // passwordRow's toggle swaps the transformation.
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        // Autofill is excluded for the field and any descendants, so the system does not offer
        // saved values in these forms.
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); return e;
    }

    FrameLayout iconButton(String name, int color, Runnable action) {
        // The content description defaults to the icon name, and callers that need readable text
        // override it after the call.
        FrameLayout b = new FrameLayout(this); b.setBackground(selectable()); b.addView(new Icons(this, name, color), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER)); b.setContentDescription(name); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Resolves the theme's borderless ripple so icon buttons show touch feedback without a box
     * around them.
     */
    Drawable selectable() { TypedValue v = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, v, true); return getDrawable(v.resourceId); }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    void navigate(String next) {
        // Switching to the device list is refused while signing in, because that page's contents
        // depend on the sign-in result.
        if (app.signingIn && next.equals("devices")) { toast(L.t("正在登录，请稍候", "Signing in. Please wait")); return; }
        page = next; render();
    }

    void render() {
        // A re-render of the shown Remote tab keeps what is typed in its form.
        if (page.equals("remote") && remoteCode != null && remoteCode.isAttachedToWindow()) rememberRemote(remoteCode.getText().toString(), remotePin.getText().toString(), true);
        // Every render starts from an empty root. Views built by earlier renders, and the
        // listeners on them, are discarded.
        root.removeAllViews(); body = column(); body.setPadding(dp(20), dp(8), dp(20), dp(10)); root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        // Detail and settings draw their own headers and no navigation bar. When page is "detail"
        // but nothing is selected, the final branch draws the Me page with the bar.
        if (page.equals("detail") && selected != null) { detail(); return; } else if (page.equals("settings")) { settings(); } else {
            // With zero height and weight 1, the content area takes all height left above the
            // navigation bar.
            FrameLayout content = new FrameLayout(this); body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
            if (page.equals("devices")) devices(content); else if (page.equals("remote")) remoteForm(content); else mine(content); bottomNav();
        }
        // Asking for insets again lets the root listener re-pad the new tree, which matters after
        // a session ended with the padding set to zero.
        root.requestApplyInsets();
    }

    void bottomNav() {
        LinearLayout nav = row(); nav.setPadding(dp(4), dp(4), dp(4), dp(4)); nav.setBackground(background(0xFF19191C, 34));
        // The three ids double as icon names and page values, so tapping a tab calls navigate with
        // its own id, which refuses "devices" while signing in.
        for (String id : new String[]{"devices", "remote", "mine"}) {
            LinearLayout tab = column(); tab.setGravity(Gravity.CENTER); boolean active = page.equals(id);
            if (active) tab.setBackground(background(0xFF37373C, 29));
            tab.addView(new Icons(this, id, active ? RED : WHITE), new LinearLayout.LayoutParams(dp(26), dp(26)));
            String enName = id.equals("devices") ? "Devices" : id.equals("remote") ? "Remote" : "Me";
            TextView label = text(L.t(id.equals("devices") ? "设备" : id.equals("remote") ? "远协" : "我的", enName), 13, active ? RED : WHITE); label.setGravity(Gravity.CENTER); tab.addView(label, new LinearLayout.LayoutParams(-1, dp(24)));
            tab.setOnClickListener(v -> navigate(id)); nav.addView(tab, new LinearLayout.LayoutParams(0, dp(60), 1));
        }
        body.addView(nav, new LinearLayout.LayoutParams(-1, dp(68)));
    }

    void devices(FrameLayout parent) {
        if (!app.loggedIn()) {
            LinearLayout empty = column(); empty.setGravity(Gravity.CENTER); empty.addView(new Icons(this, "shield", MUTED), new LinearLayout.LayoutParams(dp(48), dp(48)));
            space(empty, 16); TextView hint = text(L.t(app.signingIn ? "正在登录…" : "登录后查看我的设备", app.signingIn ? "Signing in…" : "Sign in to see your devices"), 17, MUTED); hint.setGravity(Gravity.CENTER); empty.addView(hint); space(empty, 20);
            // The button switches to the Me page before opening the dialog, so the dialog appears
            // over the profile page rather than over this placeholder.
            Button login = button(L.t("前往登录", "Sign in"), true); login.setEnabled(!app.signingIn); login.setOnClickListener(v -> { page = "mine"; render(); login(); }); empty.addView(login, new LinearLayout.LayoutParams(dp(180), dp(50))); parent.addView(empty, new FrameLayout.LayoutParams(-1, -1)); return;
        }
        LinearLayout list = column();
        // The search field is refilled from deviceQuery, so the filter survives rebuilds caused by
        // account changes or navigation.
        EditText search = edit(L.t("搜索设备名称 / 识别码 / 备注", "Search name / code / remark"), false); search.setText(deviceQuery); list.addView(search, new LinearLayout.LayoutParams(-1, dp(48))); space(list, 12);
        ScrollView scroll = new ScrollView(this); LinearLayout container = column(); scroll.addView(container); PullRefreshLayout refresh = new PullRefreshLayout(this, scroll);
        // Pulling down calls app.refreshNow and passes the layout's finish method, so the refresh
        // indicator stops when that request reports back.
        refresh.setContentDescription(L.t("下拉刷新设备", "Pull to refresh devices")); refresh.refresh = () -> app.refreshNow(refresh::finish); list.addView(refresh, new LinearLayout.LayoutParams(-1, 0, 1)); parent.addView(list, new FrameLayout.LayoutParams(-1, -1));
        // Rebuilds the rows from app.devices each time the query changes. The name falls back from
        // "hostname" to "name". Matching is a lowercase substring test on name, remark and code
        // joined without separators, so a device named "Office" with code 123456789 matches the
        // query "ce12" across the join. An empty query matches every device.
        Runnable fill = () -> {
            container.removeAllViews(); String query = search.getText().toString().toLowerCase(Locale.ROOT);
            for (int i = 0; i < app.devices.length(); i++) { JSONObject d = app.devices.optJSONObject(i); if (d == null) continue;
                String name = d.optString("hostname", d.optString("name")); String searchable = (name + d.optString("remark") + d.optString("code")).toLowerCase(Locale.ROOT);
                if (!searchable.contains(query)) continue;
                LinearLayout item = row(); item.setPadding(dp(12), dp(14), dp(12), dp(14)); item.setBackground(background(CARD, 12));
                // Online state is read as an integer equal to 1, and any other or missing value
                // draws the device as offline.
                FrameLayout icon = new FrameLayout(this); icon.setBackground(background(d.optInt("online") == 1 ? 0xFF3D2230 : 0xFF303034, 12)); icon.addView(new Icons(this, "devices", d.optInt("online") == 1 ? RED : MUTED), new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER)); item.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));
                LinearLayout info = column(); info.setPadding(dp(14), 0, dp(5), 0); TextView title = text(name, 17, WHITE); title.setMaxLines(2); info.addView(title);
                // The second line shows the remark, or the grouped identification code when the
                // remark is empty.
                info.addView(text(d.optString("remark").isEmpty() ? Json.groupedCode(d.optString("code")) : d.optString("remark"), 14, MUTED)); item.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                FrameLayout edit = iconButton("edit", MUTED, () -> editRemark(d)); edit.setContentDescription(L.t("修改备注", "Edit remark")); item.addView(edit, new LinearLayout.LayoutParams(dp(44), dp(48)));
                View dot = new View(this); dot.setBackground(background(d.optInt("online") == 1 ? GREEN : 0xFF66666D, 6)); item.addView(dot, new LinearLayout.LayoutParams(dp(9), dp(9)));
                // Each click listener captures its own device object, so tapping a row opens that
                // exact entry in the detail page.
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2); ip.bottomMargin = dp(10); container.addView(item, ip); item.setOnClickListener(v -> { selected = d; page = "detail"; render(); });
            }
            // The same message appears when the account has no devices and when the query filters
            // every device out.
            if (container.getChildCount() == 0) { TextView empty = text(L.t("暂无设备", "No devices yet"), 16, MUTED); empty.setGravity(Gravity.CENTER); container.addView(empty, new LinearLayout.LayoutParams(-1, dp(130))); }
        };
        // The first fill runs directly because the field's text was set before the watcher
        // existed. After that, each edit stores the query and refills the list.
        fill.run(); search.addTextChangedListener(new SimpleTextWatcher() { public void afterTextChanged(Editable s) { deviceQuery = s.toString(); fill.run(); } });
    }

    /**
     * The remark is limited to 128 characters by the input filter, and the current remark is
     * preloaded for editing.
     */
    void editRemark(JSONObject device) { EditText edit = edit(L.t("设备备注", "Device remark"), false); edit.setText(device.optString("remark")); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)}); FrameLayout frame = new FrameLayout(this); frame.setPadding(dp(22), dp(12), dp(22), dp(8)); frame.addView(edit, new FrameLayout.LayoutParams(-1, dp(54)));
        // The save listener is set in the show listener to replace the default one, which would
        // close the dialog. The dialog stays open until the server accepts the change. The button
        // is disabled while the request runs and re-enabled on failure.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L.t("修改备注", "Edit remark")).setView(frame).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("保存", "Save"), null).create(); remarkDialog = dialog; remarkDialog.setOnShowListener(d -> { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE); positive.setEnabled(false); app.remarkDevice(device, edit.getText().toString(), (ok, message) -> { if (ok) dialog.dismiss(); else { positive.setEnabled(true); toast(message); } }); }); edit.requestFocus(); edit.setSelection(edit.length()); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); }); remarkDialog.show(); }
    /**
     * Returns at once unless signed in and not mid sign-in. The field is prefilled with
     * display_name, or login when that is missing, and limited to 64 characters. The value is
     * trimmed and an empty name is rejected inline. The reply is ignored if the dialog has already
     * closed. A failure re-enables Save and shows the server message on the field.
     */
    void editName() { if (!app.loggedIn() || app.signingIn) return; EditText edit = edit(L.t("名字", "Name"), false); edit.setText(app.user.optString("display_name", app.user.optString("login"))); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)}); FrameLayout frame = new FrameLayout(this); frame.setPadding(dp(22), dp(12), dp(22), dp(8)); frame.addView(edit, new FrameLayout.LayoutParams(-1, dp(54)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L.t("修改名字", "Edit name")).setView(frame).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("保存", "Save"), null).create(); nameDialog = dialog; nameDialog.setOnShowListener(d -> { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { String value = edit.getText().toString().trim(); if (value.isEmpty()) { edit.setError(L.t("请输入名字", "Enter a name")); return; } Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE); positive.setEnabled(false); app.updateName(value, (ok, message) -> { if (!dialog.isShowing()) return; if (ok) dialog.dismiss(); else { positive.setEnabled(true); edit.setError(message); } }); }); edit.requestFocus(); edit.setSelection(edit.length()); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); }); nameDialog.show(); }

    /**
     * Preview images live under files/previews, named by the code as passed through Json.code,
     * which is the same form connect uses for session codes. The folder is created on every call,
     * and callers check whether the file exists.
     */
    File preview(String code) { File dir = new File(getFilesDir(), "previews"); dir.mkdirs(); return new File(dir, Json.code(code) + ".jpg"); }

    void detail() {
        LinearLayout top = row(); top.addView(iconButton("back", WHITE, () -> navigate("devices")), new LinearLayout.LayoutParams(dp(48), dp(48))); top.addView(text(L.t("设备详情", "Device details"), 20, WHITE)); body.addView(top);
        ScrollView scroll = new ScrollView(this); LinearLayout content = column(); scroll.addView(content); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout previewFrame = new FrameLayout(this); previewFrame.setBackground(background(CARD, 14));
        // decodeFile returns null for a file it cannot decode, so a damaged preview falls back to
        // the placeholder just like a missing one.
        File previewFile = preview(selected.optString("code")); Bitmap preview = previewFile.exists() ? BitmapFactory.decodeFile(previewFile.getPath()) : null;
        if (preview != null) { ImageView image = new ImageView(this); image.setImageBitmap(preview); image.setScaleType(ImageView.ScaleType.CENTER_CROP); previewFrame.addView(image, new FrameLayout.LayoutParams(-1, -1)); }
        else { LinearLayout empty = column(); empty.setGravity(Gravity.CENTER); empty.addView(new Icons(this, "devices", 0xFF60606B), new LinearLayout.LayoutParams(dp(70), dp(70))); TextView hint = text(L.t("连接后显示最近桌面", "Your last desktop preview appears here"), 13, MUTED); hint.setGravity(Gravity.CENTER); empty.addView(hint); previewFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1)); }
        content.addView(previewFrame, new LinearLayout.LayoutParams(-1, dp(170))); space(content, 22);
        // Removal is disabled when the shown device's code equals app.code. The label is shrunk
        // and given a smaller corner radius to fit beside the title.
        TextView title = text(selected.optString("hostname", selected.optString("name")), 23, WHITE); title.setTypeface(null, android.graphics.Typeface.BOLD); LinearLayout titleRow = row(); titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); Button remove = button(L.t("删除设备", "Remove device"), true); remove.setTextSize(13); remove.setBackground(background(RED, 5)); titleRow.addView(remove, new LinearLayout.LayoutParams(dp(100), dp(38))); remove.setEnabled(!selected.optString("code").equals(app.code)); remove.setOnClickListener(v -> removeSelected()); content.addView(titleRow); space(content, 6);
        content.addView(text(selected.optString("remark"), 16, MUTED));
        content.addView(text(Json.groupedCode(selected.optString("code")) + " · " + L.t(selected.optInt("online") == 1 ? "在线" : "离线", selected.optInt("online") == 1 ? "Online" : "Offline"), 14, selected.optInt("online") == 1 ? GREEN : MUTED));
        space(content, 28); content.addView(text(L.t("设备功能", "Device functions"), 20, WHITE)); space(content, 14);
        // The cards' look is taken from the online state when the page is built, and the click
        // handler checks it again before connecting.
        boolean enabled = selected.optInt("online") == 1; LinearLayout cards = row();
        for (boolean viewOnly : new boolean[]{false, true}) {
            LinearLayout card = column(); card.setPadding(dp(10), dp(22), dp(10), dp(22)); card.setGravity(Gravity.CENTER); card.setBackground(background(CARD, 14));
            card.addView(new Icons(this, viewOnly ? "view" : "control", enabled ? RED : MUTED), new LinearLayout.LayoutParams(dp(44), dp(44))); space(card, 14);
            TextView cardText = text(L.t(viewOnly ? "桌面观看" : "控制桌面", viewOnly ? "View desktop" : "Control desktop"), 16, enabled ? WHITE : MUTED); cardText.setGravity(Gravity.CENTER); cardText.setMaxLines(2); card.addView(cardText, new LinearLayout.LayoutParams(-1, dp(48)));
            // Connecting from a card sends an empty verification and passes rememberRemote false,
            // so the Remote tab's saved form text is left alone. It passes accountDevice true,
            // which connect stores on the session.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); if (viewOnly) lp.leftMargin = dp(12); cards.addView(card, lp); card.setOnClickListener(v -> { if (selected.optInt("online") == 1) connect(selected.optString("code"), "", viewOnly, false, true); }); card.setEnabled(enabled);
        } content.addView(cards);
    }

    /**
     * The device is captured when the dialog is built, so a later change of selection does not
     * alter what gets removed.
     */
    void removeSelected() { JSONObject device = selected; AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L.t("删除设备", "Remove device")).setMessage(L.t("确定删除此设备？设备会立即下线并断开远程连接，下次需手动登录。", "Remove this device? It will go offline and remote sessions will end. Manual sign-in will be required next time.")).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("确定", "Confirm"), null).create();
        // Confirm stays disabled while the request runs. On success the selection is cleared, the
        // list page is shown and a refresh is requested. On failure Confirm is re-enabled and the
        // message is shown.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE); confirm.setEnabled(false); app.removeDevice(device, (ok, message) -> { if (ok) { dialog.dismiss(); selected = null; navigate("devices"); app.refreshNow(); } else { confirm.setEnabled(true); toast(message); } }); })); dialog.show(); }

    void remoteForm(FrameLayout parent) {
        ScrollView scroll = new ScrollView(this); LinearLayout form = column(); form.setPadding(dp(18), dp(24), dp(18), dp(24)); form.setBackground(background(CARD, 16));
        form.addView(text(L.t("控制远程设备", "Control a remote device"), 22, WHITE)); space(form, 22);
        remoteCode = edit(L.t("请输入伙伴的识别码", "Partner identification code"), false); remoteCode.setInputType(InputType.TYPE_CLASS_NUMBER); new CodeInputFormatter(remoteCode); form.addView(remoteCode, new LinearLayout.LayoutParams(-1, dp(56))); space(form, 16);
        // The saved code is written into the field after the formatter is attached.
        remoteCode.setText(enteredCode);
        remotePin = edit(L.t("验证码（可为空）", "Verification code (optional)"), true); remotePin.setText(enteredVerification); form.addView(passwordRow(remotePin), new LinearLayout.LayoutParams(-1, dp(56))); space(form, 14);
        TextView note = text(L.t("验证码留空需要对方同意；填写正确验证码可直接连接。", "Leave the code empty to request approval, or enter the verification code to connect directly."), 13, MUTED); note.setLineSpacing(dp(3), 1); form.addView(note); space(form, 24);
        // The raw field text is passed on, and connect normalises it, saves it as the new form
        // state and validates it.
        Button connectButton = button(L.t("远程协助", "Connect"), true); connectButton.setOnClickListener(v -> connect(remoteCode.getText().toString(), remotePin.getText().toString(), false)); form.addView(connectButton, new LinearLayout.LayoutParams(-1, dp(54))); scroll.addView(form); parent.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Wraps a password field with an eye toggle at index 1. The first toggle shows "eye-off",
     * which matches a field that starts masked. Its click swaps between masked and plain text,
     * puts the cursor back at the end, and replaces itself with a toggle from passwordToggle.
     */
    LinearLayout passwordRow(EditText edit) { LinearLayout row = row(); row.setBackground(background(0xFF111114, 10)); row.addView(edit, new LinearLayout.LayoutParams(0, -1, 1)); row.addView(iconButton("eye-off", MUTED, () -> { edit.setTransformationMethod(edit.getTransformationMethod() instanceof PasswordTransformationMethod ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); edit.setSelection(edit.length()); row.removeViewAt(1); row.addView(passwordToggle(edit), new LinearLayout.LayoutParams(dp(48), -1)); }), new LinearLayout.LayoutParams(dp(48), -1)); return row; }
    /**
     * Builds a toggle whose icon matches the field's current masking. Each click flips the masking
     * and swaps in a fresh toggle, so the icon keeps tracking the state. It assumes the field's
     * parent is the row from passwordRow, with the toggle at index 1.
     */
    FrameLayout passwordToggle(EditText edit) { boolean hidden = edit.getTransformationMethod() instanceof PasswordTransformationMethod; return iconButton(hidden ? "eye-off" : "eye", MUTED, () -> { edit.setTransformationMethod(edit.getTransformationMethod() instanceof PasswordTransformationMethod ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); edit.setSelection(edit.length()); LinearLayout parent = (LinearLayout) edit.getParent(); parent.removeViewAt(1); parent.addView(passwordToggle(edit), new LinearLayout.LayoutParams(dp(48), -1)); }); }

    void mine(FrameLayout parent) {
        ScrollView scroll = new ScrollView(this); LinearLayout content = column(); scroll.setFillViewport(true); scroll.addView(content);
        LinearLayout top = row(); top.addView(new View(this), new LinearLayout.LayoutParams(0, dp(44), 1));
        FrameLayout settings = iconButton("settings", MUTED, () -> navigate("settings")); settings.setContentDescription(L.t("设置", "Settings"));
        top.addView(settings, new LinearLayout.LayoutParams(dp(44), dp(44))); content.addView(top); space(content, 10);
        LinearLayout profile = row(); profile.addView(new Icons(this, "brand", RED), new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout names = column(); names.setPadding(dp(18), 0, 0, 0);
        // The title is chosen in this order: signing in, then the signed-in name with the login as
        // fallback, then the signed-out text.
        TextView title = text(app.signingIn ? L.t("正在登录…", "Signing in…") : app.loggedIn() ? app.user.optString("display_name", app.user.optString("login")) : L.t("未登录", "Not signed in"), 24, WHITE); title.setTypeface(null, android.graphics.Typeface.BOLD); names.addView(title);
        names.addView(app.loggedIn() ? new MembershipLabel(this, app.user.optString("membership")) : text(L.t("登录后管理我的设备", "Sign in to manage your devices"), 14, MUTED));
        // Tapping the profile does nothing while signing in, opens sign-in when signed out, and
        // opens name editing when signed in.
        profile.addView(names, new LinearLayout.LayoutParams(0, -2, 1)); profile.setOnClickListener(v -> { if (app.signingIn) return; if (!app.loggedIn()) login(); else editName(); });
        content.addView(profile, new LinearLayout.LayoutParams(-1, dp(100))); space(content, 28);
        // settingRow sets its own layout params, which is why the row can be added to the page
        // without any.
        LinearLayout about = settingRow(L.t("关于 FenbeRen", "About FenbeRen"), SupportLog.version(this), this::showAbout); about.setContentDescription(L.t("关于 FenbeRen", "About FenbeRen"));
        View updateDot = new View(this); updateDot.setContentDescription(L.t("有可用更新", "Update available")); updateDot.setBackground(background(RED, 6));
        // The dot is inserted at index 0, before the label, and gets its initial visibility here.
        // updateChanged updates it later through aboutUpdateDot.
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(7), dp(7)); dotParams.rightMargin = dp(9); about.addView(updateDot, 0, dotParams); aboutUpdateDot = updateDot; updateDot.setVisibility(updates.available() ? View.VISIBLE : View.GONE); content.addView(about); space(content, 24);
        // Signing out only happens after the confirmation dialog's positive button calls
        // app.logout.
        if (app.loggedIn()) { space(content, 32); Button out = button(L.t("退出登录", "Sign out"), false); out.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(L.t("退出登录", "Sign out")).setMessage(L.t("退出后将清除本机保存的自动登录凭据。", "This removes the saved sign-in credentials from this phone.")).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("确定", "Confirm"), (d, w) -> app.logout()).show()); content.addView(out, new LinearLayout.LayoutParams(-1, dp(50))); }
        else { Button login = button(app.signingIn ? L.t("正在登录…", "Signing in…") : L.t("登录账号", "Sign in"), true); login.setEnabled(!app.signingIn); login.setOnClickListener(v -> login()); content.addView(login, new LinearLayout.LayoutParams(-1, dp(50))); }
        parent.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    void settings() { LinearLayout top = row(); FrameLayout back = iconButton("back", WHITE, () -> navigate("mine")); back.setContentDescription(L.t("返回", "Back")); top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); top.addView(text(L.t("设置", "Settings"), 21, WHITE)); body.addView(top); space(body, 20);
        ScrollView scroll = new ScrollView(this); LinearLayout content = column(); scroll.addView(content); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The choice is saved under the same "ui" preference key that onCreate reads. The dialog
        // closes and the page is rebuilt, so every label is created again with the new setting.
        content.addView(settingRow(L.t("语言", "Language"), L.english ? "English" : "简体中文", () -> new AlertDialog.Builder(this).setTitle(L.t("语言", "Language")).setSingleChoiceItems(new String[]{"简体中文", "English"}, L.english ? 1 : 0, (d, w) -> { L.english = w == 1; getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("english", L.english).apply(); d.dismiss(); render(); }).show()));
        space(content, 16);
        // The label and enabled state reflect app.submittingSupport at the moment the page is
        // built.
        Button log = button(L.t(app.submittingSupport ? "正在提交…" : "提交错误日志", app.submittingSupport ? "Submitting…" : "Submit error logs"), false); log.setEnabled(!app.submittingSupport); log.setOnClickListener(v -> confirmSupport()); content.addView(log, new LinearLayout.LayoutParams(-1, dp(52))); space(content, 12);
        TextView privacy = text(L.t("保留最近多次运行的错误与连接诊断，提交后可在后台查看。日志不包含密码、验证码、键盘输入或屏幕内容。", "Retains errors and connection diagnostics across recent launches for review in the admin console. Passwords, verification codes, typed content and screen images are excluded."), 13, MUTED); privacy.setLineSpacing(dp(4), 1); content.addView(privacy); }

    /**
     * Returns if a submission is already running. Confirming starts the upload and renders at
     * once, so the settings button shows the submitting state. The result toast is skipped once
     * the activity is finishing.
     */
    void confirmSupport() { if (app.submittingSupport) return;
        supportDialog = new AlertDialog.Builder(this).setTitle(L.t("提交错误日志", "Submit error logs")).setMessage(L.t("确定提交错误日志？将上传本机保留的运行、连接与画面诊断记录，供排查问题。", "Submit the retained application, connection and video diagnostics from this device for troubleshooting?")).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("确定", "Confirm"), (d, w) -> { app.submitSupport((ok, message) -> { if (!isFinishing()) toast(ok ? L.t("错误日志已提交", "Error logs submitted") : message); }); render(); }).create();
        supportDialog.show(); }

    /**
     * When About is already open, its contents are refreshed instead of opening a second copy.
     * Otherwise the dialog is shown and an update check is started.
     */
    void showAbout() { if (aboutDialog != null && aboutDialog.isShowing()) { aboutDialog.update(); return; } aboutDialog = new UpdateDialogs.About(this); aboutDialog.show(); updates.check(); }
    /**
     * Does nothing unless an update is available and none is in progress. The action closes About,
     * ends any session, and sets updateRequested so progress and installation follow before the
     * update begins.
     */
    void requestAppUpdate() { if (!updates.available() || updates.busy()) return; Runnable action = () -> { if (aboutDialog != null) aboutDialog.dismiss(); if (remote != null) remote.ended.run(); updateRequested = true; updates.begin(); };
        // With a session open, the user must confirm first because the update ends it. Without a
        // session the update starts immediately.
        if (remote != null) new AlertDialog.Builder(this).setTitle(L.t("软件更新", "Software update")).setMessage(L.t("更新会断开所有远程，是否断开？", "Updating will disconnect all remote sessions. Disconnect and continue?")).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("确定", "Confirm"), (d, w) -> action.run()).show(); else action.run(); }

    /**
     * Handles every AppUpdates change and is also called from onResume and after the permission
     * screen. It returns early once the activity is finishing.
     */
    final Runnable updateListener = this::updateChanged; void updateChanged() { if (isFinishing() || updates == null) return;
        if (aboutUpdateDot != null) aboutUpdateDot.setVisibility(updates.available() ? View.VISIBLE : View.GONE);
        if (aboutDialog != null && aboutDialog.isShowing()) aboutDialog.update();
        // The progress dialog exists only while an update the user asked for is busy. It is
        // created once, updated on each change, and dismissed and cleared once the update is no
        // longer busy.
        if (updates.busy() && updateRequested) { if (updateProgress == null || !updateProgress.isShowing()) { updateProgress = new UpdateDialogs.Progress(this); updateProgress.show(); } updateProgress.update(); } else if (updateProgress != null) { updateProgress.dismiss(); updateProgress = null; }
        // The installer opens only in the foreground, with the download ready, the user's request
        // recorded and no installer already pending. Otherwise a later change or onResume tries
        // again.
        if (resumed && updates.phase == AppUpdates.READY && updateRequested && !installerPending) installUpdate();
        // A failure is shown only when consumeFailure returns true. Both flags are reset so a
        // later request starts fresh.
        if (resumed && updates.phase == AppUpdates.FAILED && updates.consumeFailure()) { updateRequested = false; installerPending = false; UpdateDialogs.message(this, L.t(AppUpdates.FAILURE_ZH, AppUpdates.FAILURE_EN)); }
    }

    /**
     * installerPending is set before either launch, so repeated updateChanged calls cannot open a
     * second screen. Without permission to install packages, the unknown-sources settings page for
     * this package opens and installation waits for its result. Otherwise the installer intent is
     * started. A RuntimeException from either launch clears the flag, is logged, and is reported
     * to updates as a cancellation.
     */
    void installUpdate() {
        if (installerPending || updates.phase != AppUpdates.READY) return;
        try {
            installerPending = true;
            if (!getPackageManager().canRequestPackageInstalls()) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), UPDATE_PERMISSION);
                return;
            }
            Intent install = updates.installIntent();
            updates.markInstalling();
            startActivityForResult(install, UPDATE_INSTALL);
        } catch (RuntimeException error) { installerPending = false; SupportLog.exception("update.installer-failed", error, null); updates.installationCancelled(); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, while resumed is still false, so after permission
        // is granted the installer is launched by the updateChanged call in onResume.
        if (requestCode == UPDATE_PERMISSION) { installerPending = false; if (getPackageManager().canRequestPackageInstalls()) updateChanged(); else updates.installationCancelled(); }
        else if (requestCode == UPDATE_INSTALL) { installerPending = false; if (resultCode == RESULT_OK) { String completed = updates.consumeCompletion(); updateRequested = false; updates.phase = AppUpdates.IDLE; if (completed != null) UpdateDialogs.message(this, L.t("已经更新至 ", "Updated to version ") + completed + L.t(" 版本！", "!")); updateChanged(); } else updates.installationCancelled(); }
    }

    String membership(String m) { return m.equalsIgnoreCase("svip") ? "SVIP" : m.equalsIgnoreCase("vip") ? "VIP" : L.t("大众", "Standard"); }
    /**
     * Each row carries its own full-width layout params with a 10dp bottom margin. The whole row,
     * not just the label, runs the action.
     */
    LinearLayout settingRow(String name, String value, Runnable action) { LinearLayout row = row(); row.setPadding(dp(16), 0, dp(12), 0); row.setBackground(background(CARD, 10)); row.addView(text(name, 16, WHITE), new LinearLayout.LayoutParams(0, dp(62), 1)); row.addView(text(value, 14, MUTED)); row.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(64)); lp.bottomMargin = dp(10); row.setLayoutParams(lp); return row; }
    /**
     * Returns if a sign-in is already running. The account field is prefilled with the saved
     * login, and the password field gets the eye toggle. The error line doubles as a status line.
     */
    void login() { if (app.signingIn) return; LinearLayout form = column(); form.setPadding(dp(22), dp(12), dp(22), dp(8)); EditText login = edit(L.t("登录账号", "Account"), false), password = edit(L.t("密码", "Password"), true); login.setText(app.savedLogin()); form.addView(login, new LinearLayout.LayoutParams(-1, dp(52))); space(form, 12); form.addView(passwordRow(password), new LinearLayout.LayoutParams(-1, dp(52))); space(form, 10); TextView error = text("", 13, RED); form.addView(error);
        // Touching outside the dialog does not close it, so a sign-in that is under way stays
        // visible.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(L.t("登录账号", "Sign in")).setView(form).setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("登录", "Sign in"), null).create(); loginDialog = dialog; loginDialog.setCanceledOnTouchOutside(false);
        // Both fields must be non-empty. The account is trimmed and the password is sent as typed.
        // While the request runs the button is disabled. The reply is ignored if the dialog has
        // already closed. A failure puts the message in the error line.
        dialog.setOnShowListener(d -> { Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE); ok.setOnClickListener(v -> { if (login.length() == 0 || password.length() == 0) { error.setText(L.t("请输入账号和密码", "Enter your account and password")); return; } ok.setEnabled(false); error.setText(L.t("正在登录…", "Signing in…")); app.login(login.getText().toString().trim(), password.getText().toString(), (success, message) -> { if (!dialog.isShowing()) return; ok.setEnabled(true); if (success) dialog.dismiss(); else error.setText(message); }); }); }); dialog.show(); }

    /**
     * The code is stored in its normalised form and the verification as typed. Calls with remember
     * false change nothing.
     */
    void rememberRemote(String code, String verification, boolean remember) { if (remember) { enteredCode = Json.code(code); enteredVerification = verification; } }

    /**
     * The shorter overloads default to saving the form and to a session that is not an account
     * device.
     */
    void connect(String raw, String verification, boolean viewOnly) { connect(raw, verification, viewOnly, true); }
    void connect(String raw, String verification, boolean viewOnly, boolean rememberRemote) { connect(raw, verification, viewOnly, rememberRemote, false); }
    void connect(String raw, String verification, boolean viewOnly, boolean rememberRemote, boolean accountDevice) {
        String sessionCode = Json.code(raw);
        // The entry is saved before validation, so an invalid code typed on the Remote tab is
        // still shown when the form is rebuilt.
        rememberRemote(sessionCode, verification, rememberRemote);
        if (!Json.validCode(sessionCode)) {
            toast(L.t("请输入 9～10 位识别码", "Enter a 9–10 digit identification code"));
            return;
        }
        // A second request during a session, or while the device is being prepared, is ignored
        // silently.
        if (remote != null || preparingRemoteDevice) {
            return;
        }
        // When the app is not online, the device is prepared first. On success the same call is
        // repeated with the same arguments and passes every check again. On failure the message is
        // shown.
        if (!app.online) {
            preparingRemoteDevice = true;
            app.prepareDevice((ok, message) -> {
                preparingRemoteDevice = false;
                if (ok) connect(sessionCode, verification, viewOnly, rememberRemote, accountDevice);
                else toast(message);
            });
            return;
        }
        try {
            // The video factory is set up only before the first session, and egl is created only
            // after initialize returns. A failed attempt leaves egl null, so the next connect
            // tries again.
            if (egl == null) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                        .setFieldTrials("WebRTC-ForcePlayoutDelay/min_ms:0,max_ms:10/")
                        .setEnableInternalTracer(false).createInitializationOptions());
                egl = EglBase.create();
            }
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            SupportLog.exception("video.initialization-failed", error, null);
            toast(L.t("无法初始化画面组件，请检查设备兼容性", "The video component could not start on this device"));
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
        remote = new RemoteScreen(this, app, sessionCode, verification, viewOnly, egl.getEglBaseContext(), () -> {
            // remote is cleared before the session is disposed, so anything called during teardown
            // sees no active session. The window flags, soft input mode, orientation and system
            // bar visibility set for the session are then restored.
            RemoteScreen closing = remote; remote = null; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); if (closing != null) closing.dispose();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Padding is reset to zero and render requests insets again, so the listener re-pads
            // root for the new page.
            root.setPadding(0, 0, 0, 0); render();
        });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 30 and later the window is not resized, and the keyboard height reaches the
        // session through applyImeInsets. Older versions resize the window and use the layout
        // listener instead.
        getWindow().setSoftInputMode(SDK_INT >= 30 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        root.removeAllViews();
        // While a session is shown, the inset listener never pads root, so padding from the page
        // has to be cleared here or it would stay around the session.
        root.setPadding(0, 0, 0, 0);
        root.addView(remote, new FrameLayout.LayoutParams(-1, -1));
        // The flag is set on the session before start, so it is already in place when the session
        // begins.
        remote.session.accountDevice = accountDevice;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        remote.start();
    }

    /**
     * A session relays itself out for the new configuration. Otherwise the page is rebuilt so
     * sizes and labels follow it.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); if (remote != null) remote.relayout(); else render(); }
    /**
     * During a session, key events go to the session first, and any it does not handle follow the
     * normal path.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { return (remote != null && remote.dispatchPeripheralKey(event)) || super.dispatchKeyEvent(event); }
    /**
     * During a session, back first closes the English keyboard if one is open, and otherwise asks
     * the session to end. Settings returns to the Me page. Only the device list lets the default
     * behaviour finish the activity. Every other page returns to the device list.
     */
    @Override public void onBackPressed() { if (remote != null) { if (!remote.closeEnglishKeyboard()) remote.requestEnd(); } else if (page.equals("settings")) navigate("mine"); else if (page.equals("devices")) super.onBackPressed(); else navigate("devices"); }
    /**
     * resumed is cleared before anything else, so update callbacks during pausing do not open
     * installers or dialogs.
     */
    @Override protected void onPause() { resumed = false; super.onPause(); SupportLog.event("activity.pause"); if (remote != null) remote.background(true); }
    /**
     * Update callbacks in the foreground depend on resumed, so it is set before updateChanged
     * runs. That call can launch an installer that was held back. A version returned by
     * consumeCompletion is shown once as an updated message.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; if (updates != null) { updates.checkIfDue(); updateChanged(); String completed = updates.consumeCompletion(); if (completed != null) UpdateDialogs.message(this, L.t("已经更新至 ", "Updated to version ") + completed + L.t(" 版本！", "!")); } SupportLog.event("activity.resume"); if (remote != null) remote.background(false); }
    /**
     * The update listener is removed first so no callback runs during teardown. The update dialogs
     * are dismissed so their windows are not left attached. The session is disposed before egl is
     * released, since the session was created with egl's context.
     */
    @Override protected void onDestroy() { if (updates != null) updates.unlisten(updateListener); if (aboutDialog != null) aboutDialog.dismiss(); if (updateProgress != null) updateProgress.dismiss(); SupportLog.event("activity.destroy", Json.object("finishing", isFinishing())); if (remote != null) remote.dispose(); if (app != null) app.close(); if (egl != null) egl.release(); super.onDestroy(); }

    /**
     * Gives empty versions of the before and on callbacks, so watchers only need to implement
     * afterTextChanged.
     */
    abstract static class SimpleTextWatcher implements TextWatcher { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {} }
}
