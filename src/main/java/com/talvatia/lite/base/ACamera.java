/*
 * Abstract base for a camera device that passes device events to one listener and tracks the
 * connection state and the current lens. Subclasses implement preview, shot, hydration,
 * temperature and LED work and report results by calling the protected on* methods. onKey,
 * onMessageReceived, onPreviewReady and onPreviewFailed post to a Handler; the other on* methods
 * call the listener at once on the caller's thread. The listener, connection state, lens name and
 * connection-state listener are static, so every instance shares them and setting one on any
 * instance replaces it for all. Each instance builds its Handler at construction, which binds
 * posted callbacks to the constructing thread's Looper.
 */
package com.talvatia.lite.base;

import android.graphics.Bitmap;
import android.os.Handler;

public abstract class ACamera {
	public static final int LENZ_SKIN = 0;
	public static final int LENZ_HAIR = 1;
	public static final int LENZ_DENTAL = 2;
	public static final int LENZ_EAR = 3;
	public static final int LENZ_BODY_TEMP = 5;
	public static final int LENZ_TEMP = 6;
	public static final int LENZ_OPEN = 7;
	
	/**
	 * Maps a LENZ_* code to its LENSE_TYPE string, with LENZ_OPEN giving NONE; 4 and any other
	 * unlisted code fall through to null.
	 */
	public static final String getLenzAdcString(int lenzType){
		switch (lenzType) {
	      case LENZ_SKIN:
	        return LENSE_TYPE.SKIN;
	      case LENZ_HAIR:
	        return LENSE_TYPE.HAIR;
	      case LENZ_DENTAL:
	        return LENSE_TYPE.DENTAL;
	      case LENZ_EAR:
	        return LENSE_TYPE.EAR;
	      case LENZ_BODY_TEMP:
	        return LENSE_TYPE.BODY_TEMP;
	      case LENZ_TEMP:
	        return LENSE_TYPE.TEMP;
	      case LENZ_OPEN:
	        return LENSE_TYPE.NONE;
		}
		return null;
	}
	public class LENSE_TYPE {
		public static final String	NONE="NONE";
		public static final String	SKIN="SKIN";
		public static final String	HAIR="HAIR";
		public static final String	DENTAL="DENTAL";
		/**
		 * EAR's value "S1" differs from its name, so match against this constant rather than the
		 * literal "EAR".
		 */
		public static final String	EAR="S1";
		public static final String	BODY_TEMP ="BODY_TEMP";
		public static final String	TEMP="TEMP";
	}
	protected static boolean	USE_LOG	= false;
	
	public static void setLogOn(boolean enable)
	{
		USE_LOG = enable;
	}

	/**
	 * Static, so one listener serves all instances; setCameraListener on any instance overwrites
	 * it.
	 */
	private static ACameraListener mListener = null;;

	
	/**
	 * @return the mConnectionState
	 */
	public static CONNECTION_STATE getConnectionState() {
		return mConnectionState;
	}

	private static CONNECTION_STATE mConnectionState = CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED;

	public void setCameraListener(ACameraListener _listener) {
		mListener = _listener;
	}
	
	/**
	 * Clears the shared listener only when the argument is the same reference as the current one.
	 */
	public boolean removeCameraListener(ACameraListener _listener)
	{
		if (mListener == _listener)
		{
			mListener = null;
		}
		return false;
	}
	
	
	
	public void setConnectionState(CONNECTION_STATE _state) {
		// Stored before notifying, so a listener that calls getConnectionState sees the new state;
		// both listeners are then called synchronously, the camera listener first.
		mConnectionState = _state;
		Log.v("USBON", "setConnectionState, state: " + _state);
		if (mListener != null)
		{
			mListener.onConnection(_state);
		}
		if (mConnectionStateListener != null)
		{
			mConnectionStateListener.onConnectionStateChanged(_state);
		}
	}

	private boolean mKeyEnable = true;
	protected void setKeyEnable(boolean enable)
	{
	  this.mKeyEnable = enable;
	}
	/**
	 * The no-argument Handler uses the Looper of the thread that constructs this object, and
	 * posted callbacks run on that thread.
	 */
	private Handler mHandler = new Handler();
	protected void onKey(final KEY_ID keyId, final KEY_STATE state) {
		if (mListener != null)
		{
		  // Disabling keys drops only the camera key; up, down and mode keys are still delivered.
		  if(!this.mKeyEnable && keyId == KEY_ID.KEY_ID_MENU_CAMERA)  return;
		  
			mHandler.post(new Runnable()
					{
						@Override
						public void run() {
							// Checked again because the listener can be removed between the post
							// and the run.
							if (mListener != null)
							{
								mListener.onKey(keyId,state);
							}
						}
					});
		}
	}
	
