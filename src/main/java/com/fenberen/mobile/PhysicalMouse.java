/*
 * Forwards a physical mouse to the remote session as moves, wheel steps and numbered button
 * changes while enabled is set. handle filters the event, decides whether the gesture belongs to
 * the desktop or to the local controls, ties a pressed gesture to one device, and converts the
 * point through the viewport. updateButtons compares the old and new button masks and sends one
 * message for each button that changed. clear drops all state without sending anything. reset,
 * also reached through setEnabled(false) and deviceRemoved, additionally asks the screen to
 * release input if a button was down.
 */
package com.fenberen.mobile;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class PhysicalMouse {
	private static final int[] BUTTONS = {
			MotionEvent.BUTTON_PRIMARY,
			MotionEvent.BUTTON_SECONDARY,
			MotionEvent.BUTTON_TERTIARY,
			MotionEvent.BUTTON_BACK,
			MotionEvent.BUTTON_FORWARD
	};
	private static final int BUTTON_MASK = MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY
			| MotionEvent.BUTTON_TERTIARY | MotionEvent.BUTTON_BACK | MotionEvent.BUTTON_FORWARD;
	private final RemoteScreen screen;
	private int deviceId = -1;
	/**
	 * True between ACTION_DOWN and ACTION_UP on the desktop.
	 */
	private boolean touchSequence;
	boolean enabled;
	/**
	 * True while a gesture that began off the desktop runs; all its events go to the local
	 * controls.
	 */
	private boolean localTouchSequence;
	/**
	 * Mask of the BUTTONS bits last sent as down.
	 */
	private int buttons;
	/**
	 * Wheel amount below one unit, carried into the next scroll event.
	 */
	private float wheelRemainder;

	PhysicalMouse(RemoteScreen screen) {
		this.screen = screen;
	}

	static boolean isMouse(MotionEvent event) {
		return event.isFromSource(InputDevice.SOURCE_MOUSE)
				|| event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
	}

	void setEnabled(boolean value) {
		if (enabled == value)
			return;
		enabled = value;
		if (!value)
			reset();
	}

	/**
	 * Mouse back and forward keys are swallowed while enabled, since the same buttons are sent to
	 * the remote side as buttons 4 and 5.
	 */
	boolean suppressNavigation(KeyEvent event) {
		return enabled && event.isFromSource(InputDevice.SOURCE_MOUSE)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| event.getKeyCode() == KeyEvent.KEYCODE_FORWARD);
	}

	void reset() {
		if (clear())
			screen.releaseAllInput();
	}

	// Clears mouse state so the next action rebases from the event that follows.
	// Nothing is sent; the return value tells whether any button was held.
	boolean clear() {
		boolean released = buttons != 0;
		buttons = 0;
		localTouchSequence = touchSequence = false;
		deviceId = -1;
		wheelRemainder = 0;
		return released;
	}

	void deviceRemoved(int id) {
		if (id == deviceId)
			reset();
	}

	boolean handle(MotionEvent event) {
		if (!enabled || !isMouse(event) || !screen.connected || screen.failed || screen.disposed
				|| screen.menu != null)
			return false;
		int action = event.getActionMasked();
		// A gesture is in progress if a touch sequence or any sent button is still down.
		boolean pressed = touchSequence || buttons != 0;
		float x = event.getX(), y = event.getY();
		boolean inside = screen.mouseOverDesktop(x, y);
		// Ownership of a gesture is decided only at its down event.
		if (action == MotionEvent.ACTION_DOWN)
			localTouchSequence = !pressed && !inside;
		if (localTouchSequence) {
			// A press that starts off the desktop stays with the local controls
			// until it ends.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				localTouchSequence = false;
			return false;
		}
		// On cancel, held buttons are released and the event is consumed only if something was
		// pressed.
		if (action == MotionEvent.ACTION_CANCEL) {
			if (pressed)
				reset();
			return pressed;
		}
		if (screen.session.paused || !screen.session.inputReady)
			return false;
		// While pressed, events from another device are ignored.
		if (pressed && deviceId != event.getDeviceId())
			return false;
		// Hovering off the desktop is not forwarded.
		if (!pressed && !inside)
			return false;
		// A new device starts without any leftover wheel fraction.
		if (deviceId != event.getDeviceId()) {
			deviceId = event.getDeviceId();
			wheelRemainder = 0;
		}
		int rx = screen.viewport.remoteX(x), ry = screen.viewport.remoteY(y);
		int eventButtons = event.getButtonState() & BUTTON_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// A down without any button state counts as a primary press.
				screen.stopPan();
				touchSequence = true;
				int toolButtons = eventButtons != 0 ? eventButtons : MotionEvent.BUTTON_PRIMARY;
				updateButtons(buttons | toolButtons, rx, ry, y);
				return true;
			}
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_HOVER_MOVE:
			case MotionEvent.ACTION_HOVER_ENTER:
				screen.session.move(rx, ry);
				return true;
			case MotionEvent.ACTION_SCROLL: {
				screen.stopPan();
				// One scroll unit becomes 120 wheel units, capped at 1200 per event. Only the part
				// below one unit is carried forward. For example, 0.004 three times gives 0.48,
				// 0.96 and then 1.44, which sends 1 and keeps 0.44.
				wheelRemainder += event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120f;
				float bounded = Math.max(-1200f, Math.min(1200f, wheelRemainder));
				int delta = (int) bounded;
				wheelRemainder %= 1f;
				if (delta != 0)
					screen.session.wheel(rx, ry, delta);
				return true;
			}
			case MotionEvent.ACTION_BUTTON_PRESS:
				// getActionButton() names the one button that changed; without it
				// the event's button state is used.
				int pressedButton = event.getActionButton() & BUTTON_MASK;
				screen.stopPan();
				int after = buttons | (pressedButton != 0 ? pressedButton : eventButtons);
				updateButtons(after, rx, ry, y);
				return true;
			case MotionEvent.ACTION_BUTTON_RELEASE:
				int releasedButton = event.getActionButton() & BUTTON_MASK;
				// With no action button given, a button stays down only if the event's state still
				// shows it.
				updateButtons(buttons & (releasedButton != 0 ? ~releasedButton : eventButtons),
						rx, ry, y);
				return true;
			case MotionEvent.ACTION_UP:
				touchSequence = false;
				// The primary button added at a stateless down is dropped here, because the up
				// event carries no buttons.
				updateButtons(buttons & eventButtons, rx, ry, y);
				return true;
		}
		return false;
	}

	/**
	 * Example: buttons 1 to after 3 gives changed = 2, so remote button 2 is sent as down. A
	 * primary press also records its local y for the viewport.
	 */
	private void updateButtons(int after, int rx, int ry, float y) {
		int changed = buttons ^ after;
		for (int index = 0; index < BUTTONS.length; ++index) {
			int mask = BUTTONS[index];
			if ((changed & mask) != 0) {
				boolean down = (after & mask) != 0;
				screen.session.button(rx, ry, index + 1, down);
				if (index == 0 && down)
					screen.viewport.rememberClick(y);
			}
		}
		buttons = after;
	}
}
