/*
 * Builds the floating tools bubble over the remote screen: a toggle on top and, when expanded,
 * keyboard, menu and physical-mouse rows below it. expand resizes the bubble and pins it to the
 * right edge. bounds keeps it inside the parent and remote.visibleHeight, and each placement or
 * visibility change is reported to the renderer through frost. Touches turn into a drag after 6
 * dp; on release the bubble snaps back to the edge and the idle collapse timer is rearmed.
 */
package com.fenberen.mobile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ControlDock extends FrameLayout {
    /**
     * How long an expanded bubble may sit untouched before onIdle collapses it.
     */
    static final long IDLE_MS = 20000;
    final MainActivity activity;
    final RemoteScreen remote;
    final View keyboard;
    final View menu;
    final FrameLayout toggle;
    final LinearLayout mouseMode;
    final CheckBox physicalMouse;
    final Icons collapseIcon;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Runnable idle = this::onIdle;
    VelocityTracker velocity;
    boolean expanded;
    boolean dragging;
    /**
     * Raw screen coordinates and margins at the down event; raw values are used because the view
     * itself moves during a drag.
     */
    float downX;
    float downY;
    float originX;
    float originY;
    int parentWidth;
    boolean positioned;
    long lastTouch;

    ControlDock(MainActivity activity, RemoteScreen remote, View keyboard, View menu) {
        super(activity);
        this.activity = activity;
        this.remote = remote;
        this.keyboard = keyboard;
        this.menu = menu;
        // A FrameLayout skips onDraw unless this is cleared, and the rounded background is drawn
        // there.
        setWillNotDraw(false);
        setElevation(activity.dp(10));
        setClickable(true);
        setContentDescription(L.t("远程工具气泡", "Remote tools bubble"));
        toggle = activity.iconButton("dock-open", 0xFFFFFFFF,
                () -> expand(!expanded));
        collapseIcon = new Icons(activity, "dock-close", 0xFFFFFFFF);
        toggle.addView(collapseIcon, new FrameLayout.LayoutParams(
                activity.dp(28), activity.dp(28), Gravity.CENTER));
        addView(toggle, new FrameLayout.LayoutParams(-1, activity.dp(48),
                Gravity.TOP));

        View separator = new View(activity);
        separator.setBackgroundColor(0x55FFFFFF);
        // Vertical stack in dp: toggle 0–48, separator at 54, keyboard 62–116, menu 116–170, mouse
        // row 170–226. Adding 8 dp of spare space gives the expanded height of 234.
        LayoutParams sep = new LayoutParams(
                activity.dp(18), activity.dp(1), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        sep.topMargin = activity.dp(54);
        addView(separator, sep);
        separator.setTag("separator");

        LayoutParams kb = new LayoutParams(-1, activity.dp(54));
        kb.topMargin = activity.dp(62);
        addView(keyboard, kb);

        LayoutParams me = new LayoutParams(-1, activity.dp(54));
        me.topMargin = activity.dp(116);
        addView(menu, me);

        mouseMode = activity.column();
        mouseMode.setGravity(Gravity.CENTER);
        physicalMouse = new CheckBox(activity);
        physicalMouse.setContentDescription(L.t("实体鼠标", "Physical mouse"));
        physicalMouse.setOnCheckedChangeListener(
                (button, checked) -> remote.setPhysicalMouse(checked));
        mouseMode.addView(physicalMouse,
                new LinearLayout.LayoutParams(-2, activity.dp(32)));
        TextView mouseLabel = activity.text(L.t("实体鼠标", "Mouse"), 11, 0xFFFFFFFF);
        mouseLabel.setGravity(Gravity.CENTER);
        mouseLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mouseMode.addView(mouseLabel, new LinearLayout.LayoutParams(-1, -2));
        // Tapping anywhere on the row toggles the checkbox, whose listener forwards the state to
        // remote.setPhysicalMouse.
        mouseMode.setOnClickListener(v -> physicalMouse.toggle());
        mouseMode.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams mouseParams = new LayoutParams(-1, activity.dp(56));
        mouseParams.topMargin = activity.dp(170);
        addView(mouseMode, mouseParams);

        updateChildren();
    }

    /**
     * Read-only sessions drop the keyboard and mouse rows. The menu moves up to 62 and ends at
     * 116, and 8 dp more gives 124.
     */
    int expandedHeight() { return remote.session.readOnly ? 124 : 234; }

    void updateChildren() {
        LayoutParams me = (LayoutParams) menu.getLayoutParams();
        me.topMargin = activity.dp(remote.session.readOnly ? 62 : 116);
        menu.setLayoutParams(me);
        // The keyboard and mouse rows show only when the bubble is expanded and the session is
        // editable; the menu and separator show whenever it is expanded.
        int editableVisibility = expanded && !remote.session.readOnly
                ? VISIBLE : GONE;
        keyboard.setVisibility(editableVisibility);
        mouseMode.setVisibility(editableVisibility);
        menu.setVisibility(expanded ? VISIBLE : GONE);
        findViewWithTag("separator").setVisibility(expanded ? VISIBLE : GONE);
        toggle.getChildAt(0).setVisibility(expanded ? GONE : VISIBLE);
        collapseIcon.setVisibility(expanded ? VISIBLE : GONE);
        toggle.setContentDescription(L.t(expanded ? "收起工具" : "展开工具",
                expanded ? "Collapse tools" : "Expand tools"));
        invalidate();
    }

    void onIdle() {
        if (expanded && !dragging) expand(false);
    }

    /**
     * Restarts the idle countdown; nothing is posted while the bubble is collapsed or being
     * dragged.
     */
    void arm() {
        removeCallbacks(idle);
        lastTouch = SystemClock.uptimeMillis();
        if (expanded && !dragging) postDelayed(idle, IDLE_MS);
    }

    void expand(boolean value) {
        if (expanded == value) return;
        expanded = value;
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // Collapsed, the bubble is a 28 by 48 dp tab; expanded, it is 54 dp wide and as tall as
        // expandedHeight.
        lp.width = activity.dp(expanded ? 54 : 28);
        lp.height = activity.dp(expanded ? expandedHeight() : 48);
        setLayoutParams(lp);
        updateChildren();
        snap();
        arm();
    }

    /**
     * Clamps the bubble so its left margin stays between 0 and the parent width minus its own
     * width. Its top stays between 12 dp and visibleHeight minus its height minus 12 dp. With
     * visibleHeight at 600 dp and the 234 dp expanded height, the top may range from 12 to 354 dp.
     */
    void bounds() {
        if (getParent() == null) return;
        FrameLayout parent = (FrameLayout) getParent();
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // The first pass that sees a laid-out parent puts the bubble on the right edge, 220 dp
        // above the bottom, but no higher than 12 dp from the top.
        if (!positioned && parent.getHeight() > 1) {
            lp.leftMargin = Math.max(0, parent.getWidth() - lp.width);
            lp.topMargin = Math.max(activity.dp(12), parent.getHeight() - activity.dp(220));
            positioned = true;
        } else if (parent.getWidth() != parentWidth && !dragging) {
            lp.leftMargin = Math.max(0, parent.getWidth() - lp.width
                    - (expanded ? activity.dp(8) : 0));
        }
        parentWidth = parent.getWidth();
        int maxX = Math.max(0, parent.getWidth() - lp.width);
        int maxY = Math.max(activity.dp(12), remote.visibleHeight()
                - lp.height - activity.dp(12));
        int nextX = Math.round(Viewport.clamp(lp.leftMargin,
                0f, maxX));
        int nextY = Math.round(Viewport.clamp(lp.topMargin,
                activity.dp(12), maxY));
        if (nextX != lp.leftMargin || nextY != lp.topMargin) {
            lp.leftMargin = nextX;
            lp.topMargin = nextY;
        }
        setLayoutParamsIfNeeded(lp);
        frost();
    }

    /**
     * Skips setLayoutParams, and the layout pass it triggers, when the current frame already
     * matches.
     */
    void setLayoutParamsIfNeeded(LayoutParams lp) {
        if (getLeft() == lp.leftMargin && getTop() == lp.topMargin
                && getWidth() == lp.width
                && getHeight() == lp.height) return;
        setLayoutParams(lp);
    }

    /**
     * Pins the bubble to the right edge, flush when collapsed and 8 dp in when expanded, then lets
     * bounds clamp the vertical position.
     */
    void snap() {
        if (getParent() == null) return;
        FrameLayout parent = (FrameLayout) getParent();
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.leftMargin = Math.max(0, parent.getWidth() - lp.width
                - (expanded ? activity.dp(8) : 0));
        setLayoutParamsIfNeeded(lp);
        bounds();
    }

    /**
     * Adds the finger's raw travel since the down event to the starting margins.
     */
    void move(MotionEvent event) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.leftMargin = Math.round(originX + event.getRawX() - downX);
        lp.topMargin = Math.round(originY + event.getRawY() - downY);
        setLayoutParamsIfNeeded(lp);
        bounds();
    }

    /**
     * A hidden dock or a disposed remote sends null instead of a region. region[4] uses the same
     * 26 dp radius as onDraw, and region[5] is 1 only while collapsed.
     */
    void frost() {
        if (remote.renderer == null) return;
        if (getVisibility() != VISIBLE || remote.disposed) {
            remote.renderer.frost(null);
            return;
        }
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // Dock position, size and shape handed to the renderer's frosted backdrop
        int[] region = new int[7];
        region[0] = lp.leftMargin;
        region[1] = lp.topMargin;
        region[2] = lp.width;
        region[3] = lp.height;
        region[4] = activity.dp(26);
        region[5] = !expanded ? 1 : 0;
        region[6] = activity.dp(5);
        remote.renderer.frost(region);
    }

    @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // Guards calls that arrive before remote is set or before the view has layout params.
        if (remote != null && getLayoutParams() != null) frost();
    }

    @Override protected void onLayout(boolean changed, int left, int top,
                                      int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        frost();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // While remote.menu is set, every touch is swallowed here and reaches neither the bubble
        // nor its buttons.
        if (remote.menu != null) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            remote.stopPan();
            removeCallbacks(idle);
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            downX = event.getRawX();
            downY = event.getRawY();
            LayoutParams lp = (LayoutParams) getLayoutParams();
            originX = lp.leftMargin;
            originY = lp.topMargin;
            dragging = false;
        }
        if (velocity != null) velocity.addMovement(event);
        boolean handled = super.dispatchTouchEvent(event);
        // Cleanup runs after super.dispatchTouchEvent so that onTouchEvent can still read the
        // velocity on release.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
            arm();
        }
        return handled;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a move passes 6 dp, or a drag is already running, the gesture is taken from the
        // child buttons and the parent is told not to intercept it.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (dragging || Math.hypot(event.getRawX() - downX,
                event.getRawY() - downY) > activity.dp(6))) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            move(event);
            return true;
        }
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && dragging) {
            move(event); return true;
        }
        if ((action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) && dragging) {
            float x = 0;
            if (velocity != null) {
                // The velocity is in pixels per second. An expanded bubble collapses after a flick
                // more than 24 dp to the right that is faster than 500 dp per second.
                velocity.computeCurrentVelocity(1000);
                x = velocity.getXVelocity();
            }
            if (action == MotionEvent.ACTION_UP
                    && expanded
                    && event.getRawX() - downX > activity.dp(24)
                    && x > activity.dp(500)) expand(false);
            // Cleared before snap so that bounds and arm see a resting bubble; every drag release
            // re-pins the bubble to the right edge.
            dragging = false;
            snap();
            getParent().requestDisallowInterceptTouchEvent(false);
            arm();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = activity.dp(26);
        // Collapsed, the shape is drawn twice the view's width, so its right corners fall outside
        // the view, leaving a tab flat against the edge.
        float right = !expanded ? getWidth() * 2 : getWidth();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                0x55ffffff, 0x22808088, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, right, getHeight(), r, r, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(activity.dp(1));
        paint.setColor(0x45ffffff);
        canvas.drawRoundRect(.5f, .5f, right - .5f, getHeight() - .5f, r, r, paint);
    }

    void dispose() {
        removeCallbacks(idle);
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        dispose();
        super.onDetachedFromWindow();
    }
}
