/*
 * Drives LiteCamera over USB against Robolectric's UsbManager and a UVCCamera whose registers and
 * image the test sets beforehand and whose writes it reads back. setUp clears the registers and
 * fills the device memory that the camera downloads on connect; the tests then check the files in
 * a temporary save folder, the USB progress events, keys and lens, preview and shot, hydration,
 * temperatures and the deco LED. tearDown unplugs only when a camera was started, so the
 * connection ends before the folder is deleted.
 */
package com.talvatia.lite.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
	private static final String SERIAL = "A1AHAEFBC00002P";
	private static final String FOLDER = SERIAL + "_20260801_120000";
	/**
	 * Memory addresses passed as a register's pan, and the tilt values the camera writes, are
	 * scaled by this factor; address 0x40 is set at pan 64 * 3600 = 230400.
	 */
	private static final int PAN_TILT_SCALE = 3600;

	private Context mContext;
	private File mSaveFolder;
	private UsbDevice mDevice;
	private RecordingListener mListener;
	private LiteCamera mCamera;

	/** Bytes of the device's memory from address on, as UsbCamera reads them through roll 0x28a1; gives their sum. */
	private static int poke(int address, int... values) {
		int sum = 0;
		for (int i = 0; i < values.length; i++) {
			UVCCamera.setRegister(0x28a1, (address + i) * PAN_TILT_SCALE, values[i]);
			sum += values[i];
		}
		return sum;
	}

	private static int pokeText(int address, String text) {
		int[] values = new int[text.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = text.charAt(i);
		return poke(address, values);
	}

	private static void pokeChecksum(int address, int sum) {
		// The checksum is stored high byte first and cut to 16 bits; a sum of 0x1234 becomes the
		// bytes 0x12 and 0x34.
		poke(address, (sum >> 8) & 0xff, sum & 0xff);
	}

	/** A device whose memory holds a serial, its date, two register records, the LENC tables, one mode and two LEDs. */
	static void fillDeviceMemory(boolean goodSerial) {
		// The serial's checksum sits at 0x7ff6; adding 1 when goodSerial is false makes it
		// disagree with the text, which the bad-checksum test expects to stop the download.
		pokeChecksum(0x7ff6, pokeText(0x40, SERIAL) + (goodSerial ? 0 : 1));
		pokeChecksum(0x7ff8, pokeText(0x20, "20260801") + pokeText(0x28, "120000"));

		// A count of 2 at 0x50 for the records at 0x60 and 0x70. The first becomes cam_reg_02 from
		// its leading 2 and its fifteen following bytes; the second starts with 0xff, and the
		// connect test expects no cam_reg_255 file for it.
		int sum = poke(0x50, 2);
		sum += poke(0x60, 2, 1, 2, 3, 4, 5, 6, 10, 20, 30, 40, 50, 60, 0, 0, 0);
		sum += poke(0x70, 0xff, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9);
		pokeChecksum(0x7ffa, sum);

		// Six LENC tables of 29 bytes from 0x300, table t filled with 0x10 + t, so the second
		// table holds 0x11; the connect test expects six lenc files, and the preview test expects
		// the first line sent to carry 10.
		sum = 0;
		for (int table = 0; table < 6; table++)
			for (int i = 0; i < 29; i++)
				sum += poke(0x300 + 29 * table + i, 0x10 + table);
		sum += poke(0x400, 1);
		// A count of one mode, then its bytes, which the connect test expects as the three
		// register lines of arh_ov7676_mode02_class1.reg.
		sum += poke(0x401, 2, 2, 0x12, 0x34, 0x56, 0x78, 0x9a, 0xbc);
		sum += poke(0x2001, 2);
		// A count of two LED records, which become the two lines of arh_led_strength.txt.
		sum += poke(0x2002, 2, 120, 1, 7, 90, 4);
		pokeChecksum(0x7ffc, sum);
	}

	private static void setMoisture(int value) {
		// The reading is split over four registers, most significant byte first; 10000 is
		// 0x00002710, giving 0x00, 0x00, 0x27 and 0x10.
		int[] pans = {0x08CA0, 39600, 0xA8C0, 46800};
		for (int i = 0; i < 4; i++)
			UVCCamera.setRegister(683, pans[i], (value >> (24 - 8 * i)) & 0xff);
	}

	private static boolean written(int roll, int pan, int tilt) {
		for (int[] write : UVCCamera.getWrites())
			if (write[0] == roll && write[1] == pan && write[2] == tilt)
				return true;
		return false;
	}

	private List<String> usbEvents() {
		List<String> events = new ArrayList<String>();
		for (String line : mListener.lines())
			if (line.startsWith("usb "))
				events.add(line.substring(4));
		return events;
	}

	/** The phone's part: the camera, subclass 2, plugged in with permission. */
	private void plugIn() {
		// The true argument grants permission, so the camera can open the device without asking.
		shadowOf((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mDevice, true);
	}

	private void unplug() {
		shadowOf((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
		// The detach broadcast is sent by hand and the main looper idled so that it is delivered
		// before the test goes on.
		mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() {
		mCamera = LiteCamera.initialize(mContext, mSaveFolder.getPath(), mListener);
	}

	private void connect() {
		plugIn();
		start();
		// The SKIN lens report marks the end of connecting, after the memory download when one
		// runs.
		mListener.await("lens SKIN", 15000);
	}

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mSaveFolder = Files.createTempDirectory("lite").toFile();
		mDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xef, 2, 1, "maker", "camera", "1.0",
				new UsbConfiguration[0], SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return SERIAL;
					}
				});
		mListener = new RecordingListener();
		UVCCamera.clearRegisters();
		fillDeviceMemory(true);
	}

	@After
	public void tearDown() {
		if (mCamera != null)
			unplug();
		Utils.deleteDir(mSaveFolder, true);
	}

	@Test
	public void connectDownloadsTheDeviceData() throws Exception {
		connect();
		// -1 comes first and -2 last, with download steps 1 to 9 between them; the cached test
		// below sees only the two ends.
		assertEquals(Arrays.asList("-1", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-2"), usbEvents());
		assertEquals(CONNECTION_STATE.CONNECTION_STATE_USB, LiteCamera.getConnectionState());

		File folder = new File(mSaveFolder, FOLDER);
		List<String> names = Arrays.asList(mSaveFolder.list());
		assertEquals(Arrays.asList(FOLDER), names);
		assertEquals("[1,2,3,4,5,6,10,20,30,40,50,60,0,0,0]", read(new File(folder, "cam_reg_02")));
		assertFalse(new File(folder, "cam_reg_255").exists());
		for (String lenc : new String[]{"SKIN_nl", "SKIN_pl", "SKIN_uv", "S1_nl", "DENTAL_nl", "DENTAL_uv"})
			assertTrue(lenc, new File(folder, "arh_ov7676_lenc_" + lenc + ".reg").exists());
		assertTrue(read(new File(folder, "arh_ov7676_lenc_SKIN_pl.reg")).startsWith("60 5100 11\r\n60 5101 11\r\n"));
		assertEquals("60 1234 9a\r\n60 12 19\r\n60 5678 bc\r\n", read(new File(folder, "arh_ov7676_mode02_class1.reg")));
		assertEquals("02 120 nl\r\n07 90 uv\r\n", read(new File(folder, "arh_led_strength.txt")));
	}

	@Test
	public void cachedDataSkipsTheDownloadAndAttachConnects() throws Exception {
		// A folder named after the serial and its stored time already exists, so no download is
		// made.
		new File(mSaveFolder, FOLDER).mkdirs();
		start();
		// The camera starts before the device is present, so it connects on the attach broadcast
		// rather than on start.
		plugIn();
		mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
		mListener.await("lens SKIN", 15000);
		assertEquals(Arrays.asList("-1", "-2"), usbEvents());
	}

	@Test
	public void serialWithBadChecksumLeavesNoFolder() throws Exception {
		fillDeviceMemory(false);
		connect();
		// With the serial's checksum wrong only the first event arrives and no folder is written.
		assertEquals(Arrays.asList("-1"), usbEvents());
		assertEquals(0, mSaveFolder.list().length);
	}

	@Test
	public void keysAndLensFollowTheRegistersAndUnplugEndsTheConnection() throws Exception {
		UVCCamera.setRegister(5275, 0, 0x0A05); // 1290, the ear lens
		plugIn();
		start();
		mListener.await("lens S1", 15000);
		assertEquals(CONNECTION_STATE.CONNECTION_STATE_USB, LiteCamera.getConnectionState());

		// Register 577 holds the key state; the camera is expected to report 0x08 as MENU_UP down
		// and 0 as MENU_UP up.
		UVCCamera.setRegister(577, 0, 0x08);
		mListener.await("key KEY_ID_MENU_UP KEY_STATE_DOWN", 5000);
		UVCCamera.setRegister(577, 0, 0);
		mListener.await("key KEY_ID_MENU_UP KEY_STATE_UP", 5000);

		unplug();
		// Unplugging reports the lens as NONE and leaves the connection state disconnected.
		mListener.await("lens NONE", 5000);
		assertEquals(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED, LiteCamera.getConnectionState());
	}

	@Test
	public void previewSendsTheModeAndShotGivesTheLastFrame() throws Exception {
		byte[] image = new byte[640 * 480 * 4];
		Arrays.fill(image, (byte) 0x7f);
		UVCCamera.setImage(image);
		connect();
		mCamera.startPreview(LED.LED_PORE_30);
		mListener.await("preview", 5000);
		// Each register line sent is logged under REG; waiting for the last mode line means every
		// line before it has been sent.
		RecordingListener.await(() -> ShadowLog.getLogsForTag("REG").stream().anyMatch(log -> log.msg.equals("str : 60 5678 bc")), 5000, "mode not sent");
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("REG"))
			if (log.msg.startsWith("str : "))
				sent.add(log.msg.substring(6));
		// One LENC table of 29 lines, then the three mode lines, in that order.
		assertEquals(29 + 3, sent.size());
		assertEquals("60 5100 10", sent.get(0));
		assertEquals(Arrays.asList("60 1234 9a", "60 12 19", "60 5678 bc"), sent.subList(29, 32));
		// LED 2 at the brightness 120 stored for it in the LED records, scaled by the factor.
		assertTrue("brightness of LED 2", written(856, 0, 120 * PAN_TILT_SCALE));
		assertTrue(mCamera.isPreviewing());

		mCamera.takeShot();
		mListener.await("shot", 5000);
		// The shot is encoded PNG, as the magic bytes below show, and decodes at the 640-pixel
		// width of the set image.
		Bitmap shot = BitmapFactory.decodeByteArray(mListener.mLastShot, 0, mListener.mLastShot.length);
		assertEquals(640, shot.getWidth());
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(mListener.mLastShot, 4));
	}

	@Test
	public void hydrationFollowsTheMoistureRegisters() throws Exception {
		setMoisture(10000);
		connect();
		mCamera.doHydration(10, 3, 500);
		mListener.await("hydrationIdle", 5000);
		setMoisture(9);
		mListener.await("hydration 90 114", 10000);
	}

	@Test
	public void hydrationOutOfRangeOrWithoutStartFails() throws Exception {
		setMoisture(20000);
		connect();
		mCamera.doHydration(10, 3, 500);
		// A starting reading of 20000 is rejected at once with -1 for both values.
		mListener.await("hydration -1 -1", 5000);

		setMoisture(10000);
		mCamera.doHydration(10, 3, 500);
		// 40 polls, each slowed by the key timer's reads
		mListener.await("hydration -2 -3", 40000);
	}

	@Test
	public void temperaturesComeFromTheSensorRegisters() throws Exception {
		UVCCamera.setRegister(5761, 817200, 0x7C66);
		UVCCamera.setRegister(5761, 824400, 0x0080);
		UVCCamera.setRegister(5815, 140400, 15458);
		UVCCamera.setRegister(5815, 136800, 14908);
		connect();
		double[] th = mCamera.readTemperatureAndHuminity();
		assertEquals(23.496, th[0], 0.001);
		assertEquals(56.5, th[1], 0.001);
		assertEquals(38.361, mCamera.readBodyTemperature(), 0.001);
		assertEquals(36.016, mCamera.readObjectTemperature(), 0.001);

		// Out-of-range readings give fixed results: -200 for body temperature when the ambient is
		// too low, -300 for both readings when the object is below -40, and 200 for object
		// temperature when the ambient is too high.
		UVCCamera.setRegister(5815, 136800, 14000); // ambient 6.85
		assertEquals(-200, mCamera.readBodyTemperature(), 0);
		UVCCamera.setRegister(5815, 136800, 14908);
		UVCCamera.setRegister(5815, 140400, 1000); // object below -40
		assertEquals(-300, mCamera.readBodyTemperature(), 0);
		assertEquals(-300, mCamera.readObjectTemperature(), 0);
		UVCCamera.setRegister(5815, 136800, 20000); // ambient 126.85
		assertEquals(200, mCamera.readObjectTemperature(), 0);
	}

	@Test
	public void decoLedSetsAndClearsItsBit() throws Exception {
		// The register starts at 0xf0; turning the LED on writes 0x0d and not 0x0f, and turning it
		// off writes 0x0f, so the two differ only in bit 0x02.
		UVCCamera.setRegister(0x241, 0x2a30, 0xf0);
		connect();
		mCamera.turnOnDecoLED();
		assertTrue(written(0x340, 0x2a30, 0x0d * PAN_TILT_SCALE));
		assertFalse(written(0x340, 0x2a30, 0x0f * PAN_TILT_SCALE));
		mCamera.turnOffDecoLED();
		assertTrue(written(0x340, 0x2a30, 0x0f * PAN_TILT_SCALE));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
	}
}
