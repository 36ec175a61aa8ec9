/*
 * Exposes one shared camera object that forwards preview, capture, sensor reads, LED and hydration
 * requests to either a USB camera or a Wi-Fi Direct camera. Both cameras are built in the private
 * constructor, which is reached through initialize and then getInstance, and the Wi-Fi camera
 * starts as the active target. A connection-state listener registered in the constructor swaps the
 * active target as states arrive, and USB takes precedence over Wi-Fi. Socket, access-point and
 * Wi-Fi connect calls always go to the Wi-Fi camera whichever target is active, and
 * connectUsbCamera always goes to the USB camera.
 */
package com.talvatia.lite.base;

import android.content.Context;

import java.util.Timer;

public class LiteCamera extends ACamera {
    /**
     * Log reads this before every write, so setLogOn(false) silences all logging through that
     * class.
     */
    public static boolean USE_LOG = true;

    /**
     * Only forwarded while the Wi-Fi camera is the active target; after a switch to USB or after
     * clear, the call does nothing.
     */
    public void sendWiFiInfo(String ssid, String password, String encryption) {
        if (mCurrentConnectCamera == mWifiCamera)
            mWifiCamera.sendWiFiInfo(ssid, password, encryption);
    }

    public enum SKIN_TYPE {
        SKIN_TYPE_ASIAN, SKIN_TYPE_EUROPEAN
    }

    private UsbCamera mUsbCamera = null;
    private WifiDirectCamera mWifiCamera = null;

    /**
     * Target of every forwarded camera call. It is null after clear drops the Wi-Fi camera, and
     * then reads return null or 0.0 and commands do nothing.
     */
    private ACamera mCurrentConnectCamera = null;

    private Context mApplicationContext = null;

    private String mWifiName = null, mSerial = null;

    private Timer mDummyTimer = null;

    public static final String DOMAIN = "192.168.1.1";
    boolean isUVC_CONNECTION = true;

    private static LiteCamera mThis = null;

