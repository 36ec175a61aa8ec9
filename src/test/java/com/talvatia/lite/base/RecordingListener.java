/*
 * Listener that the camera tests pass to LiteCamera.initialize. Callbacks can arrive on other
 * threads, so every access to the recorded lines is synchronized and the last preview, shot and
 * event argument are volatile. Tests poll for lines with await, which also runs the main looper so
 * that callbacks posted there are delivered while the test waits.
 */
package com.talvatia.lite.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Records every callback as a line, such as "connection CONNECTION_STATE_WIFI" or
 * "event GET_VERSION 1.2", and waits for lines while running the main looper.
 */
class RecordingListener implements ACameraListener {
	final List<String> mLines = new ArrayList<String>();
	volatile Object mLastEventArgument = null;
	volatile Bitmap mLastPreview = null;
	volatile byte[] mLastShot = null;

	synchronized boolean add(String line) {
		mLines.add(line);
		return true;
	}

	synchronized List<String> lines() {
		// Returns a copy, so a caller can iterate or print it while callbacks keep adding lines.
		return new ArrayList<String>(mLines);
	}

	synchronized boolean has(String line) {
		return mLines.contains(line);
	}

	/** Waits until the line has been recorded, running what is posted to the main looper. */
	void await(String line, long timeoutMillis) {
		await(() -> has(line), timeoutMillis, "no \"" + line + "\" in " + lines());
	}

	/**
	 * The condition is checked before any wait, so a line already recorded returns at once;
	 * otherwise each pass idles the main looper and sleeps 20 ms, and the test fails with the
	 * message once the deadline has passed.
	 */
	static void await(Supplier<Boolean> condition, long timeoutMillis, String message) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.get()) {
			if (System.currentTimeMillis() > end)
				fail(message);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override public boolean onKey(KEY_ID keyId, KEY_STATE state) { return add("key " + keyId + " " + state); }
	@Override public boolean onConnection(CONNECTION_STATE state) { return add("connection " + state); }
	@Override public boolean onDisconnection() { return add("disconnection"); }
	@Override public boolean onPreview(Bitmap bitmap) { mLastPreview = bitmap; return add("preview"); }
	@Override public boolean onPreviewReady() { return add("previewReady"); }
	@Override public boolean onPreviewFailed() { return add("previewFailed"); }
	@Override public boolean onShot(byte[] buffer) { mLastShot = buffer; return add("shot"); }
	@Override public boolean onHydrationIdle() { return add("hydrationIdle"); }
	@Override public boolean onHydration(int moisture, int oil) { return add("hydration " + moisture + " " + oil); }
	/**
	 * Messages are not recorded, so no test can await one.
	 */
	@Override public boolean onMessageReceived(String message) { return true; }
	/**
	 * Only String arguments are appended to the line; others, such as the AP list, are reachable
	 * only through mLastEventArgument.
	 */
	@Override public boolean onEvent(String event, Object argument) { mLastEventArgument = argument; return add("event " + event + (argument instanceof String ? " " + argument : "")); }
	@Override public boolean onGetLenseDetect(String lenseType) { return add("lens " + lenseType); }
	@Override public boolean onUsbConnectionEvent(int state) { return add("usb " + state); }
}
