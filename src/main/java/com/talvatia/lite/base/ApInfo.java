package com.talvatia.lite.base;

/**
 * One access point from the camera's scan list, handed to the app in the AP_LIST event.
 */
public class ApInfo {
	private String mSsid = null;
	private String mEncryption = null;
	private String mSignalQuality = null;

	public String getSsid() {
		return mSsid;
	}

	public void setSsid(String ssid) {
		mSsid = ssid;
	}

	public String getEncryption() {
		return mEncryption;
	}

	public void setEncryption(String encryption) {
		mEncryption = encryption;
	}

	public String getSignalQuality() {
		return mSignalQuality;
	}

	public void setSignalQuality(String signalQuality) {
		mSignalQuality = signalQuality;
	}

	@Override
	public String toString() {
		return "ApInfo{ssid=" + mSsid + ", encryption=" + mEncryption + ", quality=" + mSignalQuality + "}";
	}
}
