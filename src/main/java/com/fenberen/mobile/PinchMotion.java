/*
 * Applies a two-finger pinch to a Viewport. begin records the starting span and scale, and the
 * focus as fractions u and v of the drawn image. update filters each new sample through stable,
 * scales by the ratio of span to startSpan, and pans so the same image point stays under the
 * focus. end stops further updates.
 */
package com.fenberen.mobile;

final class PinchMotion {
	float span, focusX, focusY, u, v;
	float startScale, startSpan;
	boolean active;

	void begin(Viewport viewport, float span, float x, float y) {
		active = true;
		// A span of at least 1 keeps the division in update away from zero.
		this.span = this.startSpan = Math.max(1f, span);
		startScale = viewport.scale;
		focusX = x;
		focusY = y;
		u = (x - viewport.left()) / viewport.drawnWidth();
		v = (y - viewport.top()) / viewport.drawnHeight();
	}

	static float stable(float previous, float current, float limit) {
		float delta = current - previous;
		// Example with limit 5: previous 100 and current 103 stays 100; current 110 gives 105.
		return Math.abs(delta) <= limit ? previous : current - Math.copySign(limit, delta);
	}

	// Each value moves only once the raw sample is more than its limit away,
	// and then trails the raw sample by exactly that limit.
	boolean update(Viewport viewport, float rawSpan, float rawX, float rawY, float maxSpanDelta,
				   float maxFocusDelta) {
		if (!active)
			return false;
		float targetSpan = stable(span, rawSpan, maxSpanDelta);
		float targetFocusX = stable(focusX, rawX, maxFocusDelta);
		float targetFocusY = stable(focusY, rawY, maxFocusDelta);
		if (targetSpan == span && targetFocusX == focusX && targetFocusY == focusY)
			return false;
		span = targetSpan;
		focusX = targetFocusX;
		focusY = targetFocusY;

		float oldScale = viewport.scale, oldPanX = viewport.panX, oldPanY = viewport.panY;
		// Example: startScale 2, startSpan 200 and span 300 give 3, clamped to the range 1 to
		// MAX_SCALE.
		viewport.scale = Viewport.clamp(startScale * span / startSpan, 1f, Viewport.MAX_SCALE);
		// panX is measured from the centred position, hence the half of the spare width.
		viewport.panX = focusX - u * viewport.drawnWidth()
				- (viewport.width - viewport.drawnWidth()) / 2f;
		viewport.panY = viewport.panYForTop(focusY - v * viewport.drawnHeight());
		viewport.bounds();
		// Reports a change only if something still differs after bounds() clamps the values.
		return oldScale != viewport.scale || oldPanX != viewport.panX || oldPanY != viewport.panY;
	}

	void end() {
		active = false;
	}
}
