/*
 * Keeps each device's WAN and LAN online flags and cached status in step with SDK events, and
 * posts HandlerRegistry codes so the views refresh. The online and offline handlers flip a flag
 * only when it actually changes, then update the switch and online views; containers are refreshed
 * once both flags are off. Query results and reports are first normalized, which converts a values
 * array, the acts fields and a comma string of fids, and are then applied or merged. Query results
 * also walk a devs array and mirror each child device's online state from its parent before
 * applying the child's status.
 */
package com.garrevan.garrevan.adapter;

import android.text.TextUtils;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.FaultParser;
import com.garrevan.garrevan.helper.KickoutHandler;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateHandler {

	private static final String tag = DeviceStateHandler.class.getSimpleName();

	/**
	 * 强制设置所有设备为离线状态
	 */
	public static void setAllDevicesOffline() {
		// Only the WAN flag is cleared for each device, and LAN flags stay as they are; one change
		// notification with a null id follows the loop.
		Iterator<BaseDevice> tmpIterator = DeviceManager2.getInstance().getDevices().iterator();
		while (tmpIterator.hasNext()) {
			BaseDevice tmpDevice = tmpIterator.next();
			DeviceStateHandler.handleDeviceOffline(tmpDevice, true);
		}
		KickoutHandler.notifyDeviceChanged(null);
	}

	/**
	 * 强制设置所有设备为离线状态
	 */
	public static void setAllDevicesOfflineFully() {
		// Clears both the WAN and LAN flags of every device but, unlike setAllDevicesOffline,
		// sends no KickoutHandler notification afterwards.
		for (BaseDevice point : DeviceManager2.getInstance().getDevices()) {
			DeviceStateHandler.handleDeviceOffline(point, true);
			DeviceStateHandler.handleDeviceOffline(point, false);
		}
	}

	/**
	 * 处理设备离线
	 * 
	 * @param pDevice 设备
	 * @param isWan 是否为广域网
	 */
	public static void handleDeviceOffline(BaseDevice pDevice, boolean isWan) {
		if (null == pDevice) {
			return;
		}
		// Devices for which AvatarCache.isExcluded is true are skipped entirely, so their flags
		// and views stay untouched.
		if (AvatarCache.isExcluded(pDevice.getDeviceId())) {
			return;
		}
		if (isWan) {
			// Checking the flag first means a repeated offline event changes nothing, and 2006 is
			// posted only on a true-to-false change.
			if (pDevice.isOnline()) {
				pDevice.setOnline(false);
				HandlerRegistry.sendMsg(2006, pDevice.getDeviceId());
				Logger.info(tag, "Device [" + pDevice + "");
				JSONArray jsonArray = pDevice.getOtaStatus();
				if (jsonArray != null) {
					try {
						Logger.info(tag, "set Device otaStatus status TYPE_NOT_IN_UPGRADE");
						// Sets index 1 of the stored OTA array to 0. onOtaPost stores these arrays
						// in the order [type, status, percent], so index 1 is the status slot.
						jsonArray.put(1, 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (pDevice.isLanOnline()) {
				pDevice.setLanOnline(false);
				HandlerRegistry.sendMsg(2006, pDevice.getDeviceId());
				DeviceViewHelper.updateDeviceSwitch(pDevice.getDeviceId(), false);
				Logger.info(tag, "Device [" + pDevice + "] 在局域网下线");
			}
		}
		// Containers refresh only when neither link is left, so a WAN drop while the device is
		// still LAN-online leaves them alone. The online view below is updated in every case.
		if (!pDevice.isOnline() && !pDevice.isLanOnline()) {
			ViewManager.refreshContainers(pDevice);
		}
		DeviceViewHelper.updateDeviceOnline(pDevice);

	}

	/**
	 * Unknown ids are ignored. On a false-to-true change this posts 2005 and requests a fresh
	 * status query, so the cached status is reloaded after each reconnect. The online view and the
	 * change notification run even when the flag was already set.
	 */
	public static void handleDeviceOnline(String deviceID, boolean isWan) {
		BaseDevice tmpDevice = DeviceManager2.getInstance().findDeviceById(deviceID);
		if (null != tmpDevice) {
			if (isWan) {
				if (!tmpDevice.isOnline()) {
					tmpDevice.setOnline(true);
					HandlerRegistry.sendMsg(2005, deviceID);
					MachtalkSDK.getMessageManager().queryDeviceStatus(tmpDevice.getDeviceId());
					Logger.info(tag, "Device [" + deviceID + "");
				}
			} else {
				Logger.d(tag, "setDeviceOnline isLanOnline:"+ tmpDevice.isLanOnline());
				if (!tmpDevice.isLanOnline()) {
					// Before the LAN flag is set, the changed marker records whether the SDK
					// reports LAN state 2 for the device. normalizeDeviceData converts payloads
					// only for devices with this marker set.
					tmpDevice.setChanged(MachtalkSDK.getMessageManager().isDeviceLanOnline(tmpDevice.getDeviceId()) == 2 ? true : false);
					tmpDevice.setLanOnline(true);
					HandlerRegistry.sendMsg(2005, deviceID);
					MachtalkSDK.getMessageManager().queryDeviceStatus(tmpDevice.getDeviceId());
					DeviceViewHelper.updateDeviceSwitch(deviceID, true);
					Logger.info(tag, "Device [" + deviceID + "] 在局域网上线");
				}
			}
			DeviceViewHelper.updateDeviceOnline(tmpDevice);
			KickoutHandler.notifyDeviceChanged(tmpDevice.getDeviceId());

		}

	}

	/**
	 * 处理设备查询结果
	 * 
	 * @param deviceID 设备ID
	 * @param message 查询消息
	 * @throws JSONException
	 */
	public static void handleQueryResult(String deviceID, String message) throws JSONException {
		BaseDevice tmpDevice = DeviceManager2.getInstance().findDeviceById(deviceID);
		if (null != tmpDevice) {
			JSONObject jobj = new JSONObject(message);
			// Devices without a custom pid get a from field holding their own id when the payload
			// lacks one.
			if (!tmpDevice.hasCustomPid() && !jobj.has("from")) {
				jobj.put("from", deviceID);
			}
			// Normalization must run first so that the child list and the status step below see
			// the converted fields.
			normalizeDeviceData(tmpDevice, jobj);
			applyDeviceList(jobj);
			DeviceViewHelper.refreshDeviceOnUi();
			// A payload without an as object counts as a failed query: the device is flagged and
			// 2009 is posted instead of 2004.
			if (!jobj.has("as")) {
				Logger.d(tag, "无效的查询结果返回.");
				tmpDevice.setQueryFailed(true);
				HandlerRegistry.sendMsg(2009);
			} else {
				applyDeviceStatus(tmpDevice, jobj);
				HandlerRegistry.sendMsg(2004);
			}
		}

	}

	/**
	 * 应用设备状态
	 * 
	 * @param tmpDevice 设备
	 * @param jsonObject 设备状态
	 */
	private static void applyDeviceStatus(BaseDevice tmpDevice, JSONObject jsonObject) throws JSONException {
		// isCashMode ends up true only when optInt returns exactly 1; a missing or non-numeric
		// value gives 0 and so false. The flag is used only by FaultParser.
		boolean isCashMode = true;
		if (jsonObject.optInt("", 0) != 1) {
			isCashMode = false;
		}

		// The string is captured before acts is removed, so the 2082 fault message carries the
		// full payload.
		String mMsgStr = jsonObject.toString();
		tmpDevice.updateStatus(jsonObject);
		if (jsonObject.has("acts")) {
			DeviceViewHelper.updateActionInfo(tmpDevice, jsonObject.getJSONObject("acts"));
			jsonObject.remove("acts");
		}
		JSONObject statusValue = jsonObject.getJSONObject("as");
		// 缺少 3006 时默认为 "0"
		if (null != statusValue && !statusValue.has(String.valueOf(3006))) {
			statusValue.put(String.valueOf(3006), "0");
		}
		ViewManager.updateDeviceValues(tmpDevice, jsonObject);
		ViewManager.setDeviceStatus(tmpDevice, jsonObject);

		if (jsonObject.has("")) {
			JSONArray jsonArray = jsonObject.getJSONArray("");
			if (null != jsonArray) {
				tmpDevice.setOtaStatus(jsonArray);
			}
		}

		// When fids is present and FaultParser returns non-null, 9035 is posted with the id and
		// 2082 with the whole message. Without fids, attribute 1007 is reset to "0".
		if (jsonObject.has("fids")) {
			JSONArray mArray = jsonObject.optJSONArray("fids");
			if (FaultParser.parseFaults(tmpDevice, isCashMode, mArray, false) != null) {
				HandlerRegistry.sendMsg(9035, tmpDevice.getDeviceId());
				HandlerRegistry.sendMsg(2082, mMsgStr);
				Logger.info(tag, "故障已从QueryDeviceMessage发送");
			}
		} else {
			setDeviceProperty(tmpDevice, "", "");
			tmpDevice.putAttribute(String.valueOf(1007), "0");
		}

		if (UiHelper.isSpecialDevice(tmpDevice)) {
			AvatarCache.updateFromStatus(tmpDevice, statusValue);
		}
		HandlerRegistry.sendMsg(2061, jsonObject.toString());

	}

	/**
	 * 根据查询结果，应用设备列表
	 * 
	 * @param deviceStatus 设备状态描述
	 * @throws JSONException
	 */
	private static void applyDeviceList(JSONObject deviceStatus) throws JSONException {
		// Entries missing a required key, or naming an unknown device, are skipped. An online
		// child takes on each link its parent currently has, so a child of a LAN-only parent
		// becomes LAN-online only, while an offline child has both links cleared. The child's
		// status then goes through the same applyDeviceStatus routine as the parent's.
		if (deviceStatus.has("devs")) {
			JSONArray jsonArray = deviceStatus.getJSONArray("devs");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonChildObject = (JSONObject) jsonArray.get(i);
				if (jsonChildObject.has("") && jsonChildObject.has("online") && jsonChildObject.has("")) {
					BaseDevice childDevice = DeviceManager2.getInstance().findDeviceById(jsonChildObject.getString(""));
					if (null == childDevice) {
						continue;
					}
					// Any nonzero value counts as online; for example, 2 is online and 0 is
					// offline.
					boolean isOnline = jsonChildObject.getInt("online") == 0 ? false : true;

					if (isOnline) {
						BaseDevice pDevice = DeviceManager2.getInstance().findDeviceById(childDevice.getPid());
						if (null != pDevice) {
							if (pDevice.isOnline()) {
								DeviceStateHandler.handleDeviceOnline(childDevice.getDeviceId(), true);
							}
							if (pDevice.isLanOnline()) {
								DeviceStateHandler.handleDeviceOnline(childDevice.getDeviceId(), false);
							}
						}
					} else {
						DeviceStateHandler.handleDeviceOffline(childDevice, false);
						DeviceStateHandler.handleDeviceOffline(childDevice, true);
					}

					applyDeviceStatus(childDevice, jsonChildObject);
				}
			}
		}
	}

	/**
	 * 处理设备信息通告
	 * 
	 * @param deviceID 设备ID
	 * @param message 设备状态描述
	 * @throws JSONException
	 */
	public static void handleDeviceReport(String deviceID, String message) throws JSONException {
		// Unlike a query result, a report is merged into the stored status and does not replace
		// it.
		BaseDevice tmpDevice = DeviceManager2.getInstance().findDeviceById(deviceID);
		if (null != tmpDevice) {
			JSONObject jObject = new JSONObject(message);
			normalizeDeviceData(tmpDevice, jObject);

			// 合并"",新值覆盖旧值
			if (jObject.has("")) {
				JSONObject newStatusValueObject = jObject.getJSONObject("");
				JSONObject oldStatusValueObject = tmpDevice.getStatus().getJSONObject("");
				// Incoming keys overwrite stored ones and other stored keys stay. For example,
				// stored {a:1,b:2} plus incoming {b:3} gives {a:1,b:"3"}, because getString stores
				// every value as text.
				for (Iterator<?> iterator = newStatusValueObject.keys(); iterator.hasNext();) {
					String key = (String) iterator.next();
					String newValue = newStatusValueObject.getString(key);
					oldStatusValueObject.put(key, newValue);
				}
			}

			// 合并"",新值覆盖旧值
			if (jObject.has("")) {
				JSONObject newCleanerValueObject = jObject.getJSONObject("");
				JSONObject oldCleanerValueObject = tmpDevice.getStatus().optJSONObject("");
				// When the stored status has no such object yet, the incoming object is stored
				// whole instead of being merged.
				if (oldCleanerValueObject == null) {
					tmpDevice.getStatus().put("", newCleanerValueObject);
				} else {
					for (Iterator<?> iterator = newCleanerValueObject.keys(); iterator.hasNext();) {
						String key = (String) iterator.next();
						String newValue = newCleanerValueObject.getString(key);
						oldCleanerValueObject.put(key, newValue);
					}
				}
			}

			boolean isOnMode = false; // 是否为服务器模式
			if (jObject.optInt("", 0) == 1) {
				isOnMode = true;
			}
			// The report reaches the views unless the device is LAN-online and the flag read above
			// is 1; in that case it is only logged.
			if (!tmpDevice.isLanOnline() || !isOnMode) {
				HandlerRegistry.sendMsg(2061, message);
				ViewManager.updateDeviceValues(tmpDevice, jObject);

				ViewManager.updateDeviceStatus(tmpDevice, jObject);
			} else {
				Logger.info(tag, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
			}

		}
	}

	/**
	 * 设置设备属性
	 * 
	 * @param device 设备
	 * @param key 属性key
	 * @param value 属性value
	 */
	public static void setDeviceProperty(BaseDevice device, String key, String value) {
		// Writes only when CommonUtils.isDigitsOnly accepts the key. A null device or null status
		// is ignored, and a JSON error is printed and swallowed.
		if (null != device) {
			JSONObject tmpJsonObject = device.getStatus();
			if (null != tmpJsonObject) {
				try {
					JSONObject object = tmpJsonObject.getJSONObject("");
					if (null != object && CommonUtils.isDigitsOnly(key)) {
						object.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 标准化设备数据
	 * 
	 * @param tmpDevice 设备
	 * @param jObject 数据描述
	 */
	private static void normalizeDeviceData(BaseDevice tmpDevice, JSONObject jObject) throws JSONException {
		boolean isCashMode = false;
		if (jObject.optInt("", 0) != 1) {
			isCashMode = false;
		} else {
			isCashMode = true;
		}

		// Conversion runs only for devices marked changed in handleDeviceOnline and only when the
		// flag is not 1; otherwise the payload is left as received.
		if (tmpDevice.isChanged() && !isCashMode) {
			if (jObject.has("values")) {
				JSONObject statusValue = new JSONObject(); // 设备状态
				JSONArray jsonArray = jObject.getJSONArray("values");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject tmpJsonObject = (JSONObject) jsonArray.get(i);
					// Each entry {dvid, value} becomes one key-value pair; for example,
					// [{dvid:"1",value:"on"}] becomes {"1":"on"}.
					statusValue.put(tmpJsonObject.getString("dvid"), tmpJsonObject.getString("value"));
				}
				jObject.remove("values");
				jObject.put("", statusValue);

				if (jObject.has("acts")) {
					JSONObject actsObject = jObject.getJSONObject("acts");
					// Renames actsid to did and leftTime to left; a missing source field is
					// written with optString's default.
					actsObject.put("did", actsObject.optString("actsid"));
					actsObject.put("left", actsObject.optString("leftTime"));
					actsObject.remove("actsid");
					actsObject.remove("leftTime");
				}

				// A fids string such as "3,7" is rebuilt as the text [3,7] and parsed into a JSON
				// array, which is the form applyDeviceStatus reads with optJSONArray.
				String tmpFids = jObject.optString("fids");
				if (!TextUtils.isEmpty(tmpFids)) {
					String[] fids = tmpFids.split(",");
					StringBuilder sb = new StringBuilder();
					sb.append("[");
					for (int j = 0; j < fids.length; j++) {

						sb.append(fids[j]);
						if (j < fids.length - 1) {
							sb.append(",");
						}
					}
					sb.append("]");
					jObject.put("fids", new JSONArray(sb.toString()));
				}
			}

		}

	}

}
