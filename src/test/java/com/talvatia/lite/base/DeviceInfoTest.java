/*
 * Checks how DeviceInfo turns a serial string into its fields, how it survives a trip through its
 * JSON text, and what it falls back to for serials that are missing, short or unrecognised. Each
 * test builds its own DeviceInfo objects, so the tests share no state.
 */
package com.talvatia.lite.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void serialIsDecoded() {
		DeviceInfo info = new DeviceInfo("A1AHAEFBC00002P", DeviceInfo.CertificationState.CertificationComplete, 3);
		assertEquals("ACME(International)", info.getCompany());
		assertEquals("APM", info.getProduct());
		assertEquals("223", info.getModel());
		assertEquals(DeviceInfo.ModelType.HAIR, info.getModelType());
		assertEquals(2, info.getSerial());
		assertFalse(info.isUnknownDevice());
		// getProductDate gives a Date, so it goes through a Calendar to compare year, month and
		// day separately; Calendar months count from zero, which is why the month is matched
		// against a Calendar constant.
		Calendar date = Calendar.getInstance();
		date.setTime(info.getProductDate());
		assertEquals(2015, date.get(Calendar.YEAR));
		assertEquals(Calendar.JUNE, date.get(Calendar.MONTH));
		assertEquals(23, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(3, info.getVersion());

		// A lower-case serial through the one-argument constructor: the company and model type
		// still decode, while product and model read UNKNOWN and the serial number -1.
		DeviceInfo other = new DeviceInfo("g1ekaefbc0000x4");
		assertEquals("BRAND ZETA", other.getCompany());
		assertEquals("UNKNOWN", other.getProduct());
		assertEquals("UNKNOWN", other.getModel());
		assertEquals(DeviceInfo.ModelType.FULL, other.getModelType());
		assertEquals(-1, other.getSerial());
	}

	@Test
	public void jsonRoundTripKeepsEveryKey() throws Exception {
		DeviceInfo info = new DeviceInfo("C1BFAEFBC00042P", 1, 7);
		info.setNeedUpdate(true);
		info.setDownloadURL("http://example.invalid/fw.bin");
		// toString is expected to yield JSON text that the JSONObject constructor parses back, so
		// every key written, the update flag and download URL included, must be read again.
		DeviceInfo back = new DeviceInfo(new JSONObject(info.toString()));
		assertEquals("C1BFAEFBC00042P", back.getOrgSerialNumber());
		assertEquals("BRAND BETA", back.getCompany());
		assertEquals(DeviceInfo.ModelType.HAIR3, back.getModelType());
		assertEquals(42, back.getSerial());
		assertEquals(1, back.getCertificationState());
		assertEquals(7, back.getVersion());
		assertTrue(back.isNeedUpdate());
		assertEquals("http://example.invalid/fw.bin", back.getDownloadURL());

		assertFalse(new DeviceInfo("C1BFAEFBC00042P").toJSONObject().has(DeviceInfo.Key.DOWNURL));
	}

	@Test
	public void emptyShortInvalidAndUnknownSerials() throws Exception {
		// null, empty and a four-character serial all count as unusable: the company stays null,
		// the certification state and version passed in drop to -1, and the stored serial becomes
		// fifteen zeros.
		for (String serial : new String[]{null, "", "A1AH"}) {
			DeviceInfo info = new DeviceInfo(serial, 1, 5);
			assertNull(info.getCompany());
			assertEquals(-1, info.getCertificationState());
			assertEquals(-1, info.getVersion());
			assertEquals("000000000000000", info.getOrgSerialNumber());
		}

		DeviceInfo invalid = new DeviceInfo(new JSONObject().put(DeviceInfo.Key.SERAIL, "INVALID_INDEX"));
		assertTrue(invalid.isUnknownDevice());
		assertEquals("000000000000000", invalid.getOrgSerialNumber());
		assertEquals("UNKNOWN", invalid.getCompany());

		assertTrue(new DeviceInfo("00AHAEFBC00002P").isUnknownDevice());

		// A version in the JSON is not kept when no serial comes with it.
		DeviceInfo noSerial = new DeviceInfo(new JSONObject().put(DeviceInfo.Key.VERSION, 4));
		assertEquals(-1, noSerial.getVersion());
	}
}
