/*
 * Draws short-lived tap feedback: each pulse is a solid grey dot that shrinks while a translucent
 * ring grows and fades around it over 300 ms. showAt queues a pulse with its start time and
 * invalidates. onDraw draws every live pulse against the current uptime, drops finished ones, and
 * keeps scheduling animation frames while any remain. The view itself takes no clicks, focus or
 * accessibility.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;

final class ClickPulseView extends View {
    static final long DURATION_MS = 300L;
    static final int INNER_COLOR = 0xFFA3A3A3;
    static final int OUTER_COLOR = 0xFF666666;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ArrayList<Pulse> pulses = new ArrayList<>();
    final float density;

    ClickPulseView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setElevation(2f * density);
    }

    void show(float x, float y) {
        showAt(x, y, SystemClock.uptimeMillis());
    }

    void showAt(float x, float y, long startTime) {
        // At most eight pulses are kept; a ninth drops the oldest one at index 0.
        if (pulses.size() >= 8) pulses.remove(0);
        pulses.add(new Pulse(x, y, startTime));
        invalidate();
    }

    void clear() {
        pulses.clear();
        invalidate();
    }

    static final class Pulse {
        final float x;
        final float y;
        final long startTime;

        Pulse(float x, float y, long startTime) {
            this.x = x;
            this.y = y;
            this.startTime = startTime;
        }
    }

    /**
     * Clamped to 0..1. For example, 150 ms elapsed gives 0.5, so the ring has alpha 64 and radius
     * 22 dp while the dot has radius 6 dp.
     */
    static float progress(long elapsed) {
        return Math.max(0f, Math.min(1f, elapsed / (float) DURATION_MS));
    }

    static int outerAlpha(float progress) {
        return Math.round(128f * (1f - progress));
    }

    static float innerRadius(float progress) { return 12f * (1f - progress); }

    static float outerRadius(float progress) { return 12f + 20f * progress; }

    void drawAt(Canvas canvas, long now) {
        // Walks backwards so removing an expired pulse does not skip the next one; the dot is
        // drawn after the ring so it sits on top.
        for (int index = pulses.size() - 1; index >= 0; index--) {
            Pulse pulse = pulses.get(index);
            long elapsed = now - pulse.startTime;
            if (elapsed >= DURATION_MS) {
                pulses.remove(index);
                continue;
            }
            float progress = progress(elapsed);
            paint.setColor(OUTER_COLOR);
            paint.setAlpha(outerAlpha(progress));
            canvas.drawCircle(pulse.x, pulse.y, outerRadius(progress) * density, paint);
            paint.setColor(INNER_COLOR);
            paint.setAlpha(255);
            canvas.drawCircle(pulse.x, pulse.y, innerRadius(progress) * density, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAt(canvas, SystemClock.uptimeMillis());
        // Keeps the frame loop going until drawAt has removed the last expired pulse.
        if (!pulses.isEmpty()) postInvalidateOnAnimation();
    }
}
