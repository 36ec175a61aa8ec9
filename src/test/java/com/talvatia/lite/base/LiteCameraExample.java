package com.talvatia.lite.base;

import android.content.Context;

import com.talvatia.lite.standin.WifiCameraStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example, not a test: an app drives the Wi-Fi camera through LiteCamera, here with the
 * camera's stand-in on this machine and Robolectric as the phone. Run it with
 * mvn -B test -Dtest=LiteCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiteCameraExample {

	@Test
	public void run() throws Exception {
		// the host's part: the camera, its address setting and the phone's Wi-Fi
		System.setProperty("lite.camera.host", "127.0.0.1");
		WifiCameraStandIn device = new WifiCameraStandIn("127.0.0.1");
		device.setVersion("2.1");
		device.setSerial("A1AHAEFBC00002P");
		device.setSht("7C66", "0080");
		device.setFrames(Arrays.asList(WifiCameraTest.jpeg(0xff3366cc), WifiCameraTest.jpeg(0xffcc6633)));
		device.start();
		Context context = RuntimeEnvironment.getApplication();
		WifiCameraTest.joinWifi(context);

		// the app's part
		RecordingListener listener = new RecordingListener() {
			@Override
			synchronized boolean add(String line) {
				System.out.println("callback: " + line);
				return super.add(line);
			}
		};
		LiteCamera camera = LiteCamera.initialize(context, context.getCacheDir().getPath(), listener);
		camera.tryConnect(exception -> System.out.println("connection error: " + exception));
		listener.await("event GET_SERIAL A1AHAEFBC00002P", 15000);

		double[] values = camera.readTemperatureAndHuminity();
		System.out.printf("temperature %.2f C, humidity %.2f %%%n", values[0], values[1]);

		camera.startPreview(LED.LED_PORE_30);
		listener.await("preview", 5000);
		System.out.println("preview " + listener.mLastPreview.getWidth() + "x" + listener.mLastPreview.getHeight());
		camera.takeShot();
		listener.await("shot", 5000);
		System.out.println("shot of " + listener.mLastShot.length + " bytes");

		camera.clear();
		device.stop();
	}
}
