/*
 * Fetches the food image package with GET /food/snapshot/<did> on the API v2 server. On success it
 * keeps only the newest file: the file named by the cached "foodimg" entry is deleted when it
 * differs from the returned name, and 10009 is sent with the new name. Failure and offline both
 * send 10010.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取最新菜式文档
 * 
 */
public class FoodSnapshotRequest extends ApiRequest {

	private final String TAG15 = FoodSnapshotRequest.class.getSimpleName();

	public FoodSnapshotRequest(String did) {
		method = "GET";
		path = "/food/snapshot/" + did;
		content = "foodimg";
		cancelled = true;
	}
	
	@Override
	public String getFullUrl() {
		return ServerEnvironment.apiV2Url + path;
	}
	
	@Override
	public String getBody() {
		return CommonUtils.buildJsonString(new String[] { "did" },
				new Object[] { "" });
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		// Without a file name nothing is deleted and no message is sent.
		if (!json.has("fileName")) {
			Logger.error(TAG15, "请求启动页未返回文件名称");
		} else {
			localPath = json.getString("fileName");
			String oldPath = CacheManager.getString("foodimg", null);
			// The old file is deleted only when both names are known and differ, so a repeat
			// download of the same name keeps it.
			if (oldPath != null && localPath != null && !localPath.equals(oldPath)) {
				ImageFileHelper.deleteFile("foodimg", oldPath);
			}
			CacheManager.putAll(new String[] {},
					new String[] {});
			HandlerRegistry.sendMsg(10009, localPath);
		}
	}

	@Override
	protected void onFailure() {
		HandlerRegistry.sendMsg(10010);
	}
	
	@Override
	protected void onOffline() {
		HandlerRegistry.sendMsg(10010);
	}
	
}
