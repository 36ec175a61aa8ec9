/*
 * Stand-in for the UVC camera device and its native driver, which are not rebuilt here. It lets
 * UsbCamera run: whoever starts it fills the register table (keyed by roll and pan) that the
 * register reads answer from, and gives the 640x480 ARGB image that a started preview hands to
 * the frame callback. Every register write is kept in order so that it can be looked at.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UVCCamera {
	private static final Map<Long, Integer> sRegisters = new ConcurrentHashMap<Long, Integer>();
	private static final List<int[]> sWrites = new ArrayList<int[]>();
	private static volatile byte[] sImage = null;

	private UsbDevice mDevice = null;
	private IFrameCallback mFrameCallback = null;
	private volatile Thread mPreviewThread = null;
	private int mRoll = 0;
	private int mPan = 0;

	/**
	 * Sets the value that a read of roll and pan answers.
	 */
	public static void setRegister(int roll, int pan, int value) {
		sRegisters.put(key(roll, pan), value);
	}

	/**
	 * Empties the register table and the list of writes.
	 */
	public static void clearRegisters() {
		sRegisters.clear();
		synchronized (sWrites) {
			sWrites.clear();
		}
	}

	/**
	 * The roll, pan and tilt of every setPanTilt_original so far, in order.
	 */
	public static List<int[]> getWrites() {
		synchronized (sWrites) {
			return new ArrayList<int[]>(sWrites);
		}
	}

	/**
	 * The 640x480 ARGB image, 4 bytes a pixel, that a started preview hands out.
	 */
	public static void setImage(byte[] image) {
		sImage = image;
	}

	private static long key(int roll, int pan) {
		return ((long) roll << 32) | (pan & 0xffffffffL);
	}

	public void open(USBMonitor.UsbControlBlock ctrlBlock) {
		mDevice = ctrlBlock.getDevice();
	}

	public UsbDevice getDevice() {
		return mDevice;
	}

	public void setPreviewSize(int width, int height, int mode, float bandwidth) {
	}

	public void updateCameraParams() {
	}

	public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
		mFrameCallback = callback;
	}

	/**
	 * Hands the image to the frame callback about 30 times a second until close or destroy.
	 */
	public synchronized void startPreview() {
		if (mPreviewThread != null)
			return;
		mPreviewThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mPreviewThread == Thread.currentThread()) {
					byte[] image = sImage;
					IFrameCallback callback = mFrameCallback;
					if (image != null && callback != null)
						callback.onFrame(ByteBuffer.wrap(image));
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		mPreviewThread.start();
	}

	public synchronized void close() {
		mPreviewThread = null;
	}

	public synchronized void destroy() {
		close();
		mFrameCallback = null;
	}

	public synchronized void setRoll_original(int roll) {
		mRoll = roll;
	}

	public synchronized void setPanTilt_original(int pan, int tilt) {
		mPan = pan;
		synchronized (sWrites) {
			sWrites.add(new int[]{mRoll, pan, tilt});
		}
	}

	public synchronized int getZoom_original() {
		Integer value = sRegisters.get(key(mRoll, mPan));
		return value == null ? 0 : value;
	}
}
