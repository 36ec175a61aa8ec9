/*
 * Small working replacement for the UVC driver's USB monitor, which no registry here serves,
 * written from UsbCamera's calls. It does the real work on Android's own UsbManager: it connects
 * the attached devices that have permission and follows the attach and detach broadcasts.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class USBMonitor {
	private final Context mContext;
	private final OnDeviceConnectListener mListener;
	private final UsbManager mUsbManager;
	private final HashMap<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
	private BroadcastReceiver mReceiver = null;

	public interface OnDeviceConnectListener {
		public void onAttach(UsbDevice device);

		public void onDettach(UsbDevice device);

		public void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		public void onCancel();
	}

	public static class UsbControlBlock {
		private final UsbDevice mDevice;

		UsbControlBlock(UsbDevice device) {
			mDevice = device;
		}

		public UsbDevice getDevice() {
			return mDevice;
		}
	}

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		mContext = context;
		mListener = listener;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Connects each attached device that has permission, then follows attach and detach
	 * broadcasts. A second call while registered does nothing.
	 */
	public synchronized void register() {
		if (mReceiver != null)
			return;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device == null)
					return;
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
					attach(device);
				else
					detach(device);
			}
		};
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			attach(device);
		}
	}

	public synchronized void destroy() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		mCtrlBlocks.clear();
	}

	public boolean hasPermission(UsbDevice device) {
		return device != null && mUsbManager.hasPermission(device);
	}

	private void attach(UsbDevice device) {
		mListener.onAttach(device);
		if (!hasPermission(device) || mCtrlBlocks.containsKey(device.getDeviceName()))
			return;
		UsbControlBlock ctrlBlock = new UsbControlBlock(device);
		mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
		mListener.onConnect(device, ctrlBlock, true);
	}

	private void detach(UsbDevice device) {
		mListener.onDettach(device);
		UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
		if (ctrlBlock != null)
			mListener.onDisconnect(device, ctrlBlock);
	}
}
