/*
 * Sends hardware key presses to the remote session as scan codes. handle drops events while the
 * screen or session cannot take input, maps the Android key code through scanCode, and records
 * each sent press in held so the matching release sends the same code. Sleep, or L with Meta,
 * becomes a session lock instead of a key. While any key is held, one device owns the stream.
 * clear forgets held keys without sending anything, and deviceRemoved asks the screen to release
 * all input when the owning device goes away.
 */
package com.fenberen.mobile;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;

final class PhysicalKeyboard {
	/**
	 * Flag bit in a mapped value: the low byte is sent as the scan code and this bit as the
	 * extended flag, so 0x138 goes out as 0x38, extended.
	 */
	private static final int EXTENDED = 0x100;
	/**
	 * One entry per letter, indexed by keyCode - KEYCODE_A.
	 */
	private static final int[] LETTERS = { 0x1e, 0x30, 0x2e, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26,
			0x32, 0x31, 0x18, 0x19, 0x10, 0x13, 0x1f, 0x14, 0x16, 0x2f, 0x11, 0x2d, 0x15, 0x2c };
	/**
	 * Ten entries, indexed by keyCode - KEYCODE_NUMPAD_0.
	 */
	private static final int[] NUMPAD = { 0x52, 0x4f, 0x50, 0x51, 0x4b, 0x4c, 0x4d, 0x47, 0x48, 0x49 };
	private final RemoteScreen screen;
	/**
	 * Android key code to the mapped value sent on its press; a key that is absent reads back as
	 * 0.
	 */
	private final SparseIntArray held = new SparseIntArray();
	private int deviceId = -1;

	PhysicalKeyboard(RemoteScreen screen) {
		this.screen = screen;
	}

	/**
	 * Only keyboard-source events from a real, non-virtual device count; an event with no device
	 * is rejected.
	 */
	static boolean isHardware(KeyEvent event) {
		InputDevice device = event.getDevice();
		return event.isFromSource(InputDevice.SOURCE_KEYBOARD) && device != null && !device.isVirtual();
	}

