/*
 * Asks the server for the MD5 of several device types in one POST to /config/md5 and passes each
 * returned value to DeviceResourceUpdater.verifyDeviceMd5. The response array is paired with
 * deviceTypes by position, so the list's order is what links each hash to its device.
 */
package com.garrevan.view.request;

import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.DeviceResourceUpdater;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询多台设备（UI）版本MD5
 * 
 */
public class DeviceMd5Request extends ApiRequest {

	public static final String TAG8 = DeviceMd5Request.class.getSimpleName();
	
	private ArrayList<DeviceType> deviceTypes = null;
	
	public DeviceMd5Request(ArrayList<DeviceType> deviceTypes) {
		this.deviceTypes = deviceTypes;
		method = "POST";
		path = "/config/md5";
	}
	
	@Override
	public String getBody() {
		if (deviceTypes == null) {
			Logger.error(TAG8, "查询所有设备MD5值，数据异常");
			return null;
		}
		// For model ids A, B and C the loop builds "A,B,C,", deleteCharAt drops the trailing
		// comma, and the body becomes {"models":"A,B,C"}.
		StringBuilder builder = new StringBuilder();
		for (DeviceType deviceType : deviceTypes) {
			builder.append(deviceType.getModelId()).append(",");
		}
		builder.deleteCharAt(builder.length() - 1);
		return CommonUtils.buildJsonString(new String[]{"models"}, new Object[]{builder.toString()});
	}
	
	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		if (!json.has("models")) {
			Logger.error(TAG8, "请求多个设备MD5值返回结果异常.");
			return;
		}
		JSONArray jsonArray = json.getJSONArray("models");
		if (jsonArray == null || jsonArray.length() <= 0) {
			Logger.error(TAG8, "请求多个设备MD5值返回结果异常.");
			return;
		}
		// When the counts differ, no device is verified, because pairing by index would assign
		// hashes to the wrong types.
		if (jsonArray.length() != deviceTypes.size()) {
			Logger.error(TAG8, "");
		} else {
			for (int i = 0; i < deviceTypes.size(); i++) {
				DeviceResourceUpdater.verifyDeviceMd5(deviceTypes.get(i), jsonArray.getString(i));
			}
		}
	}

	@Override
	protected void onFailure() {
		// message is inherited from ApiRequest; the "" + prefix prints a null message as "null".
		Logger.error(TAG8, "" + message);
	}
	
	@Override
	protected void onOffline() {
		Logger.error(TAG8, "" + message);
	}
	
}
