/*
 * Carries a fling's velocity into gradual panning: start records the velocity, and each step moves
 * the Viewport's pan, lets bounds clamp it, and decays the speed until it is too slow, blocked on
 * both axes or older than 900 ms.
 */
package com.fenberen.mobile;

final class PanMomentum {

    boolean active;

    private float vx;

    private float vy;

    private long at;

    private long started;

    void stop() {
        active = false;
        vx = 0;
        vy = 0;
    }

    void start(float velocityX, float velocityY, long now) {
        vx = velocityX;
        vy = velocityY;
        started = now;
        at = now;
        // Flings slower than 40 units per second never start.
        active = Math.hypot(velocityX, velocityY) >= 40;
    }

    boolean step(Viewport viewport, long now) {
        if (!active) return false;
        float elapsed = Math.min(0.05f, Math.max(0, (now - at) / 1000f));
        at = now;
        float decay = (float) Math.exp(-6f * elapsed);
        // Integral of e^(-6t) over the elapsed seconds; a 16 ms step gives decay about 0.908 and
        // displacement about 0.0153, so 1000 units per second moves about 15.
        float displacement = (1f - decay) / 6f;
        float beforeX = viewport.panX;
        float beforeY = viewport.panY;
        float x = beforeX + vx * displacement;
        float y = beforeY + vy * displacement;
        viewport.panX = x;
        viewport.panY = y;
        viewport.bounds();
        // An axis that bounds pushed back loses its velocity, so the pan does not keep pressing
        // against the edge.
        vx = Math.abs(viewport.panX - x) > 0.01f ? 0 : vx * decay;
        vy = Math.abs(viewport.panY - y) > 0.01f ? 0 : vy * decay;
        if (now - started >= 900 || Math.hypot(vx, vy) < 20) stop();
        return viewport.panX != beforeX || viewport.panY != beforeY;
    }
}
