/*
 * Callbacks that ACamera invokes for keys, connection, preview, shots, hydration, messages,
 * events, lens detection and USB state; ACamera ignores every boolean result.
 */
package com.talvatia.lite.base;

import android.graphics.Bitmap;

public interface ACameraListener {

	public boolean onKey(KEY_ID keyId, KEY_STATE state);

	public boolean onConnection(CONNECTION_STATE connectionState);

	public boolean onDisconnection();

	public boolean onPreview(Bitmap bitmap);
	
	public boolean onPreviewReady();
	public boolean onPreviewFailed();
	
	
	public boolean onShot(byte[] buffer);
	
	public boolean onHydrationIdle();
	public boolean onHydration(int moisture,int oil);

	public boolean onMessageReceived(String message);

	public boolean onEvent(String event, Object argument);
	
	public boolean onGetLenseDetect(String lense_type);
	public boolean onUsbConnectionEvent(int state);
}