	/**
	 * Returns true when the event was consumed; false lets the system handle it.
	 */
	boolean handle(KeyEvent event) {
		if (!screen.connected || screen.failed || screen.disposed || screen.menu != null || screen.session.readOnly
				|| screen.session.paused || !screen.session.inputReady)
			return false;
		int keyCode = event.getKeyCode(), scanCode = scanCode(keyCode);
		// Keys with no scan code are left to the system, except Sleep.
		if (scanCode == 0 && keyCode != KeyEvent.KEYCODE_SLEEP && (keyCode != KeyEvent.KEYCODE_L || !event.isMetaPressed()))
			return false;
		// One device owns the key stream until it releases every key; events
		// from any other device are ignored meanwhile.
		if (held.size() != 0 && deviceId != event.getDeviceId())
			return false;
		boolean windowsLock = keyCode == KeyEvent.KEYCODE_SLEEP
				|| keyCode == KeyEvent.KEYCODE_L && event.isMetaPressed();
		// A release whose key is not in held, such as the L of a lock chord or a key dropped by
		// clear, sends nothing but is still consumed.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int down = held.get(keyCode);
			if (down != 0) {
				held.delete(keyCode);
				screen.session.scan(down & 0xff, (down & EXTENDED) != 0, false);
			}
			return true;
		}
		// Any action other than down or up is not consumed.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return false;
		if (windowsLock) {
			// Only the first down locks; auto-repeats are swallowed. All input is released first
			// so no key stays pressed remotely.
			if (event.getRepeatCount() == 0) {
				screen.releaseAllInput();
				screen.session.lock();
			}
		} else {
			// Auto-repeat downs pass here again and resend the press.
			deviceId = event.getDeviceId();
			held.put(keyCode, scanCode);
			screen.session.scan(scanCode & 0xff, (scanCode & EXTENDED) != 0, true);
		}
		return true;
	}

	/**
	 * Returns whether any key was held.
	 */
	boolean clear() {
		boolean released = held.size() != 0;
		held.clear();
		deviceId = -1;
		return released;
	}

	void deviceRemoved(int id) {
		if (id == deviceId && held.size() != 0)
			screen.releaseAllInput();
	}

	/**
	 * Returns 0 for an unmapped key. The offsets are traced on platform constants: KEYCODE_1 (8)
	 * gives 2, and KEYCODE_F1 (131) gives 59.
	 */
	private static int scanCode(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			return LETTERS[keyCode - KeyEvent.KEYCODE_A];
		if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9)
			return keyCode - 6;
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F10)
			return keyCode - 72;
		if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
			return NUMPAD[keyCode - KeyEvent.KEYCODE_NUMPAD_0];
		switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				return 0x0b;
			case KeyEvent.KEYCODE_ENTER:
				return 0x1c;
			case KeyEvent.KEYCODE_ESCAPE:
				return 1;
			case KeyEvent.KEYCODE_DEL:
				return 0x0e;
			case KeyEvent.KEYCODE_TAB:
				return 0x0f;
			case KeyEvent.KEYCODE_SPACE:
				return 0x39;
			case KeyEvent.KEYCODE_MINUS:
				return 0x0c;
			case KeyEvent.KEYCODE_EQUALS:
				return 0x0d;
			case KeyEvent.KEYCODE_LEFT_BRACKET:
				return 0x1a;
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
				return 0x1b;
			case KeyEvent.KEYCODE_BACKSLASH:
				return 0x2b;
			case KeyEvent.KEYCODE_SEMICOLON:
				return 0x27;
			case KeyEvent.KEYCODE_APOSTROPHE:
				return 0x28;
			case KeyEvent.KEYCODE_GRAVE:
				return 0x29;
			case KeyEvent.KEYCODE_COMMA:
				return 0x33;
			case KeyEvent.KEYCODE_PERIOD:
				return 0x34;
			case KeyEvent.KEYCODE_SLASH:
				return 0x35;
			case KeyEvent.KEYCODE_CAPS_LOCK:
				return 0x3a;
			case KeyEvent.KEYCODE_ALT_LEFT:
				return 0x38;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				return 0x138;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				return 0x2a;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				return 0x36;
			case KeyEvent.KEYCODE_CTRL_LEFT:
				return 0x1d;
			case KeyEvent.KEYCODE_CTRL_RIGHT:
				return 0x11d;
			case KeyEvent.KEYCODE_META_LEFT:
				return 0x15b;
			case KeyEvent.KEYCODE_META_RIGHT:
				return 0x15c;
			case KeyEvent.KEYCODE_SCROLL_LOCK:
				return 0x46;
			case KeyEvent.KEYCODE_SYSRQ:
				return 0x137;
			case KeyEvent.KEYCODE_F11:
				return 0x57;
			case KeyEvent.KEYCODE_F12:
				return 0x58;
			default:
				break;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_MOVE_HOME:
				return 0x147;
			case KeyEvent.KEYCODE_PAGE_UP:
				return 0x149;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				return 0x153;
			case KeyEvent.KEYCODE_INSERT:
				return 0x152;
			case KeyEvent.KEYCODE_MOVE_END:
				return 0x14f;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				return 0x151;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 0x14d;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 0x14b;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 0x150;
			case KeyEvent.KEYCODE_DPAD_UP:
				return 0x148;
			case KeyEvent.KEYCODE_NUM_LOCK:
				return 0x45;
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
				return 0x135;
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				return 0x37;
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				return 0x4a;
			case KeyEvent.KEYCODE_NUMPAD_ADD:
				return 0x4e;
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				return 0x11c;
			case KeyEvent.KEYCODE_NUMPAD_DOT:
				return 0x53;
			case KeyEvent.KEYCODE_MENU:
				return 0x15d;
			default:
				return 0;
		}
	}
}
