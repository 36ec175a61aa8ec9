/*
 * Stores app settings and remembered devices in the private "LITE" shared-preferences file,
 * through static helpers that each open the file from the given Context. The device list is kept
 * as one JSON array string, so addDeviceInfo and removeDeviceInfo read the whole list, change it
 * and write it back. The current, previous and not-notified devices are each kept as one JSON
 * object string. Typed getters and setters take keys such as those in PrefKey, and getUseAnalysis
 * maps a running type and an analysis index onto the key table. doPatchOldPreferenceData moves
 * values out of a separate "Solutionist" file into this one and then empties that file.
 */
package com.talvatia.lite.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LitePreference {
	private static final String PREF_NAME = "LITE";
	private static final String KEY_DEVICES = "DEVICES";
	private static final String KEY_CURRENT_DEVICE = "CURRENT_DEVICE";
	private static final String KEY_PREV_DEVICE = "PREV_DEVICE";
	private static final String KEY_DEVICE_FILTER = "DEVICE_FILTER";
	private static final String KEY_NOT_NOTIFICATIONED_DEVICE = "NOT_NOTIFICATIONED_DEVICE";
	
	public class PrefKey {
		public static final String COLOR_FILTER = "COLOR_FILTER";
		public static final String SKIN_TYPE = "SKIN_TYPE";
		public static final String SKIN_BG="SKIN_BG";
		public static final String HAIR2_BG="HAIR2_BG";
		public static final String HAIR3_BG="HAIR3_BG";
		
		public static final String USE_ALGO = "USE_ALGORITHM";
		public static final String AUTO_ANALYSIS = "USE_AUTO_ANALYSIS";
		public static final String AUTO_UPDATE = "AUTO_UPDATE";
		public static final String AUTO_DOWNLOAD = "AUTO_DOWNLOAD";
		public static final String LANGUAGE = "LANGUAGE";
		public static final String DEVICE_SLEEP = "DEVICE_SLEEP";
		public static final String SHOW_REMOTE = "SHOW_REMOTE";
		public static final String RUNNING_MODE = "RUNNING_MODE";
		
		// Skin
		public static final String USE_HYDRATION = "USE_HYDRATION";
		public static final String USE_SEBUM = "USE_SEBUM";
		public static final String USE_PORE = "USE_PORE";
		public static final String USE_MELANIN = "USE_MELANIN";
		public static final String USE_ACNE = "USE_ACNE";
		public static final String USE_WRINKLE = "USE_WRINKLE";
		public static final String USE_SENSITIVITY = "USE_SENSITIVITY";
		
		// hair
		public static final String USE_HAIR_LOSS_202 = "USE_HAIR_LOSS_202";
		public static final String USE_HAIR_SCALP_202 = "USE_HAIR_SCALP_202";
		public static final String USE_HAIR_DENSITY_202 = "USE_HAIR_DENSITY_202";
		public static final String USE_KERATIN_202 = "USE_KERATIN_202";
		public static final String USE_EXPOSURE_SCALP_202 = "USE_EXPOSURE_SCALP_202";
		public static final String USE_HAIR_THICKNESS_202 = "USE_HAIR_THICKNESS_202";
		public static final String USE_HAIR_PORE_202 = "USE_HAIR_PORE_202";
		
		public static final String USE_HAIR_LOSS_203 = "USE_HAIR_LOSS_203";
		public static final String USE_HAIR_PORE_203 = "USE_HAIR_PORE_203";
		public static final String USE_HAIR_THICKNESS_203 = "USE_HAIR_THICKNESS_203";
		public static final String USE_CUTICLE_203 = "USE_CUTICLE_203";
		
		public static final String USE_CROP = "USE_CROP";
		
		public static final String USE_WIFI_DIRECT = "USE_WIFI_DIRECT";
	}
	
	/**
	 * The row is the running type and the column is the analysis index. Row 0 holds the skin keys
	 * and rows 1 and 2 hold the hair keys, so valid indices are 0 to 6 for rows 0 and 1, and 0 to
	 * 3 for row 2. Anything outside those ranges throws ArrayIndexOutOfBoundsException. For
	 * example, (1, 3) selects USE_KERATIN_202.
	 */
	private static String mAnalysisMenuKeys[][] = {
		{PrefKey.USE_HYDRATION, PrefKey.USE_SEBUM, PrefKey.USE_PORE, PrefKey.USE_MELANIN, PrefKey.USE_ACNE, PrefKey.USE_WRINKLE, PrefKey.USE_SENSITIVITY},
		{PrefKey.USE_HAIR_LOSS_202, PrefKey.USE_HAIR_SCALP_202, PrefKey.USE_HAIR_DENSITY_202, PrefKey.USE_KERATIN_202, PrefKey.USE_EXPOSURE_SCALP_202, PrefKey.USE_HAIR_THICKNESS_202, PrefKey.USE_HAIR_PORE_202},
		{PrefKey.USE_HAIR_LOSS_203, PrefKey.USE_HAIR_PORE_203, PrefKey.USE_HAIR_THICKNESS_203, PrefKey.USE_CUTICLE_203},
	};
	
	/**
	 * Wipes every key in the "LITE" file, including the device list and the saved devices; the
	 * "Solutionist" file is untouched.
	 */
	public static void clear(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
		editor.apply();
	}
	
	/**
	 * Returns an empty list when nothing is stored. If parsing fails part way, the devices read
	 * before the failure are still returned and the error is only printed.
	 */
	public static ArrayList<DeviceInfo> getDeviceInfoList(Context context)
	{
		ArrayList<DeviceInfo> infos = new ArrayList<DeviceInfo>();
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String infosString = pref.getString(KEY_DEVICES, null);
		if(infosString==null)
			return infos;
		
		try {
			JSONArray array = new JSONArray(infosString);
			for(int index=0;index<array.length();index++)
			{
				DeviceInfo info = new DeviceInfo(array.getJSONObject(index));
				infos.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return infos;
	}
	
	/**
	 * A null list removes the stored array, so getDeviceInfoList then returns an empty list. An
	 * empty list stores "[]", which also reads back as an empty list.
	 */
	public static void setDeviceInfoList(Context context, ArrayList<DeviceInfo> list)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(KEY_DEVICES);
		JSONArray array = new JSONArray();
		if(list!=null) {
			for(int index=0;index<list.size();index++)
			{
				DeviceInfo info = list.get(index);
				array.put(info.toJSONObject());
			}
			
			editor.putString(KEY_DEVICES, array.toString());
		}
		
		editor.commit();
		editor.apply();
	}
	
	// save current device
	public static void setCurrentDevice(Context context, DeviceInfo info)
	{
		Log.v("DEV", "setCurrent, info : " + info);
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Passing null forgets the current device, so getCurrentDevice then returns null.
		if(info==null)
			editor.remove(KEY_CURRENT_DEVICE);
		else
			editor.putString(KEY_CURRENT_DEVICE, info.toJSONObject().toString());
		// Only commit is used here; it writes before returning and reports success, and that
		// result is ignored.
		editor.commit();
	}
	
	// get current device
	public static DeviceInfo getCurrentDevice(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Log.v("DEV", "pref.contains(KEY_CURRENT_DEVICE) : " + pref.contains(KEY_CURRENT_DEVICE));
		// Returns null both when no device is saved and when the stored text does not parse; a
		// parse failure is only logged.
		if(pref.contains(KEY_CURRENT_DEVICE))
		{
			try 
			{
				return new DeviceInfo( new JSONObject(pref.getString(KEY_CURRENT_DEVICE, null)) );
			} 
			catch (Exception e) {
				Log.e("DEVICE", e.toString(), e);
			}
		}
		return null;
	}
	
	// save current not notificationed device
	public static void setNotNoticationedDevice(Context context, DeviceInfo info)
	{
		Log.v("DEV", "setNotNoticationedDevice, info : " + info);
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Null removes the entry, so getNotNoticationedDevice then returns null.
		if(info==null)
			editor.remove(KEY_NOT_NOTIFICATIONED_DEVICE);
		else
			editor.putString(KEY_NOT_NOTIFICATIONED_DEVICE, info.toJSONObject().toString());
		editor.commit();
	}
	
	// get current not notificationed device
	public static DeviceInfo getNotNoticationedDevice(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Log.v("DEV", "pref.contains(KEY_NOT_NOTIFICATIONED_DEVICE) : " + pref.contains(KEY_NOT_NOTIFICATIONED_DEVICE));
		if(pref.contains(KEY_NOT_NOTIFICATIONED_DEVICE))
		{
			try 
			{
				return new DeviceInfo( new JSONObject(pref.getString(KEY_NOT_NOTIFICATIONED_DEVICE, null)) );
			} 
			catch (Exception e) {
				Log.e("DEVICE", e.toString(), e);
			}
		}
		return null;
	}

	/**
	 * There is no duplicate check, so adding a device already in the list stores it twice.
	 */
	public static void addDeviceInfo(Context context, DeviceInfo info)
	{
		ArrayList<DeviceInfo> infos = getDeviceInfoList(context);
		// The device is appended at the end, so its index for removeDeviceInfo is the old list
		// size.
		infos.add(info);
		setDeviceInfoList(context, infos);
	}
	
	// remove saved device 
	public static ArrayList<DeviceInfo> removeDeviceInfo(Context context, int index)
	{
		ArrayList<DeviceInfo> infos = getDeviceInfoList(context);
		// An out-of-range index leaves the list as it is, but the list is still written back and
		// returned.
		if(index>=0&&index<infos.size())
		{
			infos.remove(index);
		}
		setDeviceInfoList(context, infos);
		return infos;
	}

	public static boolean getUseAnalysis(Context context, int runningType, int analysisType)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so every analysis counts as enabled until it is set to false; see
		// mAnalysisMenuKeys for the index ranges.
		return pref.getBoolean(mAnalysisMenuKeys[runningType][analysisType], true);
	}
	
	public static void setUseAnalysis(Context context, int runningType, int analysisType, boolean isUse)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(mAnalysisMenuKeys[runningType][analysisType]);
		edit.putBoolean(mAnalysisMenuKeys[runningType][analysisType], isUse);
		// commit writes before returning, so a getUseAnalysis call that follows reads the new
		// value.
		edit.commit();
		edit.apply();
	}

	/**
	 * Returns defValue when the key is absent; if the key is stored with a different type,
	 * SharedPreferences throws ClassCastException.
	 */
	public static int getInt(Context context, String key, int defValue)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getInt(key, defValue);
	}
	
	public static void setInt(Context context, String key, int value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(key);
		edit.putInt(key, value);
		edit.commit();
		edit.apply();
	}
	
	public static float getFloat(Context context, String key, float defValue)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getFloat(key, defValue);
	}
	
	public static void setFloat(Context context, String key, float value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(key);
		edit.putFloat(key, value);
		edit.commit();
		edit.apply();
	}
	
	public static boolean getBoolean(Context context, String key, boolean isDefault)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(key, isDefault);
	}
	
	public static void setBoolean(Context context, String key, boolean isValue)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(key);
		edit.putBoolean(key, isValue);
		edit.commit();
		edit.apply();
	}
	
	public static String getString(Context context, String key, String defValue)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getString(key, defValue);
	}
	
	public static void setString(Context context, String key, String value)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(key);
		edit.putString(key, value);
		edit.commit();
		edit.apply();
	}
	
	public static void doTestDummy(Context context)
	{
		// Starts from an empty "LITE" file, then saves two fixed devices and sets AUTO_DOWNLOAD
		// there.
		clear(context);
		ArrayList<DeviceInfo> list = new ArrayList<>();
		list.add(new DeviceInfo("E1AHAEFBC00002P", 1, -1));
		list.add(new DeviceInfo("G1EKAEFBC000004", 1, -1));

		setBoolean(context, PrefKey.AUTO_DOWNLOAD, true);

		// AUTO_UPDATE and SHOW_REMOTE go into the separate "Solutionist" file, and a later
		// doPatchOldPreferenceData would copy them into "LITE".
		SharedPreferences pref = context.getSharedPreferences("Solutionist", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PrefKey.AUTO_UPDATE, true);
		edit.putBoolean(PrefKey.SHOW_REMOTE, false);
		edit.commit();
		edit.apply();
		// The device list is written last, after the clear at the start, so it survives.
		setDeviceInfoList(context, list);
	}
	
	public static void doPatchOldPreferenceData(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("Solutionist", Context.MODE_PRIVATE);
		Map<String, ?> prefSet = pref.getAll();
		Set<String> keySet = prefSet.keySet();
		Iterator<String> it = keySet.iterator();
		while(it.hasNext())
		{
			String key = it.next();
			Object value = prefSet.get(key);
			if(value==null)
				continue;
			
			// Only String, Integer and Boolean values are copied. Floats, longs and string sets
			// are skipped, and they are lost when the old file is cleared below. A key with the
			// same name already in "LITE" is overwritten.
			if(value instanceof String)
				setString(context, key, (String)value);
			else if(value instanceof Integer)
				setInt(context, key, (Integer)value);
			else if(value instanceof Boolean)
				setBoolean(context, key, (Boolean)value);
		}
		
		// Clearing the old file means a second call copies nothing, so existing "LITE" values are
		// not overwritten again.
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.commit();
		edit.apply();
	}


	public static void setPrevDevice(Context context, DeviceInfo info)
	{
		Log.v("DEV", "setPrev, info : " + info);
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Null removes the saved previous device; otherwise the device is stored as one JSON
		// object string.
		if(info==null)
			editor.remove(KEY_PREV_DEVICE);
		else
			editor.putString(KEY_PREV_DEVICE, info.toJSONObject().toString());
		editor.commit();
	}

	// get previous device
	public static DeviceInfo getPrevDevice(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Log.v("DEV", "pref.contains(KEY_PREV_DEVICE) : " + pref.contains(KEY_PREV_DEVICE));
		// Handled the same way as getCurrentDevice: returns null when the entry is absent or does
		// not parse, and the parsed object is logged before conversion.
		if(pref.contains(KEY_PREV_DEVICE))
		{
			try 
			{
				JSONObject obj = new JSONObject(pref.getString(KEY_PREV_DEVICE, null));
				Log.v("DEV", "obj : " + obj);
				return new DeviceInfo( obj );
			} 
			catch (Exception e) {
				Log.e("DEVICE", e.toString(), e);
			}
		}
		return null;
	}
}
