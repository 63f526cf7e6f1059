/*
 * Shows a remote desktop's video and turns local touch, soft keyboard, hardware keyboard and mouse
 * input into calls on a RemoteSession. The constructor stacks the child views, and the session
 * then drives the screen through listener callbacks. status, reconnecting and resumeDesktop show
 * the loading overlay, and picture hides it again and reveals the controls. Gestures, keyboard
 * insets and remote geometry all write into one shared Viewport, and relayout then pushes it to
 * the virtual mouse, the dock and the renderer. The connected, failed and disposed flags gate
 * nearly every input path, and dispose is the final call, after which layout work and preview
 * capture stop.
 */
package com.fenberen.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;

/**
 * Serves as the session's listener and as an input-device listener, so it learns when a keyboard
 * or mouse is unplugged and can drop any keys or buttons it still holds for that device.
 */
final class RemoteScreen extends FrameLayout implements RemoteSession.Listener, InputManager.InputDeviceListener {
    /**
     * Margin in dp handed to viewport.avoidKeyboard, so the desktop content keeps this much room
     * above the top of whichever keyboard is showing.
     */
    private static final int KEYBOARD_CLEARANCE_DP = 40;

    final MainActivity activity;
    final AppState app;
    final Runnable ended;
    /**
     * Not final because resumeDesktop swaps in a replacement session; ime.session has to be
     * switched at the same moment.
     */
    RemoteSession session;
    /**
     * Holds the zoom, pan, view size and remote source size; it maps view coordinates to remote
     * coordinates and tells whether a point lies on the picture.
     */
    final Viewport viewport = new Viewport();
    final PinchMotion pinch = new PinchMotion();
    final PhysicalMouse physicalMouse;
    final PhysicalKeyboard physicalKeyboard;
    private final InputManager inputManager;
    final ImeView ime;
    final DesktopVideoView renderer;
    final FrameLayout touchLayer;
    final VirtualMouse mouse;
    final FrameLayout keyboard;
    final FrameLayout menuButton;
    final ControlDock dock;
    final ClickPulseView clickPulse;
    final TextView pausedLabel;
    final DirectEnglishKeyboard englishKeyboard;
    final LinearLayout loading;
    final ProgressBar spinner;
    final TextView status;
    /**
     * The three Runnables are kept in fields so that removeCallbacks can cancel exactly the same
     * instance that was posted earlier.
     */
    final PanMomentum momentum = new PanMomentum();
    final Runnable panTick = this::advancePan;
    final Runnable longTouch = this::beginLongTouch;
    final Runnable previewTick = this::capturePreview;
    /**
     * imeBottom is the current system keyboard inset in pixels. The two legacy fields remember the
     * last full window size, which updateLegacyIme needs on releases where insets cannot be read
     * directly.
     */
    private int imeBottom, legacyWindowWidth, legacyWindowHeight;
    /**
     * Non-null while the function menu overlay is shown; touch handling and pan momentum ignore
     * input for as long as it is set.
     */
    FrameLayout menu;
    AlertDialog accessDialog, screenDialog;
    EglRenderer.FrameListener previewListener;
    ScaleGestureDetector zoom;
    GestureDetector gestures;
    float downX, downY, lastTouchX, lastTouchY, scaleFocusX, scaleFocusY;
    /**
     * Last pointer position in remote coordinates. Button releases reuse it so that a release
     * lands where the press happened, even after the view has changed.
     */
    int lastX, lastY;
    /**
     * Touch and lifecycle flags. touchDrag means a long-press button is being held down on the
     * remote, touchPanned means the finger moved past the slop or a second finger landed, and
     * disposed means teardown has run.
     */
    boolean touchDrag, touchPanned, multiTouch, connected, failed, disposed;

