/*
 * Maps a remote source image into the view with fit-to-view scaling, zoom and pan, and converts
 * view touches into source pixel coordinates. base() fits the whole source, scale multiplies it up
 * to 10x, and panX, panY and imeOffsetY shift the centered image. left() and top() combine these,
 * and the mapping methods work from them. bounds() clamps pan after a change and widens the range
 * when a keyboard or the mouse-mode tip region needs it.
 */
package com.fenberen.mobile;

import static java.lang.Math.max;
import static java.lang.Math.min;

final class Viewport {
    static final float MAX_SCALE = 10f;
    float width = 1, height = 1, sourceWidth = 1, sourceHeight = 1, scale = 1, panX, panY, imeOffsetY;
    boolean mouseMode; float tipMinX, tipMinY, tipMaxX, tipMaxY; private float keyboardTop, lastClickV = Float.NaN;
    /**
     * For a 1080×1920 view and a 1920×1080 source, base is 0.5625 and the image is drawn
     * 1080×607.5 with top 656.25 before panning.
     */
    float base() { return min(width / sourceWidth, height / sourceHeight); }
    float drawnWidth() { return sourceWidth * base() * scale; }
    float drawnHeight() { return sourceHeight * base() * scale; }
    float left() { return (width - drawnWidth()) / 2 + panX; }
    float top() { return centeredTop() + panY + imeOffsetY; }
    private float centeredTop() { return (height - drawnHeight()) / 2; }
    float panYForTop(float top) { return top - centeredTop() - imeOffsetY; }
    /**
     * Stores the click as a 0..1 fraction of image height, so it stays valid after zoom or pan;
     * until a click, lastClickV is NaN and avoidKeyboard leaves the offset at zero.
     */
    void rememberClick(float y) { lastClickV = clamp((y - top()) / drawnHeight(), 0, 1); }
    // Shifts the image up so the last clicked point stays above the keyboard.
    void avoidKeyboard(int imeHeight, int margin) {
        keyboardTop = imeHeight > 0 ? max(0, height - imeHeight) : 0;
        // With height 1920, an 800-pixel keyboard and margin 48, keyboardTop is 1120 and limit
        // 1072; a click at 1300 gives imeOffsetY -228.
        float limit = keyboardTop - min(margin, keyboardTop / 3);
        float clickY = centeredTop() + panY + lastClickV * drawnHeight();
        imeOffsetY = keyboardTop > 0 && clickY > limit ? limit - clickY : 0;
    }
    static float clamp(float value, float minimum, float maximum) { return max(minimum, min(maximum, value)); }
    void bounds() {
        float visibleWidth = drawnWidth(), visibleHeight = drawnHeight(), margin = (width - visibleWidth) / 2, baseline = centeredTop() + imeOffsetY;
        // When the image is narrower than the view, x pan is pinned to 0; drawn 2160 wide in a
        // 1080 view, panX ranges from -540 to 540.
        float xMin = -max(0, -margin), xMax = max(0, -margin), yMin = -max(0, (visibleHeight - height) / 2), yMax = max(0, (visibleHeight - height) / 2);
        // With a keyboard open, the y range grows so the image can move between the view top and
        // the keyboard top.
        if (keyboardTop > 0) { yMin = min(yMin, keyboardTop - visibleHeight - baseline); yMax = max(yMax, -baseline); }
        if (mouseMode) { xMin = min(xMin, tipMaxX - visibleWidth - margin); xMax = max(xMax, tipMinX - margin); yMin = min(yMin, tipMaxY - visibleHeight - baseline); yMax = max(yMax, tipMinY - baseline); }
        panX = clamp(panX, xMin, xMax); panY = clamp(panY, yMin, yMax);
    }
    float[] virtualPointer(float x, float y, float panelX, float panelY) {
        float targetX = x + panelX, targetY = y + panelY, clampedX = clamp(targetX, tipMinX, tipMaxX), clampedY = clamp(targetY, tipMinY, tipMaxY);
        // Any part of the target beyond the tip rectangle pans the image the other way, so the
        // pointer stays inside while the image scrolls under it.
        panX -= targetX - clampedX; panY -= targetY - clampedY; bounds();
        // The 0.001 keeps the pointer just inside the right and bottom image edges.
        return new float[]{clamp(clampedX, max(tipMinX, left()), min(tipMaxX, left() + drawnWidth() - .001f)), clamp(clampedY, max(tipMinY, top()), min(tipMaxY, top() + drawnHeight() - .001f))};
    }
    /**
     * u and v are taken before the scale changes, so the same image point stays under x,y unless
     * bounds() has to move it.
     */
    void zoom(float factor, float x, float y) { float u = (x - left()) / drawnWidth(), v = (y - top()) / drawnHeight(); scale = clamp(scale * factor, 1, MAX_SCALE); panX = x - u * drawnWidth() - (width - drawnWidth()) / 2; panY = panYForTop(y - v * drawnHeight()); bounds(); }
    boolean contains(float x, float y) { return x >= left() && x <= left() + drawnWidth() && y >= top() && y <= top() + drawnHeight(); }
    /**
     * With left 0, drawn width 1080 and source width 1920, x 540 maps to 960.
     */
    int remoteX(float x) { return max(0, min((int) sourceWidth - 1, (int) ((x - left()) / drawnWidth() * sourceWidth))); }
    int remoteY(float y) { return max(0, min((int) sourceHeight - 1, (int) ((y - top()) / drawnHeight() * sourceHeight))); }
    void reset() { scale = 1; panX = panY = imeOffsetY = 0; lastClickV = Float.NaN; }
}