	/**
	 * Unlike the posted callbacks, this runs on whatever thread the subclass calls it from.
	 */
	protected void onPreview(Bitmap vImg) {
		if (mListener != null)
		{
			mListener.onPreview(vImg);
		}
	}
	
	protected void onMessageReceived(final String message)
	{
		if (mListener != null)
		{
			mHandler.post(new Runnable()
					{
						@Override
						public void run() {
							if (mListener != null)
							{
								mListener.onMessageReceived(message);
							}
						}
					});
		}
	}
	
	protected void onPreviewReady()
	{
		if (mListener != null)
		{
			mHandler.post(new Runnable()
					{
						@Override
						public void run() {
							if (mListener != null)
							{
								mListener.onPreviewReady();
							}
						}
					});
		}
	}
	protected void onPreviewFailed()
	{
		if (mListener != null)
		{
			mHandler.post(new Runnable()
					{
						@Override
						public void run() {
							if (mListener != null)
							{
								mListener.onPreviewFailed();
							}
						}
					});
		}
	}
	
	protected void onShot(byte[] data) {
		if (mListener != null)
		{
			mListener.onShot(data);
		}
	}
	protected void onHydrationIdle()
	{
		if (mListener != null)
		{
			mListener.onHydrationIdle();
		}
	}
	protected void onHydration(int moisture,int oil) {
		if (mListener != null)
		{
			mListener.onHydration(moisture,oil);
		}
	}
	
	
	/*=======================*/
	/* Function - abstract methods 				*/
	/*=======================*/
	
	public abstract double [] readTemperatureAndHuminity();
	public abstract double readBodyTemperature();
	public abstract double readObjectTemperature();
	
	/**
	 * start displaying preview 
	 */
	protected abstract void startPreview(int lense_type);
	
	/**
	 * stop displaying preview
	 */
	protected abstract void stopPreview();
	
	/**
	 * take a shot
	 */
	protected abstract void takeShot();
	
	/**
	 * Do hydration test
	 */
	protected abstract void doHydration(int time, int interval, int avgSize);
	
	/**
	 * check if preview is playing or not 
	 * @return
	 */
	public abstract boolean isPreviewing();
	
	/**
	 * clear buffers
	 */
	public abstract void clear();
	
	/**
	 * get AP list
	 */
	public abstract void getAPList();
	
	protected void onEvent(String event, Object object) {
		if (mListener != null)
		{
			mListener.onEvent(event,object);
		}
	}
	
	public void setCurrentLenzName(String value) {
		ACamera.mCurrentLenzName = value;
	}
	
	public String getCurrentLenzName() {
		return mCurrentLenzName;
	}
	  
	  public abstract void turnOnDecoLED();
	  public abstract void turnOffDecoLED();

	  
	/**
	 * Static and shared by all instances; onLenseDetect writes it before notifying the listener.
	 */
	private static String mCurrentLenzName = null;

	protected void onLenseDetect(String lense_type) {
		// Stored first so a listener reading getCurrentLenzName inside onGetLenseDetect gets the
		// new lens.
		setCurrentLenzName(lense_type);
		Log.v("LENZ", "mCurrentLenzName : " + mCurrentLenzName);
		if (mListener != null){
			mListener.onGetLenseDetect(lense_type);
		}
	}
	
	protected interface ConnectionStateListener{
		public void onConnectionStateChanged(CONNECTION_STATE state); 
	}
	
	/**
	 * Static, and notified by setConnectionState after the camera listener.
	 */
	private static ConnectionStateListener mConnectionStateListener = null;
	public void setConnectionStateListener(ConnectionStateListener listener)
	{
		mConnectionStateListener = listener;
		Log.v("LITE", "setConnectionStateListener, mConnectionStateListener : " + mConnectionStateListener);
	}
	
	
	protected void onUsbConnectionEvent(int state)
	{
		Log.v("SERIAL", "this : "+ this + ", mListener : " + mListener + ", state : " + state);
		if (mListener != null)
		{
			mListener.onUsbConnectionEvent(state);
		}
	}
	
	// polynomial conversion of the measured object temperature
	protected double getBodyTemperature(double objectTemperature){
		// Evaluates a sixth-degree polynomial from the highest power down, then adds
		// objectTemperature once more; with input 0 only the constant term is left, giving
		// -348548.755.
		double temp =0.0;
		
		temp = -0.000125*Math.pow(objectTemperature, 6);
		temp += 0.0283429488*Math.pow(objectTemperature, 5);
		temp += -2.67004808*Math.pow(objectTemperature, 4);
		temp += 133.762569*Math.pow(objectTemperature, 3);
		temp += -3758.41829*Math.pow(objectTemperature, 2);
		temp += 56155.4892*objectTemperature;
		temp += -348548.755;
		temp += objectTemperature;
		
		return temp;
	}
}