    private LiteCamera(Context context, String saveParentFolder) {
        mUsbCamera = new UsbCamera(context, saveParentFolder);
        mWifiCamera = new WifiDirectCamera(context);
        Log.v("LITE", "mWifiCamera : " + mWifiCamera);
        mCurrentConnectCamera = mWifiCamera;
        setConnectionStateListener(new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(CONNECTION_STATE state) {
                Log.v("LITEUSBON", "onConnectionStateChanged, state : " + state);
                switch (state) {
                    case CONNECTION_STATE_USB:
                        mCurrentConnectCamera = mUsbCamera;
                        break;
                    case CONNECTION_STATE_WIFI:
                        // A Wi-Fi event does not displace USB: if the reported connection state is
                        // still USB, the USB camera stays active.
                        if (LiteCamera.getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_USB) {
                            mCurrentConnectCamera = mWifiCamera;
                        }
                        break;
                    // Reconnecting while already connected closes the earlier Wi-Fi socket and
                    // leaves the active target unchanged.
                    case CONNECTION_TRY_CONNECT_ALREADY_CONNECTED:
                        disconnectPrevSocket();
                        break;
                    // Any other state falls back to the Wi-Fi camera.
                    default:
                        mCurrentConnectCamera = mWifiCamera;
                        break;
                }

                Log.v("LITE", "setConnectionState, state : " + state + ", change mCurrentConnectCamera : " + mCurrentConnectCamera);

            }
        });
    }

    public static void setLogOn(boolean useLog) {
        USE_LOG = useLog;
    }

    /**
     * Each call builds a new instance and replaces the stored one, so getInstance no longer
     * returns objects from an earlier call. A null listener skips setCameraListener.
     */
    public static LiteCamera initialize(Context context, String saveParentFolder, ACameraListener listener) {
        mThis = new LiteCamera(context, saveParentFolder);
        if (listener != null) {
            Log.v("SERIAL", "set listener");
            mThis.setCameraListener(listener);
        }
        return mThis;
    }

    /**
     * Returns null until initialize has run once; a non-null listener is passed to
     * setCameraListener on the existing instance.
     */
    public static LiteCamera getInstance(ACameraListener listener) {
        if (mThis == null)
            return null;
        if (listener != null) {
            mThis.setCameraListener(listener);
        }
        return mThis;
    }

    @Override
    public double[] readTemperatureAndHuminity() {
        if (mCurrentConnectCamera != null)
            return mCurrentConnectCamera.readTemperatureAndHuminity();
        return null;
    }

    @Override
    public double readBodyTemperature() {
        if (mCurrentConnectCamera != null)
            return mCurrentConnectCamera.readBodyTemperature();
        return 0.0;
    }

    @Override
    public double readObjectTemperature() {
        if (mCurrentConnectCamera != null)
            return mCurrentConnectCamera.readObjectTemperature();
        return 0.0;
    }

    @Override
    public void startPreview(int led) {
        Log.v("CAM", "mCurrentConnectCamera : " + mCurrentConnectCamera + ", led : " + led);
        if (mCurrentConnectCamera != null)
            mCurrentConnectCamera.startPreview(led);
    }

    @Override
    public void stopPreview() {
        if (mCurrentConnectCamera != null)
            mCurrentConnectCamera.stopPreview();
    }

    @Override
    public void takeShot() {
        if (mCurrentConnectCamera != null)
            mCurrentConnectCamera.takeShot();
    }

    @Override
    public void doHydration(int userAge, int tryCount, int timeOutInMills) {
        if (mCurrentConnectCamera != null)
            mCurrentConnectCamera.doHydration(userAge, tryCount, timeOutInMills);
    }

    @Override
    public void turnOnDecoLED() {
        if (mCurrentConnectCamera != null)
            mCurrentConnectCamera.turnOnDecoLED();
    }

    @Override
    public void turnOffDecoLED() {
        if (mCurrentConnectCamera != null)
            mCurrentConnectCamera.turnOffDecoLED();
    }

    public void disconnectPrevSocket() {
        if (mWifiCamera != null) {
            mWifiCamera.disconnectPrevSocket();
        }
    }

    public void disconnectCurrentSocket() {
        if (mWifiCamera != null) {
            mWifiCamera.disconnectCurrentSocket();
        }
    }

    @Override
    public void clear() {
        // Only a Wi-Fi target is cleared and dropped. When USB is active the call does nothing, so
        // the USB camera stays the target.
        if (mCurrentConnectCamera != null && mCurrentConnectCamera instanceof WifiDirectCamera) {
            mCurrentConnectCamera.clear();
            mCurrentConnectCamera = null;
        }
    }

    // wifi connction
    public void tryConnect(ExceptionListener listener) {
        if (mWifiCamera != null) {
            mWifiCamera.tryConnect(listener);
        }
    }

    public void tryConnect() {
        if (mWifiCamera != null) {
            mWifiCamera.tryConnect(null);
        }
    }

    @Override
    public boolean isPreviewing() {
        // clear() may have dropped the current camera
        return mCurrentConnectCamera != null && mCurrentConnectCamera.isPreviewing();
    }

    public static final String PORE = "Pore";
    public static final String WRINKLE = "Wrinkle";
    public static final String MELANIN = "Melanin";
    public static final String HEMOGLOBIN = "Hemoglobin";
    public static final String ACNE = "Acne";
    public static final String SEBUM_U = "Sebum_U";
    public static final String SEBUM_T = "Sebum_T";
    public static final String SEBUM = "Sebum";
    public static final String HYDRATION = "Hydration";

    public void connectUsbCamera() {
        if (mUsbCamera != null) {
            mUsbCamera.connectCamera();
        }
    }


    @Override
    public void getAPList() {
        if (mWifiCamera != null) {
            mWifiCamera.getAPList();
        }
    }

    /**
     * Sends an access-point scan query only while Wi-Fi is the active target, unlike getAPList,
     * which always goes to the Wi-Fi camera.
     */
    public void queryApScan() {
        if (mCurrentConnectCamera == mWifiCamera)
            mWifiCamera.doQuery("APSCAN_REQ", false);
    }

}
