/*
 * Runs a floating on-screen mouse over a remote screen. Collapsed, it is a 48dp round button that
 * can be dragged and docks to the left or right edge. A tap expands it to a 188dp mouse whose
 * top-left point, offset by 7dp and 6dp, is the pointer tip; moves go to remote.pointer and
 * presses and wheel turns go to remote.session. Holding the tip against a limit while dragging
 * starts a per-frame loop that pans the viewport. Drawing and hit testing share a 200×200 unit
 * space scaled to the view, and touches are tracked by pointer id so one finger can drag while
 * another holds a button.
 */
package com.fenberen.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class VirtualMouse extends View {
    final MainActivity activity;
    final RemoteScreen remote;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True while the large mouse is shown; remote.viewport.mouseMode is kept equal to it by
     * expand.
     */
    boolean expanded;
    boolean left;
    boolean right;
    boolean dragged;
    /**
     * Set once the collapsed button has been placed at its first right-edge dock, so later layouts
     * only clamp it.
     */
    boolean initiallyDocked;
    /**
     * Whether pointX and pointY hold a real tip position; expand clears it so keepInside seeds the
     * tip again from the margins.
     */
    boolean pointReady;
    float pointX, pointY;
    /**
     * Pointer ids for each role; -1 means no finger holds that role.
     */
    int dragPointer = -1;
    int wheelPointer = -1;
    int leftPointer = -1;
    int rightPointer = -1;
    int closePointer = -1;
    /**
     * startX, startY, lastRawX and lastRawY are screen coordinates; wheelAngle is in radians
     * around the wheel centre; wheelRemainder is rotation not yet sent as wheel notches.
     */
    float startX, startY, lastRawX, lastRawY, wheelAngle, wheelRemainder;
    long downTime;
    /**
     * Edge-pan direction on each axis: -1, 0 or 1.
     */
    int edgeX, edgeY;
    long edgeAt;
    boolean edgePosted;
    /**
     * A single Runnable instance, so removeCallbacks in stopEdge matches the one that was posted.
     */
    final Runnable edgeTick = this::scrollEdge;

    VirtualMouse(MainActivity activity, RemoteScreen remote) {
        super(activity);
        this.activity = activity;
        this.remote = remote;
        setContentDescription(L.t("虚拟鼠标", "Virtual mouse"));
        setElevation(activity.dp(32));
    }

    /**
     * Before API 29 there is no per-pointer raw x, so the code adds the gap between the primary
     * pointer's raw and local x. For example, local 10 and raw 310 with a second pointer at local
     * 50 gives 350.
     */
    float rawX(MotionEvent event, int pointer) {
        return Build.VERSION.SDK_INT >= 29 ? event.getRawX(pointer) :
                event.getX(pointer) + event.getRawX() - event.getX();
    }

    float rawY(MotionEvent event, int pointer) {
        return Build.VERSION.SDK_INT >= 29 ? event.getRawY(pointer) :
                event.getY(pointer) + event.getRawY() - event.getY();
    }

    /**
     * Sets the tip range so the 188dp body stays inside the parent width and the remote's visible
     * height. The tip sits 7dp and 6dp inside the view, hence the offsets, and Math.max keeps each
     * maximum no lower than its minimum when the parent is too small.
     */
    void configureLimits() {
        if (!expanded || getParent() == null) {
            return;
        }
        FrameLayout parent = (FrameLayout) getParent();
        Viewport view = remote.viewport;
        int size = activity.dp(188);
        view.tipMinX = activity.dp(7);
        view.tipMinY = activity.dp(6);
        view.tipMaxX = Math.max(view.tipMinX, parent.getWidth() - size + activity.dp(7));
        view.tipMaxY = Math.max(view.tipMinY, remote.visibleHeight() - size + activity.dp(6));
    }

    /**
     * Puts the view back inside its bounds and calls setLayoutParams only when a margin changed.
     * Expanded, it seeds the tip from the margins once and clamps through placePointer. Collapsed,
     * it docks once to the right with a 12dp gap, centred at a quarter of the height, then clamps
     * within 12dp of the edges.
     */
    void keepInside() {
        if (getParent() == null) {
            return;
        }
        FrameLayout parent = (FrameLayout) getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int oldLeft = params.leftMargin;
        int oldTop = params.topMargin;
        if (expanded) {
            configureLimits();
            if (!pointReady) {
                pointX = params.leftMargin + activity.dp(7);
                pointY = params.topMargin + activity.dp(6);
                pointReady = true;
            }
            placePointer(params, new float[]{pointX, pointY});
        } else {
            int space = activity.dp(12);
            if (!initiallyDocked && parent.getWidth() > params.width + space * 2 &&
                    parent.getHeight() > params.height + space * 2) {
                params.leftMargin = parent.getWidth() - params.width - space;
                params.topMargin = Math.round(parent.getHeight() * 0.25f - params.height / 2f);
                initiallyDocked = true;
            }
            params.leftMargin = Math.round(Viewport.clamp(params.leftMargin, space,
                    Math.max(space, parent.getWidth() - params.width - space)));
            params.topMargin = Math.round(Viewport.clamp(params.topMargin, space,
                    Math.max(space, remote.visibleHeight() - params.height - space)));
        }
        if (oldLeft != params.leftMargin || oldTop != params.topMargin) {
            setLayoutParams(params);
        }
    }

    /**
     * Limits the tip to where the tip range overlaps the drawn remote image. Ceil and floor keep
     * rounded margins inside, and the 0.001 keeps the tip off the image's far edge. When the range
     * is empty, Math.max pins it to the minimum. This only writes the margins; the caller applies
     * them.
     */
    void placePointer(FrameLayout.LayoutParams params, float[] point) {
        Viewport view = remote.viewport;
        float minX = (float) Math.ceil(Math.max(view.tipMinX, view.left()));
        float maxX = (float) Math.floor(Math.min(
                view.tipMaxX, view.left() + view.drawnWidth() - 0.001f));
        float minY = (float) Math.ceil(Math.max(view.tipMinY, view.top()));
        float maxY = (float) Math.floor(Math.min(
                view.tipMaxY, view.top() + view.drawnHeight() - 0.001f));
        pointX = Viewport.clamp(point[0], minX, Math.max(minX, maxX));
        pointY = Viewport.clamp(point[1], minY, Math.max(minY, maxY));
        params.leftMargin = Math.round(pointX) - activity.dp(7);
        params.topMargin = Math.round(pointY) - activity.dp(6);
    }

    /**
     * Only for the collapsed button: moves it to the nearer side. For example, with a 1080px
     * parent and a 144px button at left 400, the centre is at 472, which is below 540, so it goes
     * to the left margin.
     */
    void snap() {
        if (expanded || getParent() == null) {
            return;
        }
        FrameLayout parent = (FrameLayout) getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int margin = activity.dp(12);
        int target = params.leftMargin + params.width / 2 < parent.getWidth() / 2 ?
                margin : Math.max(margin, parent.getWidth() - params.width - margin);
        if (params.leftMargin != target) {
            params.leftMargin = target;
            setLayoutParams(params);
        }
        keepInside();
    }

    /**
     * Held buttons are released first, so a size change never leaves a remote button pressed.
     */
    void expand(boolean enabled) {
        if (expanded == enabled) {
            return;
        }
        releaseButtons();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // The collapsed button keeps this centre when shrinking back. On expanding, the margins
        // stay as they are, so the old top-left becomes the tip.
        float centerX = params.leftMargin + params.width / 2f;
        float centerY = params.topMargin + params.height / 2f;
        expanded = enabled;
        pointReady = false;
        remote.viewport.mouseMode = enabled;
        params.width = params.height = activity.dp(enabled ? 188 : 48);
        if (!enabled) {
            params.leftMargin = Math.round(centerX - params.width / 2f);
            params.topMargin = Math.round(centerY - params.height / 2f);
        }
        setLayoutParams(params);
        // Called after the mode and size change and before pointer or snap read the new layout.
        remote.relayout();
        if (enabled) {
            pointer();
        } else {
            snap();
        }
        invalidate();
    }

    /**
     * Sends the tip position in parent coordinates, which is the view's top-left plus the 7dp and
     * 6dp tip offset.
     */
    void pointer() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        remote.pointer(
                params.leftMargin + activity.dp(7),
                params.topMargin + activity.dp(6));
    }

    /**
     * Expanded, Viewport.virtualPointer turns the current tip plus the finger delta into a new
     * tip, which placePointer then clamps. Collapsed, the margins move by the raw delta. Either
     * way keepInside clamps the result afterwards.
     */
    void moveBy(float dx, float dy) {
        if (dx == 0f && dy == 0f) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                getLayoutParams();
        int oldLeft = params.leftMargin;
        int oldTop = params.topMargin;
        if (expanded) {
            configureLimits();
            if (!pointReady) {
                keepInside();
            }
            placePointer(params, remote.viewport.virtualPointer(
                    pointX, pointY, dx, dy));
        } else {
            params.leftMargin += Math.round(dx);
            params.topMargin += Math.round(dy);
        }
        if (params.leftMargin != oldLeft || params.topMargin != oldTop) {
            setLayoutParams(params);
        }
        keepInside();
        if (expanded) {
            remote.relayout();
            pointer();
        }
    }

    /**
     * A direction is set when the tip is within 1dp of a limit, and cleared when the finger moves
     * back away from it. For example, with the tip at tipMaxX and dx of -3, nextX is 1, and
     * because -3 times 1 is below zero it becomes 0. The loop is posted only when it is not
     * already pending.
     */
    void updateEdge(float dx, float dy) {
        if (!expanded || !dragged || dragPointer < 0) {
            stopEdge();
            return;
        }
        Viewport view = remote.viewport;
        float edge = activity.dp(1);
        int nextX = pointX <= view.tipMinX + edge ? -1 :
                pointX >= view.tipMaxX - edge ? 1 : 0;
        int nextY = pointY <= view.tipMinY + edge ? -1 :
                pointY >= view.tipMaxY - edge ? 1 : 0;
        if (nextX != 0 && dx * nextX < 0) nextX = 0;
        if (nextY != 0 && dy * nextY < 0) nextY = 0;
        edgeX = nextX;
        edgeY = nextY;
        if (edgeX == 0 && edgeY == 0) {
            stopEdge();
            return;
        }
        if (!edgePosted) {
            edgeAt = SystemClock.uptimeMillis();
            edgePosted = true;
            postOnAnimation(edgeTick);
        }
    }

    /**
     * Elapsed time is clamped to 1–40 ms, so a late frame cannot make a big jump. Panning runs at
     * 360dp per second against the pushed side; a 16 ms frame moves it 5.76dp. When bounds leaves
     * the pan unchanged, the loop stops; otherwise the remote is relaid out, the tip is re-sent,
     * and the loop reposts itself.
     */
    void scrollEdge() {
        edgePosted = false;
        if (!expanded || !dragged || dragPointer < 0 || remote.disposed) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float seconds = Math.min(
                0.04f, Math.max(0.001f, (now - edgeAt) / 1000f));
        edgeAt = now;
        Viewport view = remote.viewport;
        float oldX = view.panX;
        float oldY = view.panY;
        view.panX -= edgeX * activity.dp(360) * seconds;
        view.panY -= edgeY * activity.dp(360) * seconds;
        view.bounds();
        if (view.panX == oldX && view.panY == oldY) {
            stopEdge();
            return;
        }
        remote.relayout();
        pointer();
        edgePosted = true;
        postOnAnimation(edgeTick);
    }

    void stopEdge() {
        removeCallbacks(edgeTick);
        edgePosted = false;
        edgeX = edgeY = 0;
    }

    /**
     * Sends a release for each held button at the remote's last position, then clears every
     * pointer role and any edge pan.
     */
    void releaseButtons() {
        stopEdge();
        if (left) remote.session.button(remote.lastX, remote.lastY, 1, false);
        if (right) remote.session.button(remote.lastX, remote.lastY, 2, false);
        left = right = false;
        dragPointer = wheelPointer = leftPointer = rightPointer =
                closePointer = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each branch returns after restoring this outer save.
        super.onDraw(canvas);
        canvas.save();
        // Drawing from here on uses 200×200 units, the same space region uses.
        canvas.scale(getWidth() / 200f, getHeight() / 200f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xb028282e);
        // The collapsed look is a dark disc with a tilted mouse outline.
        if (!expanded) {
            canvas.drawCircle(100, 100, 96, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(0xffffffff);
            canvas.save();
            canvas.rotate(-35, 100, 100);
            canvas.drawRoundRect(65, 44, 135, 156, 34, 34, paint);
            canvas.drawLine(100, 65, 100, 90, paint);
            canvas.restore();
            canvas.restore();
            return;
        }
        // While the wheel is held, a ring with a knob at wheelAngle replaces the buttons.
        if (wheelPointer >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(28);
            paint.setColor(0xffef365f);
            canvas.drawCircle(100, 104, 70, paint);
            float knobX = 100 + (float) Math.cos(wheelAngle) * 70;
            float knobY = 104 + (float) Math.sin(wheelAngle) * 70;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffa6a6aa);
            canvas.drawCircle(knobX, knobY, 13, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xffffffff);
            canvas.drawCircle(knobX, knobY, 13, paint);
            canvas.restore();
            return;
        }
        // A pressed button is drawn red.
        paint.setColor(left ? 0xffef365f : 0xffa6a6aa);
        canvas.drawCircle(100, 104, 36, paint);
        paint.setColor(0xffa6a6aa);
        canvas.drawCircle(100, 31, 17, paint);
        canvas.drawCircle(100, 177, 16, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(22);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(left ? 0xffef365f : 0xffa6a6aa);
        canvas.drawArc(20, 55, 96, 153, 111, 138, false, paint);
        paint.setColor(right ? 0xffef365f : 0xffa6a6aa);
        canvas.drawArc(104, 55, 180, 153, -69, 138, false, paint);
        paint.setStrokeWidth(2);
        paint.setColor(0xff77777d);
        canvas.drawCircle(100, 104, 36, paint);
        canvas.drawCircle(100, 31, 17, paint);
        for (int index = 0; index < 4; ++index) {
            float y = 170 + index * 4;
            canvas.drawLine(92, y, 108, y, paint);
        }
        paint.setColor(0xffbdbdc5);
        canvas.drawCircle(182, 19, 11, paint);
        canvas.drawLine(178, 15, 186, 23, paint);
        canvas.drawLine(186, 15, 178, 23, paint);
        canvas.save();
        // Moves the arrow so its tip at units (7,6) lands at dp(7),dp(6) pixels after scaling, the
        // same point that pointer() reports.
        canvas.translate(activity.dp(7) * 200f / getWidth() - 7,
                activity.dp(6) * 200f / getHeight() - 6);
        Path pointer = new Path();
        pointer.moveTo(7, 6);
        pointer.lineTo(7, 26);
        pointer.lineTo(12, 21);
        pointer.lineTo(16, 29);
        pointer.lineTo(20, 27);
        pointer.lineTo(16, 19);
        pointer.lineTo(23, 19);
        pointer.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawPath(pointer, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xff000000);
        canvas.drawPath(pointer, paint);
        canvas.restore();
        canvas.restore();
    }

    // 1 left button, 2 right button, 3 body, 4 wheel, 5 close, 0 nothing
    int region(float x, float y) {
        // The tests are checked in order, so the close corner wins over everything, the wheel wins
        // over the body, and the body wins over the side buttons. Coordinates are in the 200-unit
        // space.
        if (x > 160 && y < 40) return 5;
        if (Math.hypot(x - 100, y - 31) < 26) return 4;
        if (Math.hypot(x - 100, y - 104) < 40) return 3;
        if (x < 62 && y > 48 && y < 162) return 1;
        if (x > 138 && y > 48 && y < 162) return 2;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a remote menu is open, all touches are consumed and ignored.
        if (remote.menu != null) {
            return true;
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        // Converts touch positions to 200-unit space; Math.max avoids dividing by a zero width
        // before layout.
        float scale = 200f / Math.max(1, getWidth());
        float x = event.getX(index) * scale;
        float y = event.getY(index) * scale;
        if (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_POINTER_DOWN) {
            remote.stopPan();
            // On the collapsed button, every touch counts as the body.
            int region = expanded ? region(x, y) : 3;
            if (expanded && region == 5) {
                closePointer = pointer;
                return true;
            }
            // While one finger turns the wheel, other new fingers are ignored.
            if (wheelPointer >= 0) {
                return true;
            }
            if (region == 4) {
                releaseButtons();
                wheelPointer = pointer;
                wheelAngle = (float) Math.atan2(y - 104, x - 100);
                wheelRemainder = 0;
            } else if (region == 3 || region == 1 || region == 2) {
                // The first finger on the body or a button becomes the drag finger, so holding a
                // button and moving drags the tip with it pressed.
                if (dragPointer < 0) {
                    dragPointer = pointer;
                    startX = lastRawX = rawX(event, index);
                    startY = lastRawY = rawY(event, index);
                    dragged = false;
                    downTime = event.getEventTime();
                }
                if (expanded && region == 1) {
                    left = true;
                    leftPointer = pointer;
                    // The tip is sent before the press, so the press goes to the current position.
                    pointer();
                    remote.session.button(remote.lastX, remote.lastY, 1, true);
                }
                if (expanded && region == 2) {
                    right = true;
                    rightPointer = pointer;
                    pointer();
                    remote.session.button(remote.lastX, remote.lastY, 2, true);
                }
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int pointerIndex = event.findPointerIndex(dragPointer);
            if (pointerIndex >= 0) {
                float rawX = rawX(event, pointerIndex);
                float rawY = rawY(event, pointerIndex);
                // The drag starts once the finger has moved more than 6dp in combined x and y
                // distance from its start.
                if (Math.abs(rawX - startX) + Math.abs(rawY - startY) >
                        activity.dp(6)) {
                    dragged = true;
                }
                if (dragged) {
                    // Finger movement is filtered by PinchMotion.stable with a threshold of at
                    // least 0.5px. lastRaw keeps the filtered value, so deltas add up without
                    // drift.
                    float stable = Math.max(0.5f,
                            0.35f *
                            activity.getResources().getDisplayMetrics().density);
                    float stableX = PinchMotion.stable(lastRawX, rawX, stable);
                    float stableY = PinchMotion.stable(lastRawY, rawY, stable);
                    float dx = stableX - lastRawX;
                    float dy = stableY - lastRawY;
                    lastRawX = stableX;
                    lastRawY = stableY;
                    moveBy(dx, dy);
                    updateEdge(dx, dy);
                }
            }
            pointerIndex = event.findPointerIndex(wheelPointer);
            if (pointerIndex >= 0) {
                float angle = (float) Math.atan2(
                        event.getY(pointerIndex) * scale - 104,
                        event.getX(pointerIndex) * scale - 100);
                // Wraps the change into the range -π to π, so crossing the atan2 seam is not read
                // as a full turn.
                float delta = angle - wheelAngle;
                if (delta > Math.PI) delta -= Math.PI * 2;
                if (delta < -Math.PI) delta += Math.PI * 2;
                wheelAngle = angle;
                wheelRemainder += delta;
                float threshold = 0.32f;
                // Each 0.32 rad of rotation sends one notch of 120, with the sign flipped. For
                // example, a remainder of 0.7 sends two notches and leaves 0.06.
                while (Math.abs(wheelRemainder) > threshold) {
                    int direction = wheelRemainder > 0 ? 1 : -1;
                    remote.session.wheel(remote.lastX, remote.lastY, -direction * 120);
                    wheelRemainder -= direction * threshold;
                }
                invalidate();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Captured first, because expand below changes expanded.
            boolean wasExpanded = expanded;
            if (pointer == closePointer) {
                closePointer = -1;
                // The mouse closes only if the finger lifts still inside the close corner.
                if (region(x, y) == 5) {
                    expand(false);
                }
                return true;
            }
            if (pointer == leftPointer) {
                remote.session.button(remote.lastX, remote.lastY, 1, false);
                left = false;
                leftPointer = -1;
            }
            if (pointer == rightPointer) {
                remote.session.button(remote.lastX, remote.lastY, 2, false);
                right = false;
                rightPointer = -1;
            }
            if (pointer == dragPointer) {
                stopEdge();
                dragPointer = -1;
                if (!wasExpanded) {
                    // On the collapsed button, a tap shorter than 500 ms with no drag expands it;
                    // any other release snaps it to a side.
                    if (!dragged && event.getEventTime() - downTime < 500) {
                        expand(true);
                    } else {
                        snap();
                    }
                }
            }
            if (pointer == wheelPointer) {
                wheelPointer = -1;
            }
            invalidate();
            return true;
        }
        // A cancel releases every button and role; the collapsed button is also snapped back to a
        // side.
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseButtons();
            if (!expanded) {
                snap();
            }
        }
        return true;
    }
}
