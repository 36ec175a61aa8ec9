package com.talvatia.lite.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talvatia.lite.standin.WifiCameraStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {
	private static final String HOST = WifiDirectCamera.DOMAIN;

	private WifiCameraStandIn mDevice;
	private RecordingListener mListener;
	private LiteCamera mCamera;

	/**
	 * A 32x24 frame of one colour, so a preview can be matched by its width and a shot by its
	 * bytes.
	 */
	static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The phone's part: a Wi-Fi connection with an SSID and a link speed above 0. */
	static void joinWifi(Context context) {
		joinWifi(context, "LiteCam_01");
	}

	static void joinWifi(Context context, String ssid) {
		// Calling this again with another SSID is what drives the reconnect test below.
		WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes()).build();
		info.setLinkSpeed(54);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Before
	public void setUp() throws Exception {
		assertEquals("tests point the camera at this machine", "127.0.0.1", HOST);
		mDevice = new WifiCameraStandIn(HOST);
		mDevice.setVersion("2.1");
		// Given in lower case; the GET_SERIAL event reports it in upper case, as connect awaits.
		mDevice.setSerial("a1ahaefbc00002p");
		mDevice.setSht("7C66", "0080");
		mDevice.setMlx("3A3C", "3C62");
		mDevice.setFrames(Arrays.asList(jpeg(0xffff0000), jpeg(0xff00ff00)));
		mDevice.setMac("00:11:22:33:44:55");
		// Three cells; the AP test expects two entries, without the second cell, with the quotes
		// and space dropped from the first ESSID and WPA2 PSK given as psk2.
		mDevice.setApList("Cell 01 - Address: 00:11:22:33:44:55\n ESSID:\"Home Net\"\n Signal: -50 dBm Quality: 55/70\n Encryption: WPA2 PSK\n"
				+ "Cell 02 - Address: 00:11:22:33:44:56\n ESSID:\"Caf\u00e9\"\n Signal: -70 dBm Quality: 30/70\n Encryption: WEP\n"
				+ "Cell 03 - Address: 00:11:22:33:44:57\n ESSID:\"Open\"\n Signal: -60 dBm Quality: 40/70\n Encryption: none\n");
		Context context = RuntimeEnvironment.getApplication();
		joinWifi(context);
		mListener = new RecordingListener();
		mCamera = LiteCamera.initialize(context, context.getCacheDir().getPath(), mListener);
	}

	@After
	public void tearDown() throws Exception {
		mCamera.clear();
		mDevice.stop();
		// let the closed connection's reader thread finish before the next test
		Thread.sleep(300);
	}

	private void connect() throws Exception {
		mDevice.start();
		mCamera.tryConnect();
		// The serial event is taken as the sign that connecting has finished.
		mListener.await("event GET_SERIAL A1AHAEFBC00002P", 15000);
	}

	private void awaitSerials(int count) {
		// Counts serial events, one per completed connection, to tell how many reconnects have
		// happened.
		RecordingListener.await(() -> Collections.frequency(mListener.lines(), "event GET_SERIAL A1AHAEFBC00002P") == count, 15000, "" + mListener.lines());
	}

	/** Each pass of the ping loop logs one "str : " line. */
	private static int pingPasses() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DIRECT"))
			if (item.msg.startsWith("str : "))
				count++;
		return count;
	}

	private static String readLine(Socket socket) throws Exception {
		return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
	}

	@Test
	public void connectGivesStatesVersionAndSerialAndClearDisconnects() throws Exception {
		connect();
		List<String> lines = mListener.lines();
		// indexOf gives -1 for a missing line, so a missing CONNECTING still passes, while a
		// missing WIFI fails the check.
		assertTrue(lines.toString(), lines.indexOf("connection CONNECTION_STATE_WIFI_CONNECTING") < lines.indexOf("connection CONNECTION_STATE_WIFI"));
		assertTrue(lines.contains("event GET_VERSION 2.1"));
		assertEquals(CONNECTION_STATE.CONNECTION_STATE_WIFI, LiteCamera.getConnectionState());

		mCamera.clear();
		assertEquals(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED, LiteCamera.getConnectionState());
		Thread.sleep(300);
		try (Socket other = new Socket(HOST, 5000)) {
			// After clear, a second client reads FFFFFF, the greeting given while no phone holds
			// the camera; a held camera greets with AAAAAA instead.
			assertTrue("the camera is free again", readLine(other).contains("FFFFFF"));
		}
	}

	@Test
	public void reconnectAfterClearRunsOnePingLoop() throws Exception {
		connect();
		int passes = pingPasses();
		// Waits for a fresh ping pass, so the old loop is in its sleep when clear runs.
		RecordingListener.await(() -> pingPasses() > passes, 3000, "no ping pass");
		// the old loop now sleeps for a second
		mCamera.clear();
		Thread.sleep(100);
		mCamera.tryConnect();
		awaitSerials(2);
		int before = pingPasses();
		Thread.sleep(3000);
		// Over 3 seconds one loop logs about three passes; a second loop left running would about
		// double that.
		assertTrue("one pass a second", pingPasses() - before <= 3);
	}

	@Test
	public void everyNewSsidReconnectsAndAClosedSocketToo() throws Exception {
		connect();
		Context context = RuntimeEnvironment.getApplication();
		joinWifi(context, "LiteCam_02");
		awaitSerials(2);
		joinWifi(context, "LiteCam_03");
		awaitSerials(3);

		// A socket closed from the device side makes the camera reconnect by itself, giving the
		// fourth serial event.
		mDevice.closeConnection();
		awaitSerials(4);
		assertEquals(CONNECTION_STATE.CONNECTION_STATE_WIFI, LiteCamera.getConnectionState());
	}

	@Test
	public void connectWithoutDeviceReportsTheError() throws Exception {
		List<Exception> errors = new CopyOnWriteArrayList<Exception>();
		mCamera.tryConnect(errors::add);
		mListener.await("connection CONNECTION_STATE_CONNECT_FAILED", 20000);
		assertEquals(1, errors.size());
	}

	@Test
	public void takesTheCameraOverFromAnotherPhoneAndDisconnects() throws Exception {
		mDevice.start();
		// Another client holds the camera first; tryConnect takes over, reporting
		// ALREADY_CONNECTED, and the other client reads CLOSE_BY_CONNECT_REQ before its stream
		// ends.
		try (Socket other = new Socket(HOST, 5000)) {
			BufferedReader otherReader = new BufferedReader(new InputStreamReader(other.getInputStream()));
			assertTrue(otherReader.readLine().contains("FFFFFF"));
			mCamera.tryConnect();
			mListener.await("connection CONNECTION_TRY_CONNECT_ALREADY_CONNECTED", 15000);
			mListener.await("event GET_VERSION 2.1", 10000);
			assertEquals(CONNECTION_STATE.CONNECTION_STATE_WIFI, LiteCamera.getConnectionState());
			List<String> seen = new ArrayList<String>();
			for (String line; (line = otherReader.readLine()) != null; )
				seen.add(line);
			assertTrue(seen.toString(), seen.toString().contains("CLOSE_BY_CONNECT_REQ"));
		}
		mCamera.disconnectCurrentSocket();
		mListener.await("connection CONNECTION_STATE_CONNECT_FAILED", 5000);
	}

	@Test
	public void anotherPhoneTakesTheCameraOver() throws Exception {
		connect();
		try (Socket other = new Socket(HOST, 5000)) {
			// The phone is told of the newcomer's request, and the newcomer's CONNECT_REQ line
			// then pushes the phone off.
			assertTrue(readLine(other).contains("AAAAAA"));
			mListener.await("connection CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE", 5000);
			other.getOutputStream().write("00000001,CONNECT_REQ".getBytes());
			mListener.await("connection CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE", 5000);
		}
	}

	@Test
	public void previewGivesBitmapsAndShotGivesTheSnapshot() throws Exception {
		mCamera.startPreview(LED.LED_PORE_30);
		// Before tryConnect, startPreview only raises a ReconnectMessage event.
		assertTrue("no preview before tryConnect", mListener.has("event ReconnectMessage"));
		connect();
		mCamera.startPreview(LED.LED_PORE_30);
		mListener.await("previewReady", 5000);
		mListener.await("preview", 5000);
		assertEquals(32, mListener.mLastPreview.getWidth());
		// LED_PORE_30 reaches the device as this query.
		assertTrue(mDevice.getQueries().contains("MD:02,PV:1,RS:0,MS:0"));

		mCamera.takeShot();
		mListener.await("shot", 5000);
		// The shot is the first frame's JPEG bytes unchanged, and previewing has stopped once the
		// shot arrives.
		assertTrue(Arrays.equals(jpeg(0xffff0000), mListener.mLastShot));
		assertTrue(!mCamera.isPreviewing());
	}

	@Test
	public void temperaturesComeFromTheSensorValues() throws Exception {
		connect();
		double[] th = mCamera.readTemperatureAndHuminity();
		assertEquals(23.496, th[0], 0.001);
		assertEquals(56.5, th[1], 0.001);
		assertEquals(38.364, mCamera.readBodyTemperature(), 0.001);
		assertEquals(36.016, mCamera.readObjectTemperature(), 0.001);

		mDevice.setMlx("3700", "3C62"); // ambient 8.45
		assertEquals(-200, mCamera.readBodyTemperature(), 0);
		mDevice.setMlx("3A3C", "1000"); // object below -40
		assertEquals(-300, mCamera.readBodyTemperature(), 0);
		assertEquals(-300, mCamera.readObjectTemperature(), 0);
		mDevice.setMlx("4E20", "3C62"); // ambient 126.85
		assertEquals(200, mCamera.readObjectTemperature(), 0);
	}

	@Test
	public void hydrationComesFromTheTwoReadings() throws Exception {
		mDevice.setMoisture(5000, 2000);
		connect();
		mCamera.doHydration(10, 3, 500);
		mListener.await("hydrationIdle", 5000);
		mListener.await("hydration 20 25", 5000);
	}

	@Test
	public void hydrationWithoutAnswerFails() throws Exception {
		connect();
		mCamera.doHydration(10, 1, 100);
		mListener.await("hydration -2 -2", 10000);
		assertTrue(!mListener.has("hydrationIdle"));
	}

	@Test
	public void keysAndLensFollowTheDeviceLines() throws Exception {
		connect();
		// Device lines are a sequence number, a comma and fields; CB:1 is reported as MENU_CAMERA
		// down and CB:0 as up.
		mDevice.send("00000020,CB:1,AC:0,MU:0,MD:0,MS:0");
		mListener.await("key KEY_ID_MENU_CAMERA KEY_STATE_DOWN", 5000);
		mDevice.send("00000021,CB:0,AC:0,MU:0,MD:0,MS:0");
		mListener.await("key KEY_ID_MENU_CAMERA KEY_STATE_UP", 5000);

		// ARH_LENSE:2 is reported as the hair lens, and UVC:OFFLINE resets the lens to NONE.
		mDevice.send("00000022,ARH_LENSE:2");
		mListener.await("lens HAIR", 5000);
		assertEquals("HAIR", mCamera.getCurrentLenzName());
		mDevice.send("00000023,UVC:OFFLINE");
		mListener.await("lens NONE", 5000);
	}

	@Test
	public void accessPointsAreListedAndJoined() throws Exception {
		connect();
		mCamera.queryApScan();
		mListener.await("event AP_START", 5000);
		mListener.await("event AP_LIST", 5000);
		@SuppressWarnings("unchecked")
		List<ApInfo> list = (List<ApInfo>) mListener.mLastEventArgument;
		assertEquals(2, list.size());
		assertEquals("HomeNet", list.get(0).getSsid());
		assertEquals("psk2", list.get(0).getEncryption());
		assertEquals("55", list.get(0).getSignalQuality());
		assertEquals("none", list.get(1).getEncryption());

		// Joining is confirmed by an AP_CONNECTED event carrying the SSID.
		mCamera.sendWiFiInfo("HomeNet", "secret", "psk2");
		mListener.await("event AP_CONNECTED HomeNet", 5000);
	}

	@Test
	public void decoLedReachesTheDevice() throws Exception {
		connect();
		mCamera.turnOnDecoLED();
		mCamera.turnOffDecoLED();
		// Each call is expected to reach the device as five queries; this waits for five of one
		// kind, then expects five of the other.
		RecordingListener.await(() -> Collections.frequency(mDevice.getQueries(), "DECO_LED_CONTROL:0") == 5, 10000, "" + mDevice.getQueries());
		assertEquals(5, Collections.frequency(mDevice.getQueries(), "DECO_LED_CONTROL:1"));
	}
}
