/*
 * Stand-in for the UVC driver's frame callback, which no registry here serves. Written from
 * UsbCamera's calls; only what it calls is here.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	public void onFrame(ByteBuffer frame);
}
