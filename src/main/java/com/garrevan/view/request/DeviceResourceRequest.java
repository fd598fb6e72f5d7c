/*
 * Downloads the UI resource package for one device type with GET /config/<modelId>, writing
 * download progress into the DeviceType. On success the returned file name goes to
 * DeviceResourceUpdater.unzipDeviceConfig; on failure or when offline, updateDeviceStatus marks
 * the device false.
 */
package com.garrevan.view.request;

import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.DeviceResourceUpdater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询单个设备(UI)版本信息
 * 
 */
public class DeviceResourceRequest extends ApiRequest {

	public static final String TAG9 = DeviceResourceRequest.class
			.getSimpleName();

	private DeviceType device;

	public DeviceResourceRequest(DeviceType device) {
		this.device = device;
		method = "GET";
		// device must be non-null, since its model id is read here.
		path = "/config/" + device.getModelId();
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		if (!json.has("fileName")) {
			Logger.error(TAG9, "");
		} else {
			// Stored in the inherited localPath before unzipping, so the base class sees the
			// downloaded name.
			localPath = json.getString("fileName");
			Logger.info(TAG9,
					"设备资源文件" + device.getFolder() + "下载成功，准备解压...");
			DeviceResourceUpdater.unzipDeviceConfig(device, localPath);
		}
	}

	@Override
	public void onProgress(int percent) {
		// Progress goes straight into the DeviceType, so any view reading its percent follows the
		// download.
		device.setPercent(percent);
	}

	@Override
	protected void onFailure() {
		Logger.error(TAG9, "设备资源文件" + device.getFolder() + "下载失败，如果有旧的则使用旧的 - " + message);
		DeviceResourceUpdater.updateDeviceStatus(device, false);
	}

	@Override
	protected void onOffline() {
		Logger.error(TAG9, "设备资源文件" + device.getFolder() + "下载失败，如果有旧的则使用旧的 - " + message);
		DeviceResourceUpdater.updateDeviceStatus(device, false);
	}

}
