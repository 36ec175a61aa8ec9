/*
 * Exercises LitePreference against Robolectric's SharedPreferences: the saved device list, the
 * current, previous and not-notified devices, per-group analysis flags, typed values with clear,
 * and moving entries out of an older preferences file. Several tests begin by asserting an empty
 * store, relying on Robolectric giving each test a fresh application.
 */
package com.talvatia.lite.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LitePreferenceTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void savedDeviceList() {
		assertTrue(LitePreference.getDeviceInfoList(mContext).isEmpty());
		LitePreference.addDeviceInfo(mContext, new DeviceInfo("A1AHAEFBC00001P"));
		LitePreference.addDeviceInfo(mContext, new DeviceInfo("B1AHAEFBC00002P"));
		assertEquals(2, LitePreference.getDeviceInfoList(mContext).size());

		// Index 5 is past the two entries, so nothing is removed and both come back; an
		// out-of-range index is not an error.
		assertEquals(2, LitePreference.removeDeviceInfo(mContext, 5).size());
		// Index 0 drops the first device added; the company check that follows confirms the second
		// one is the one left in storage.
		ArrayList<DeviceInfo> left = LitePreference.removeDeviceInfo(mContext, 0);
		assertEquals(1, left.size());
		assertEquals("BRAND ALPHA", LitePreference.getDeviceInfoList(mContext).get(0).getCompany());

		LitePreference.setDeviceInfoList(mContext, new ArrayList<DeviceInfo>());
		assertTrue(LitePreference.getDeviceInfoList(mContext).isEmpty());
		LitePreference.addDeviceInfo(mContext, new DeviceInfo("A1AHAEFBC00001P"));
		// null empties the saved list just as an empty list does.
		LitePreference.setDeviceInfoList(mContext, null);
		assertTrue(LitePreference.getDeviceInfoList(mContext).isEmpty());
	}

	@Test
	public void currentPreviousAndNotNotifiedDevices() {
		assertNull(LitePreference.getCurrentDevice(mContext));
		LitePreference.setCurrentDevice(mContext, new DeviceInfo("A1AHAEFBC00001P"));
		LitePreference.setPrevDevice(mContext, new DeviceInfo("A1AHAEFBC00002P"));
		LitePreference.setNotNoticationedDevice(mContext, new DeviceInfo("A1AHAEFBC00003P"));
		assertEquals(1, LitePreference.getCurrentDevice(mContext).getSerial());
		assertEquals(2, LitePreference.getPrevDevice(mContext).getSerial());
		assertEquals(3, LitePreference.getNotNoticationedDevice(mContext).getSerial());

		// Storing null clears each device, so each getter returns null again as before anything
		// was set.
		LitePreference.setCurrentDevice(mContext, null);
		LitePreference.setPrevDevice(mContext, null);
		LitePreference.setNotNoticationedDevice(mContext, null);
		assertNull(LitePreference.getCurrentDevice(mContext));
		assertNull(LitePreference.getPrevDevice(mContext));
		assertNull(LitePreference.getNotNoticationedDevice(mContext));
	}

	@Test
	public void analysisTogglesPerRunningType() {
		// Analysis flags default to true; group 1, mode 6 is stored under USE_HAIR_PORE_202, which
		// is read back directly below.
		assertTrue(LitePreference.getUseAnalysis(mContext, 1, 6));
		LitePreference.setUseAnalysis(mContext, 1, 6, false);
		assertFalse(LitePreference.getUseAnalysis(mContext, 1, 6));
		assertFalse(LitePreference.getBoolean(mContext, LitePreference.PrefKey.USE_HAIR_PORE_202, true));
		assertTrue(LitePreference.getUseAnalysis(mContext, 2, 1));
		// Group 2 has four analyses, modes 0 to 3, so mode 4 runs past its table and throws rather
		// than returning a default.
		try {
			LitePreference.getUseAnalysis(mContext, 2, 4);
			throw new AssertionError("hair3 has four analyses");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void typedValuesAndClear() {
		LitePreference.setInt(mContext, LitePreference.PrefKey.RUNNING_MODE, 2);
		LitePreference.setFloat(mContext, "SCALE", 1.5f);
		LitePreference.setString(mContext, LitePreference.PrefKey.LANGUAGE, "ko");
		LitePreference.setBoolean(mContext, LitePreference.PrefKey.USE_CROP, true);
		// A second setInt on the same key replaces the first value.
		LitePreference.setInt(mContext, LitePreference.PrefKey.RUNNING_MODE, 3);
		assertEquals(3, LitePreference.getInt(mContext, LitePreference.PrefKey.RUNNING_MODE, 0));
		assertEquals(1.5f, LitePreference.getFloat(mContext, "SCALE", 0f), 0f);
		assertEquals("ko", LitePreference.getString(mContext, LitePreference.PrefKey.LANGUAGE, null));
		assertTrue(LitePreference.getBoolean(mContext, LitePreference.PrefKey.USE_CROP, false));

		// clear removes every key, so the getters fall back to the defaults passed to them.
		LitePreference.clear(mContext);
		assertEquals(-1, LitePreference.getInt(mContext, LitePreference.PrefKey.RUNNING_MODE, -1));
		assertNull(LitePreference.getString(mContext, LitePreference.PrefKey.LANGUAGE, null));
	}

	@Test
	public void testDummyThenPatchMovesTheOldEntries() {
		// The older file that the patch reads from. It is written only after doTestDummy, because
		// the dummy clears the current store and fills it with two sample devices and
		// AUTO_DOWNLOAD on, which the asserts below check.
		SharedPreferences old = mContext.getSharedPreferences("Solutionist", Context.MODE_PRIVATE);
		LitePreference.setString(mContext, LitePreference.PrefKey.LANGUAGE, "ko");
		LitePreference.doTestDummy(mContext);
		old.edit().putString(LitePreference.PrefKey.LANGUAGE, "en").putInt(LitePreference.PrefKey.SKIN_TYPE, 1).putFloat("OLD_FLOAT", 2f).commit();

		assertEquals(2, LitePreference.getDeviceInfoList(mContext).size());
		assertEquals("BRAND DELTA", LitePreference.getDeviceInfoList(mContext).get(0).getCompany());
		assertEquals(1, LitePreference.getDeviceInfoList(mContext).get(0).getCertificationState());
		assertTrue(LitePreference.getBoolean(mContext, LitePreference.PrefKey.AUTO_DOWNLOAD, false));
		assertNull("the dummy starts from a cleared file", LitePreference.getString(mContext, LitePreference.PrefKey.LANGUAGE, null));

		// The patch copies LANGUAGE and SKIN_TYPE from the old file over the current values, turns
		// AUTO_UPDATE on and SHOW_REMOTE off, does not carry OLD_FLOAT across, and leaves the old
		// file empty.
		LitePreference.doPatchOldPreferenceData(mContext);
		assertTrue(LitePreference.getBoolean(mContext, LitePreference.PrefKey.AUTO_UPDATE, false));
		assertFalse(LitePreference.getBoolean(mContext, LitePreference.PrefKey.SHOW_REMOTE, true));
		assertEquals("en", LitePreference.getString(mContext, LitePreference.PrefKey.LANGUAGE, null));
		assertEquals(1, LitePreference.getInt(mContext, LitePreference.PrefKey.SKIN_TYPE, 0));
		assertEquals(0f, LitePreference.getFloat(mContext, "OLD_FLOAT", 0f), 0f);
		assertTrue(old.getAll().isEmpty());
	}
}