    /**
     * Children are added in z-order: video at the bottom, then the touch layer, click pulse,
     * paused label, virtual mouse, dock, hidden IME target and English keyboard, with the loading
     * overlay on top until the first picture arrives.
     */
    RemoteScreen(MainActivity activity, AppState app, String target, String password,
                 boolean readOnly, EglBase.Context eglContext, Runnable ended) {
        super(activity);
        this.activity = activity;
        this.app = app;
        this.ended = ended;
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        // The session gets this screen as its listener, so every callback below may start arriving
        // once start() is called.
        session = new RemoteSession(app, target, password, readOnly, eglContext, this);
        physicalMouse = new PhysicalMouse(this);
        physicalKeyboard = new PhysicalKeyboard(this);
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        ime = new ImeView(activity, session);

        renderer = new DesktopVideoView(activity, eglContext);
        // A size of -1 is MATCH_PARENT, so the video fills the whole screen.
        addView(renderer, new LayoutParams(-1, -1));
        session.setSink(renderer);

        touchLayer = new FrameLayout(activity);
        addView(touchLayer, new LayoutParams(-1, -1));
        clickPulse = new ClickPulseView(activity);
        addView(clickPulse, new LayoutParams(-1, -1));
        // Has to run after touchLayer exists, because it puts the touch listener on that layer.
        installTouch();

        pausedLabel = activity.text("", 13, 0xFFEF365F);
        pausedLabel.setGravity(Gravity.CENTER);
        LayoutParams plp = new LayoutParams(-1, activity.dp(32), Gravity.TOP);
        plp.topMargin = activity.dp(22);
        addView(pausedLabel, plp);

        mouse = new VirtualMouse(activity, this);
        LayoutParams mlp = new LayoutParams(activity.dp(48), activity.dp(48),
                Gravity.LEFT | Gravity.TOP);
        mlp.leftMargin = activity.dp(270);
        mlp.topMargin = activity.dp(100);
        addView(mouse, mlp);
        // Stays hidden until picture() calls updateVirtualMouse.
        mouse.setVisibility(GONE);

        // Tapping toggles the English keyboard: closeEnglishKeyboard returns false only when the
        // keyboard was not open, and in that case it is shown instead.
        keyboard = activity.iconButton("keyboard", Color.WHITE, () -> {
            if (!closeEnglishKeyboard()) showEnglishKeyboard();
        });
        keyboard.setContentDescription(L.t("英文直输键盘", "Direct English keyboard"));
        // A long press opens the system soft keyboard instead of the built-in one.
        keyboard.setOnLongClickListener(ignored -> {
            showSystemKeyboard();
            return true;
        });
        menuButton = activity.iconButton("functions", Color.WHITE, this::showMenu);
        dock = new ControlDock(activity, this, keyboard, menuButton);
        addView(dock, new LayoutParams(activity.dp(28), activity.dp(48),
                Gravity.LEFT | Gravity.TOP));
        dock.setVisibility(GONE);
        // A 1×1 view at the bottom that takes no visible room but can hold focus, so the system
        // IME has something to attach its input connection to.
        addView(ime, new LayoutParams(1, 1, Gravity.BOTTOM));
        englishKeyboard = new DirectEnglishKeyboard(activity,
                text -> session.text(text), this::sendKeyboardKey, this::showSystemKeyboard,
                this::closeEnglishKeyboard);
        addView(englishKeyboard, new LayoutParams(-1, -2, Gravity.BOTTOM));

        // The keyboard's height may only be known after layout, and keyboardInset reads that
        // height, so a height change while it is visible resizes the viewport.
        englishKeyboard.addOnLayoutChangeListener((view, left, top, right, bottom, ol, ot, or, ob) -> {
            if (bottom - top != ob - ot && englishKeyboard.getVisibility() == VISIBLE) {
                updateViewportSize();
            }
        });

        loading = activity.column();
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(0xFF18181B);
        Icons hero = new Icons(activity, "remote", 0xFFEF365F);
        loading.addView(hero, new LinearLayout.LayoutParams(activity.dp(110), activity.dp(110)));
        activity.space(loading, 34);
        spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFEF365F));
        loading.addView(spinner, new LinearLayout.LayoutParams(
                activity.dp(40), activity.dp(40)));
        activity.space(loading, 20);
        status = activity.text(L.t("正在连接远程设备…", "Connecting to the remote device…"),
                18, 0xFFEF365F);
        status.setGravity(Gravity.CENTER);
        status.setMaxLines(4);
        status.setPadding(activity.dp(24), 0, activity.dp(24), 0);
        loading.addView(status, new LinearLayout.LayoutParams(-1, -2));
        activity.space(loading, 40);
        FrameLayout close = activity.iconButton("close", Color.WHITE, ended);
        close.setBackground(activity.background(0xFFEF365F, 35));
        loading.addView(close, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
        activity.space(loading, 8);
        TextView back = activity.text(L.t("取消 / 返回", "Cancel / Back"), 16, 0xFFEEEEEF);
        back.setGravity(Gravity.CENTER);
        loading.addView(back);
        // Added last so it sits above every other child and swallows touches until picture() hides
        // it.
        addView(loading, new LayoutParams(-1, -1));

        // Passes the insets to the activity and returns them unchanged, so the children still
        // receive them.
        setOnApplyWindowInsetsListener((view, windowInsets) -> {
            activity.applyImeInsets(windowInsets);
            return windowInsets;
        });
        addOnLayoutChangeListener((view, left, top, right, bottom,
                                   oldLeft, oldTop, oldRight, oldBottom) -> {
            // Work happens only on a size change, not on a pure move.
            if (right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop) {
                // Compatibility path for releases before Android 11.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) updateLegacyIme();
                // Runs after updateLegacyIme so that a freshly measured legacyWindowHeight and
                // imeBottom feed into the viewport.
                updateViewportSize();
            }
        });
    }

    /**
     * Adds display diagnostics and the remote's native size to the session's stats, logs them, and
     * then overwrites a diagnostics JSON file on the app's io executor.
     */
    @Override public void statistics(JSONObject stats) {
        try {
            stats.put("display", renderer.diagnostics());
            stats.put("nativeWidth", session.width);
            stats.put("nativeHeight", session.height);
            stats.put("scope", "receiver stage measurements; input-to-visible response is not inferred from these averages");
        } catch (JSONException ignored) {}
        SupportLog.event("video.display-metrics", renderer.diagnostics());
        Log.i("FenbeRenRTC", "latency " + stats.toString());
        // No disk write is queued once the app is closed.
        if (app.closed) return;
        app.io.execute(() -> {
            // FileOutputStream without append replaces the file, so it only ever holds the latest
            // sample.
            try (FileOutputStream out = new FileOutputStream(
                    new File(activity.getFilesDir(), "video-diagnostics.json"))) {
                out.write(stats.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        });
    }

    void start() { session.start(); }

    /**
     * Refused while not connected, after failure, after dispose or in view-only mode. The system
     * IME is hidden first, so only one keyboard covers the desktop at a time.
     */
    private void showEnglishKeyboard() {
        if (!connected || failed || disposed || session.readOnly) return;
        collapseMouse(); dockActivity();
        ime.hideKeyboard();
        englishKeyboard.reset();
        englishKeyboard.setVisibility(VISIBLE);
        englishKeyboard.requestFocus();
        // The keyboard may not be measured yet at this point; the layout listener added in the
        // constructor resizes the viewport again once its height is known.
        updateViewportSize();
    }

    /**
     * Returns whether the keyboard was open, which lets the keyboard button use a single tap as a
     * toggle.
     */
    boolean closeEnglishKeyboard() {
        if (englishKeyboard.getVisibility() != VISIBLE) return false;
        // Closing the keyboard changes the viewport size, so any fling in progress is stopped
        // first rather than pan against the old bounds.
        stopPan();
        englishKeyboard.setVisibility(GONE);
        updateViewportSize();
        return true;
    }

    private void showSystemKeyboard() {
        if (!connected || failed || disposed || session.readOnly) return;
        closeEnglishKeyboard(); collapseMouse(); dockActivity(); ime.showKeyboard();
    }
    /**
     * Sends a full press followed by a release for one key.
     */
    private void sendKeyboardKey(int code) { session.key(code,true); session.key(code,false); }

    @Override
    public void reconnecting() {
        if (disposed) return;
        showRecovery(L.t("网络暂时中断，正在尝试恢复…",
                "Connection interrupted. Trying to restore…"));
    }

    @Override
    public void resumeDesktop(RemoteSession previous, long deadline) {
        // The identity check drops a callback from a session that has already been replaced, so a
        // stale resume cannot replace the current one.
        if (disposed || session != previous) return;
        showRecovery(L.t("正在切换远程桌面…", "Switching remote desktops…"));
        // The replacement reuses the same renderer. Both this screen and the IME target switch to
        // it before startResume, so input sent during the resume goes to the new session.
        RemoteSession replacement = previous.resume(deadline, renderer);
        session = replacement;
        ime.session = replacement;
        session.startResume();
    }

    /**
     * Returns the screen to its loading state: held input is released, keyboards, menu and screen
     * dialog close, and controls hide. Clearing connected blocks touch until picture() runs again.
     */
    private void showRecovery(String message) {
        connected = false;
        closeEnglishKeyboard(); collapseMouse(); mouse.releaseButtons(); releasePhysicalInput();
        if (menu != null) { removeView(menu); menu = null; }
        if (screenDialog != null) screenDialog.dismiss();
        ime.hideKeyboard(); ime.composing.clear(); clickPulse.clear();
        pausedLabel.setText(""); mouse.setVisibility(GONE); dock.setVisibility(GONE);
        // Passing false only updates the text; it does not mark the screen as failed.
        spinner.setVisibility(VISIBLE); loading.setVisibility(VISIBLE); status(message, false);
    }

    /**
     * Asks the user for a verification code and hands it to the callback. Cancel, back or an
     * already disposed screen delivers null, and both cancel paths also end the remote screen.
     */
    @Override
    public void localAccess(String detail, Consumer<String> code) {
        if (disposed) { code.accept(null); return; }
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Caps the code at 128 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        FrameLayout layout = new FrameLayout(activity);
        layout.setPadding(activity.dp(24), activity.dp(6), activity.dp(24), activity.dp(6));
        layout.addView(input, new FrameLayout.LayoutParams(-1, activity.dp(52)));
        accessDialog = new AlertDialog.Builder(activity)
                .setTitle(L.t("本机验证码", "Local verification code"))
                .setMessage(detail)
                .setView(layout)
                .setNegativeButton(L.t("取消", "Cancel"), (d, w) -> {
                    code.accept(null);
                    ended.run();
                })
                .setPositiveButton(L.t("确定", "Confirm"), null)
                .create();
        accessDialog.setOnCancelListener(d -> {
            code.accept(null);
            ended.run();
        });
        accessDialog.setOnShowListener(d -> {
            accessDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String value = input.getText().toString();
                if (value.isEmpty()) return;
                // The field is cleared before dismissing, so the entered code does not stay in the
                // view.
                input.setText("");
                accessDialog.dismiss();
                code.accept(value);
            });
            input.requestFocus();
        });
        accessDialog.show();
    }

    /**
     * A failure is sticky within this class: nothing here clears failed. It blocks both keyboards
     * and the virtual mouse, and makes requestEnd end without asking.
     */
    @Override
    public void status(String message, boolean failed) {
        status.setText(message);
        if (failed) {
            this.failed = true; closeEnglishKeyboard(); ime.hideKeyboard(); releasePhysicalInput(); spinner.setVisibility(GONE);
            loading.setVisibility(VISIBLE); mouse.setVisibility(GONE); dock.setVisibility(GONE);
        }
    }
    @Override public void screens(JSONArray ignored) {}

    /**
     * The remote size changed: held input and pan are dropped and zoom and pan are reset before
     * the new size is laid out. The x and y offsets are not used here.
     */
    @Override
    public void geometry(int x, int y, int width, int height) {
        stopPan(); releasePhysicalInput(); clickPulse.clear();
        viewport.sourceWidth = width; viewport.sourceHeight = height; viewport.reset(); relayout();
    }

    /**
     * A frame is displayed: the screen becomes connected, the overlay hides, the controls appear
     * and the periodic preview capture starts.
     */
    @Override public void picture() {
        connected = true; loading.setVisibility(GONE); updateVirtualMouse(); dock.setVisibility(VISIBLE);
        dock.updateChildren(); relayout(); capturePreview();
    }

    /**
     * While the remote side's own input has priority, anything held locally is released so that no
     * key or button stays down remotely.
     */
    @Override public void paused(boolean state) {
        pausedLabel.setText(state ? L.t("对方正在操作，暂时只能观看", "Local input has priority · viewing only") : "");
        if (state) { releasePhysicalInput(); mouse.releaseButtons(); }
    }

    /**
     * View-only sessions never enable the physical mouse. Switching mode also releases the virtual
     * mouse's buttons, so no press stays held across the change.
     */
    void setPhysicalMouse(boolean enabled) {
        collapseMouse(); mouse.releaseButtons();
        physicalMouse.setEnabled(enabled && !session.readOnly); updateVirtualMouse(); dockActivity();
    }
    private void updateVirtualMouse() {
        // The on-screen mouse appears only when connected, not failed, not view-only and not in
        // physical-mouse mode.
        mouse.setVisibility(connected && !failed && !session.readOnly && !physicalMouse.enabled ? VISIBLE : GONE);
    }
    /**
     * False over the visible dock. Otherwise the point must be inside this view, above any
     * keyboard, and on the displayed picture.
     */
    boolean mouseOverDesktop(float x, float y) {
        if (dock.getVisibility()==VISIBLE && x>=dock.getX() && x<dock.getX()+dock.getWidth()
                && y>=dock.getY() && y<dock.getY()+dock.getHeight()) return false;
        return x >= 0 && x < getWidth() && y >= 0 && y < visibleHeight() && viewport.contains(x, y);
    }
    /**
     * The physical mouse gets first chance at every event; only events it does not consume reach
     * the children.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        return physicalMouse.handle(event) || super.dispatchTouchEvent(event);
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return physicalMouse.handle(event) || super.dispatchGenericMotionEvent(event);
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        // Losing window focus releases held hardware keys and buttons, because their release
        // events would not arrive here.
        super.onWindowFocusChanged(focused); if (!focused) releasePhysicalInput();
    }
    @Override protected void onAttachedToWindow() {
        // Device listening is only needed when input can be sent, and detach checks the same
        // readOnly condition to unregister.
        super.onAttachedToWindow(); if (!session.readOnly) inputManager.registerInputDeviceListener(this, null);
    }
    @Override protected void onDetachedFromWindow() {
        if (!session.readOnly) inputManager.unregisterInputDeviceListener(this);
        releasePhysicalInput(); super.onDetachedFromWindow();
    }
    @Override public void onInputDeviceAdded(int id) {}
    @Override public void onInputDeviceChanged(int id) {}
    @Override public void onInputDeviceRemoved(int id) {
        physicalMouse.deviceRemoved(id); physicalKeyboard.deviceRemoved(id);
    }
    /**
     * The non-short-circuit | makes sure both devices are cleared; the result is true if either
     * one held something.
     */
    private boolean clearPhysicalInput() { return physicalMouse.clear() | physicalKeyboard.clear(); }
    /**
     * Sends a session release only when a physical device had something held. releaseAllInput
     * below sends it unconditionally.
     */
    private void releasePhysicalInput() { if (clearPhysicalInput()) session.release(); }
    void releaseAllInput() { clearPhysicalInput(); session.release(); }
    /**
     * The mouse may swallow navigation keys first; otherwise only hardware-keyboard events are
     * taken, and everything else falls through to the caller.
     */
    boolean dispatchPeripheralKey(KeyEvent event) {
        return physicalMouse.suppressNavigation(event)
                || (PhysicalKeyboard.isHardware(event) && physicalKeyboard.handle(event));
    }
    /**
     * Before Android 11, estimates the keyboard height from the visible display frame. Example:
     * view height 2000 at screen y 0 and visible.bottom 1200 gives an inset of 800, which exceeds
     * the threshold and becomes imeBottom.
     */
    void updateLegacyIme() {
        Rect visible = new Rect(); getWindowVisibleDisplayFrame(visible);
        int[] onScreen = new int[2]; getLocationOnScreen(onScreen);
        int visibleBottom = visible.bottom - onScreen[1];
        // When the width is unchanged, the larger remembered height is used, so a window shrunk by
        // the keyboard is still measured against its full height.
        int expectedHeight = legacyWindowWidth == getWidth()
                ? Math.max(legacyWindowHeight, getHeight()) : getHeight();
        int measuredInset = expectedHeight - visibleBottom;
        WindowInsets rootInsets = getRootWindowInsets();
        int systemBottom = rootInsets == null ? 0 : rootInsets.getStableInsetBottom();
        // Insets no larger than the stable bottom inset or 48dp are treated as system bars rather
        // than a keyboard. A non-positive visible bottom is also discarded.
        if (measuredInset <= Math.max(systemBottom, activity.dp(48)) || visibleBottom <= 0) {
            measuredInset = 0; expectedHeight = getHeight();
        }
        legacyWindowWidth = getWidth(); legacyWindowHeight = expectedHeight;
        setImeBottom(measuredInset);
    }
    void setImeBottom(int bottom) {
        // Unchanged values return early to avoid a needless relayout. A real change stops momentum
        // before the viewport resizes.
        if (imeBottom == bottom) return; stopPan(); imeBottom = bottom; updateViewportSize();
    }
    /**
     * Whichever covers more, the system IME or the English keyboard, decides how much of the
     * bottom is hidden.
     */
    private int keyboardInset() {
        return Math.max(imeBottom, englishKeyboard.getVisibility() == VISIBLE
                ? englishKeyboard.getHeight() : 0);
    }
    /**
     * Never less than 1, so callers can divide by it or compare against it without special cases.
     */
    int visibleHeight() { return Math.max(1, (int) viewport.height - keyboardInset()); }
    private void updateViewportSize() {
        if (disposed) return; viewport.width = Math.max(1, getWidth());
        // Takes the larger of the current height and the remembered legacy height, so a window
        // shrunk by the keyboard does not shrink the viewport; the keyboard is handled by
        // avoidKeyboard instead.
        viewport.height = Math.max(1, Math.max(getHeight(), legacyWindowHeight));
        viewport.avoidKeyboard(keyboardInset(), activity.dp(KEYBOARD_CLEARANCE_DP));
        relayout();
    }
    void relayout() {
        // Order matters: mouse limits are set, the viewport is clamped, the mouse is pulled back
        // inside, and only then are the dock and renderer updated from the final state.
        if (disposed) return; mouse.configureLimits(); viewport.bounds();
        mouse.keepInside(); dock.bounds(); renderer.viewport(viewport);
    }
    /**
     * Ignored in physical-mouse mode, during multi-touch, pan, drag or pinch, and off the picture.
     * Otherwise it sends a left press and release at the mapped point.
     */
    void click(float x, float y) {
        if (physicalMouse.enabled || multiTouch || touchPanned || touchDrag
                || zoom.isInProgress() || !viewport.contains(x, y)) return;
        pointer(x, y); session.button(lastX, lastY, 1, true); session.button(lastX, lastY, 1, false);
        // The pulse and click memory show only when the remote will actually act on the click.
        if (!session.readOnly && !session.paused) { viewport.rememberClick(y); clickPulse.show(x, y); }
    }

    private void installTouch() {
        zoom = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // The two thresholds are given in dp and converted to pixels with the
                        // screen density.
                        float density = getResources().getDisplayMetrics().density;
                        if (pinch.update(viewport, detector.getCurrentSpan(), detector.getFocusX(),
                                detector.getFocusY(), 1.5f * density, .5f * density)) relayout();
                        return true;
                    }
                    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // A second finger ends any touch drag, so held remote buttons are released
                        // unless the physical mouse owns them.
                        if (!physicalMouse.enabled) session.release();
                        touchDrag = false; multiTouch = true; mouse.stopEdge();
                        pinch.begin(viewport, detector.getCurrentSpan(),
                                detector.getFocusX(), detector.getFocusY()); return true;
                    }
                    @Override public void onScaleEnd(ScaleGestureDetector detector) {
                        pinch.end();
                    }
                });
        // Quick scale is off so that a double tap reaches the tap handlers below instead of
        // starting a zoom.
        zoom.setQuickScaleEnabled(false); zoom.setStylusScaleEnabled(false);
        gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            // The first tap's onSingleTapUp sends one click and the second tap's up sends another,
            // which gives the remote a double click.
            @Override public boolean onDoubleTapEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) click(e.getX(), e.getY());
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent first, MotionEvent last,
                                             float velocityX, float velocityY) {
                // Momentum starts only after a one-finger pan; a fling that ends a drag or pinch
                // does not keep scrolling.
                if (!multiTouch && touchPanned && !touchDrag && !zoom.isInProgress()) {
                    momentum.start(velocityX, velocityY, SystemClock.uptimeMillis());
                    if (momentum.active) postOnAnimation(panTick);
                }
                return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent e) { click(e.getX(), e.getY()); return true; }
        });
        // The detector's long press is off; this class runs its own 1200 ms timer, longTouch,
        // instead.
        gestures.setIsLongpressEnabled(false);
        touchLayer.setOnTouchListener((view, event) -> {
            // Mouse-sourced events are left to physicalMouse. Returning true still consumes them,
            // and everything else while disconnected or with the menu open, so nothing beneath
            // reacts.
            if (!connected || menu != null || PhysicalMouse.isMouse(event)) return true;
            int type = event.getActionMasked();
            if (type == MotionEvent.ACTION_DOWN) {
                stopPan(); multiTouch = false; touchPanned = false;
                downX = lastTouchX = event.getX(); downY = lastTouchY = event.getY();
                removeCallbacks(longTouch);
                // In physical-mouse mode no long-press drag is armed.
                if (!physicalMouse.enabled) postDelayed(longTouch, 1200);
            }
            if (type == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger turns the gesture into pinch or pan: it cancels the long-press
                // timer and releases held buttons.
                stopPan(); multiTouch = true; touchPanned = true;
                removeCallbacks(longTouch); if (!physicalMouse.enabled) session.release();
                touchDrag = false;
            }
            // Moving more than 8dp from the down point counts as a pan and cancels the pending
            // long press.
            if (type == MotionEvent.ACTION_MOVE && Math.hypot(event.getX()-downX,
                    event.getY()-downY) > activity.dp(8)) {
                touchPanned = true; removeCallbacks(longTouch);
            }
            // Both detectors see every event before the switch, so taps, double taps, flings and
            // pinches are recognised alongside the manual pan.
            zoom.onTouchEvent(event); gestures.onTouchEvent(event);
            switch (type) {
                case MotionEvent.ACTION_MOVE:
                    if (touchDrag) { pointer(event.getX(), event.getY()); return true; }
                    // Panning is allowed only when zoomed past 1.01× or when a keyboard covers
                    // part of the view. PinchMotion.stable filters sub-0.5dp jitter, and an
                    // unchanged position returns without relayout.
                    if (!multiTouch && !zoom.isInProgress() && (viewport.scale > 1.01f || keyboardInset()>0)) {
                        float density = getResources().getDisplayMetrics().density;
                        float newX = PinchMotion.stable(lastTouchX, event.getX(), .5f * density);
                        float newY = PinchMotion.stable(lastTouchY, event.getY(), .5f * density);
                        if (newX == lastTouchX && newY == lastTouchY) return true;
                        viewport.panX += newX - lastTouchX; viewport.panY += newY - lastTouchY;
                        lastTouchX = newX; lastTouchY = newY; viewport.bounds(); relayout();
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pan anchor moves to the finger that stays down. If index 0 lifted, index
                    // 1 remains, otherwise index 0; this stops the next move from jumping.
                    removeCallbacks(longTouch); multiTouch = true; int remaining = event.getActionIndex()==0 ? 1 : 0;
                    if (remaining < event.getPointerCount()) {
                        lastTouchX = event.getX(remaining); lastTouchY = event.getY(remaining);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    stopPan();
                    // falls through
                case MotionEvent.ACTION_UP:
                    removeCallbacks(longTouch);
                    // Ends a long-press drag with a button release at the last remote position.
                    if (touchDrag) { session.button(lastX, lastY, 1, false); touchDrag = false; }
                    return true;
            }
            return true;
        });
    }

    void stopPan() { momentum.stop(); removeCallbacks(panTick); }
    /**
     * Called once per animation frame while a fling lasts. It stops on disconnect, dispose or an
     * open menu, and reposts itself only while momentum stays active.
     */
    void advancePan() {
        if (disposed || !connected || menu != null) { stopPan(); return; }
        if (momentum.step(viewport, SystemClock.uptimeMillis())) relayout();
        if (momentum.active) postOnAnimation(panTick);
    }
    /**
     * Fires 1200 ms after a still touch and presses the left button at the down point, so later
     * moves become a remote drag.
     */
    void beginLongTouch() {
        if (!connected || disposed || session.readOnly || physicalMouse.enabled || multiTouch
                || touchPanned || !viewport.contains(downX, downY)) return;
        pointer(downX, downY); touchDrag = true; session.button(lastX, lastY, 1, true);
    }
    /**
     * Cancels pans and pending long presses and releases an active drag before the UI changes
     * state.
     */
    void collapseMouse() {
        stopPan(); removeCallbacks(longTouch);
        if (touchDrag) { session.button(lastX, lastY, 1, false); touchDrag = false; }
        if (mouse.expanded) mouse.expand(false);
    }
    void pointer(float x, float y) { lastX = viewport.remoteX(x); lastY = viewport.remoteY(y); session.move(lastX, lastY); }
    /**
     * Before connecting or after failure it ends at once; otherwise the user confirms first.
     */
    void requestEnd() {
        if (!connected || failed) { ended.run(); return; }
        new AlertDialog.Builder(activity).setTitle(L.t("结束远程", "End remote session"))
                .setMessage(L.t("确定结束本次远程控制？", "End this remote session?"))
                .setNegativeButton(L.t("取消", "Cancel"), null).setPositiveButton(L.t("确定", "Confirm"), (d,w)->ended.run()).show();
    }
    void dockActivity() { if (dock != null) dock.arm(); }

    /**
     * Acts as a toggle: each tile calls showMenu again to close the overlay after its action.
     */
    void showMenu() {
        dockActivity(); collapseMouse();
        if (menu != null) { removeView(menu); menu = null; return; }
        // Touch is ignored while the menu is open, so everything held is released beforehand to
        // avoid stuck remote input.
        releaseAllInput();
        mouse.releaseButtons(); closeEnglishKeyboard(); ime.hideKeyboard();
        menu = new FrameLayout(activity); menu.setElevation(activity.dp(24));
        menu.setClickable(true); menu.setFocusableInTouchMode(true);
        menu.setBackgroundColor(0xDA111114); LinearLayout content = activity.column();
        content.setPadding(activity.dp(22), activity.dp(28), activity.dp(22), activity.dp(28));
        FrameLayout.LayoutParams wrap = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        menu.addView(content, wrap);
        FrameLayout close = activity.iconButton("chevron", Color.WHITE, this::showMenu);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                activity.dp(54), activity.dp(54)); closeLp.gravity = Gravity.CENTER;
        content.addView(close, closeLp); activity.space(content, 22);
        LinearLayout row = activity.row(); LinearLayout row2 = activity.row();
        content.addView(row); activity.space(content, 12); content.addView(row2);
        menuTile(row, "close", L.t("结束远程", "End session"), this::requestEnd);
        menuTile(row, "remote", L.t("切换屏幕", "Switch screen"), this::chooseScreen);
        menuTile(row2, "lock", L.t("锁定屏幕", "Lock screen"), () -> {
            if (session.readOnly) {
                activity.toast(L.t("观看模式不能锁定屏幕", "Lock is unavailable in view mode"));
            } else {
                session.lock();
            }
            showMenu();
        });
        menuTile(row2, "rotate", L.t("横屏显示", "Landscape"), () -> {
            // Flips between portrait and sensor landscape based on the current orientation.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            activity.setRequestedOrientation(landscape?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    :ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); showMenu();
        });
        addView(menu, new LayoutParams(-1, -1)); menu.bringToFront(); menu.requestFocus();
    }

    void menuTile(LinearLayout row, String icon, String text, Runnable action) {
        LinearLayout cell = activity.column(); cell.setGravity(Gravity.CENTER);
        cell.setPadding(activity.dp(5), activity.dp(12), activity.dp(5), activity.dp(12));
        cell.addView(new Icons(activity, icon, 0xFFEEEEEF), new LinearLayout.LayoutParams(
                activity.dp(36), activity.dp(36))); activity.space(cell, 10);
        TextView label = activity.text(text, 16, 0xFFEEEEEF); label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        cell.addView(label, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        // Width 0 with weight 1 gives each tile an equal share of its row.
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        cell.setOnClickListener(view -> action.run());
    }

    /**
     * Offers the session's screens, skipping null entries and any with id "*". Items are numbered
     * by their position in this filtered list, and the one matching session.screen is highlighted.
     */
    void chooseScreen() {
        ArrayList<JSONObject> items = new ArrayList<>();
        for (int i=0;i<session.screens.length();i++) {
            JSONObject item = session.screens.optJSONObject(i);
            if (item!=null && !item.optString("id").equals("*")) items.add(item);
        }
        // With no selectable screen, only a toast is shown.
        if (items.isEmpty()) { activity.toast(L.t("暂无可切换屏幕", "No other screen is available")); return; }
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject item = items.get(position);
                boolean selected = item.optString("id").equals(session.screen);
                LinearLayout row = activity.row(); row.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
                if (selected) row.setBackgroundColor(0x223FCE91);
                row.addView(activity.text(L.t("屏幕 ", "Screen ") + (position + 1)
                        + " · " + item.optInt("w") + " × " + item.optInt("h"),
                        16, selected ? 0xFF45CF93 : 0xFFEEEEEF),
                        new LinearLayout.LayoutParams(0, -2, 1)); if (selected) {
                    TextView badge = activity.text(L.t("当前控制屏", "Current screen"),
                            14, 0xFF45CF93);
                    badge.setPadding(activity.dp(12), 0, 0, 0); row.addView(badge); }
                return row;
            }
        };
        screenDialog = new AlertDialog.Builder(activity).setTitle(L.t("切换屏幕", "Switch screen")).setAdapter(adapter, (dialog, which) -> {
            String id = items.get(which).optString("id");
            // A new selection is sent only if it differs from the current screen; the menu and
            // dock then close either way.
            if (!id.equals(session.screen)) session.selectScreen(id);
            if (menu != null) showMenu();
            dock.expand(false);
        }).setNegativeButton(L.t("取消", "Cancel"), null).create();
        screenDialog.show();
    }

    /**
     * Saves one quarter-scale frame as a JPEG preview for the target. It reschedules itself every
     * 10 seconds while connected and drops any earlier listener, so only one is registered.
     */
    void capturePreview() {
        if (disposed || !connected) return;
        if (previewListener != null) renderer.removeFrameListener(previewListener);
        previewListener = bitmap -> {
            if (bitmap == null) return;
            // Each bitmap is recycled exactly once on every path: here, after the write, or when
            // the executor rejects the task.
            if (disposed || app.closed) { bitmap.recycle(); return; }
            // Removal is posted to the main handler, the same thread that sets the field in
            // capturePreview, so the listener detaches after its first frame.
            app.main.post(() -> {
                if (previewListener != null) {
                    renderer.removeFrameListener(previewListener);
                    previewListener = null;
                }
            });
            try {
                app.io.execute(() -> {
                    // Writes to the path activity.preview returns for the session's target.
                    try (FileOutputStream out = new FileOutputStream(activity.preview(session.target))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                    } catch (Exception ignored) {
                        Log.w("FenbeRen", "preview_save_failed");
                    } finally { bitmap.recycle(); }
                });
            } catch (RejectedExecutionException ignored) { bitmap.recycle(); }
        };
        renderer.addFrameListener(previewListener, .25f);
        removeCallbacks(previewTick); postDelayed(previewTick, 10000);
    }

    /**
     * Pausing clears the pulse, closes the English keyboard and collapses the dock. Held input is
     * released in both directions before the session is told.
     */
    void background(boolean paused) {
        stopPan();
        if (paused) clickPulse.clear();
        if (paused) { closeEnglishKeyboard(); dock.expand(false); }
        releaseAllInput(); session.pause(paused); if (paused) mouse.releaseButtons();
    }

    void dispose() {
        // Calling it twice does nothing. The keyboard closes before disposed is set so its
        // viewport update still runs; after that, relayout and updateViewportSize return early.
        if (disposed) return; clickPulse.clear(); closeEnglishKeyboard(); stopPan();
        disposed = true; releasePhysicalInput();
        physicalMouse.enabled = false;
        dock.dispose();
        if (accessDialog!=null) accessDialog.dismiss(); if (screenDialog!=null) screenDialog.dismiss();
        removeCallbacks(longTouch); removeCallbacks(previewTick); mouse.releaseButtons();
        session.close(); if (previewListener != null) { renderer.removeFrameListener(previewListener); previewListener = null; } ime.hideKeyboard();
        // The renderer is released on its own thread rather than on the caller's.
        new Thread(renderer::release, "FenbeRen-renderer-close").start();
    }

    // Hidden focus target that forwards soft and hardware keyboard input to the remote session.
    static final class ImeView extends View {
        /**
         * The multi-line flag lets Enter come through as an editor action or key instead of the
         * IME finishing input.
         */
        private static final int TEXT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        private final InputMethodManager inputMethod;
        /**
         * composing holds uncommitted IME text locally; only committed or finished text is sent to
         * the remote. session is reassigned by resumeDesktop.
         */
        final Editable composing = new SpannableStringBuilder(); RemoteSession session;
        ImeView(Context context, RemoteSession session) {
            super(context);
            this.session = session;
            inputMethod = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            setFocusable(true); setFocusableInTouchMode(true);
            // Keeps autofill away from this input target and anything under it.
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        void showKeyboard() {
            if (session.readOnly) return;
            requestFocus(); inputMethod.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
        void hideKeyboard() { inputMethod.hideSoftInputFromWindow(getWindowToken(), 0); }

        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = TEXT_INPUT_TYPE;
            // Full-screen and extract UI are disabled so the keyboard never covers the desktop
            // with its own text box.
            outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            outAttrs.initialSelStart = outAttrs.initialSelEnd = 0;
            return new BaseInputConnection(this, true) {
                @Override public Editable getEditable() { return composing; }
                @Override public boolean setComposingText(CharSequence text, int newCursor) {
                    // The composition replaces the whole buffer, and the cursor is kept at the
                    // end.
                    composing.replace(0, composing.length(), text);
                    Selection.setSelection(composing, composing.length());
                    return true;
                }
                @Override public boolean commitText(CharSequence text, int newCursor) {
                    session.text(text.toString()); composing.clear(); return true;
                }
                @Override public boolean finishComposingText() {
                    if (composing.length()>0) { session.text(composing.toString()); composing.clear(); }
                    return true;
                }
                // At most 32 deletions per call. While composing, text is removed locally:
                // before=3 on "abc" leaves "". Otherwise each deletion becomes a remote backspace
                // press and release.
                @Override public boolean deleteSurroundingText(int before, int ignored) {
                    before = Math.min(32, before);
                    if (composing.length()>0) {
                        composing.delete(Math.max(0, composing.length()-before), composing.length());
                        return true;
                    }
                    // Remote backspace key
                    for (int i=0; i<before; i++) { session.key(DirectEnglishKeyboard.BACKSPACE, true); session.key(DirectEnglishKeyboard.BACKSPACE, false); }
                    return true;
                }
                @Override public boolean sendKeyEvent(KeyEvent event) { return handleKey(event); }
                @Override public boolean performEditorAction(int action) {
                    // Remote return key
                    session.key(DirectEnglishKeyboard.ENTER,true); session.key(DirectEnglishKeyboard.ENTER,false); return true;
                }
            };
        }

        /**
         * Control keys are forwarded as press or release according to the event action. Other keys
         * send their Unicode character as text on key down only. Every event is consumed.
         */
        boolean handleKey(KeyEvent event) {
            int androidCode = event.getKeyCode();
            // Maps Android key codes to the remote side's key codes
            int control = androidCode==KeyEvent.KEYCODE_DEL ? DirectEnglishKeyboard.BACKSPACE
                    : androidCode==KeyEvent.KEYCODE_ENTER ? DirectEnglishKeyboard.ENTER
                    : androidCode==KeyEvent.KEYCODE_TAB ? 16777217
                    : androidCode==KeyEvent.KEYCODE_ESCAPE ? 16777216
                    : androidCode==KeyEvent.KEYCODE_DPAD_UP ? 16777235
                    : androidCode==KeyEvent.KEYCODE_DPAD_LEFT ? 16777234
                    : androidCode==KeyEvent.KEYCODE_DPAD_RIGHT ? 16777236
                    : androidCode==KeyEvent.KEYCODE_DPAD_DOWN ? 16777237 : 0;
            if (control != 0) session.key(control, event.getAction()==KeyEvent.ACTION_DOWN);
            else if (event.getAction()==KeyEvent.ACTION_DOWN) {
                int codePoint = event.getUnicodeChar();
                // Character.toChars also covers code points outside the Basic Multilingual Plane.
                if (codePoint != 0) session.text(new String(Character.toChars(codePoint)));
            }
            return true;
        }
        /**
         * Both key down and key up go through handleKey, which is what gives control keys their
         * release events.
         */
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            return handleKey(event);
        }
        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            return handleKey(event);
        }
        /**
         * Reports itself as a text editor so the input method manager will show a soft keyboard
         * for it.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }
    }
}
