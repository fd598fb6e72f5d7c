package com.garrevan.base.util;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.domain.BaseDevice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the IR remote matching and the IR code libraries of the user's IR devices. A device's
 * code library is the file IRLibrary/&lt;code id&gt;.json; its code id is the one matched in this run,
 * else the one cached under "ir_rcid_&lt;device id&gt;".
 */
public class IRDeviceGlobal {

	/** Keys of the air-conditioner commands in a code library's rc_command table. */
	public enum IR_YAOKAN_KEY_VERSION_1 {
		AR("ar"), AH("ah"), AA("aa"), AW("aw"), AD("ad"), OFF("off");

		private final String key;

		IR_YAOKAN_KEY_VERSION_1(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/** The IR device id the IR library server gave for this phone. */
	public static String irDeviceId;
	public static String requestTag;
	public static String currentCodeId;
	public static boolean matchInProgress = false;
	public static boolean timerTipShown = false;
	public static List<JSONObject> loadedLibraries = new ArrayList<JSONObject>();
	/** Code id matched per device id. */
	public static Map<String, String> matchedCodeIds = new HashMap<String, String>();
	/** The user's devices that have an IR code id, by device id. */
	public static Map<String, BaseDevice> irDeviceMap = new HashMap<String, BaseDevice>();
	/** Loaded code libraries by device id. */
	public static Map<String, JSONObject> irCodeCache = new HashMap<String, JSONObject>();

	public static void setDevices(List<BaseDevice> devices) {
		irDeviceMap.clear();
		for (BaseDevice device : devices) {
			if (getCodeId(device.getDeviceId()) != null) {
				irDeviceMap.put(device.getDeviceId(), device);
			}
		}
	}

	/** The code library of the device, or null when it has none. */
	public static JSONObject getIrCodeJson(BaseDevice device) {
		String did = device.getDeviceId();
		JSONObject json = irCodeCache.get(did);
		String codeId = getCodeId(did);
		if (json == null && codeId != null) {
			String text = ImageFileHelper.readTextFile("IRLibrary", codeId + ".json");
			if (text != null) {
				try {
					json = new JSONObject(text);
					irCodeCache.put(did, json);
				} catch (JSONException e) {
					Logger.e("IRDeviceGlobal", "bad IR library " + codeId + ": " + e.getMessage());
				}
			}
		}
		return json;
	}

	public static JSONObject getDeviceInfo(BaseDevice device) {
		return getIrCodeJson(device);
	}

	private static String getCodeId(String did) {
		String codeId = matchedCodeIds.get(did);
		return codeId != null ? codeId : CacheManager.getString("ir_rcid_" + did, null);
	}
}
