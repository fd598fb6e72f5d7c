/*
 * Downloads a message detail archive with GET /message/<id> on the API v2 server, unzips it into
 * the "leaveMsgDetail" folder under Constant.cloudWindowUrl, and then deletes the archive. Message
 * 10016 reports a successful unzip; 10017 reports an unzip error, a request failure or offline.
 * isInsideFolder gates the file name before it is used in any path.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.ZipUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言详情
 * 
 */
public class LeaveMsgDetailRequest extends ApiRequest {

	public static final String TAG11 = LeaveMsgDetailRequest.class
			.getSimpleName();
	
	private String messageId;

	public LeaveMsgDetailRequest(String messageId) {
		method = "GET";
		this.messageId = messageId;
		path = "/message/" + messageId;
	}

	@Override
	public String getFullUrl() {
		return ServerEnvironment.apiV2Url + path;
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		if (!json.has("fileName")) {
			Logger.error(TAG11, "留言详情下载异常，未返回文件名称.");
		} else {
			Logger.info(TAG11, "json=" + json.toString());
			localPath = json.getString("fileName");
			// Example: "a.zip" resolves inside the folder and passes, while "../a.zip" resolves
			// outside it and is rejected before any unzip or delete.
			if (!isInsideFolder(Constant.cloudWindowUrl, localPath)) {
				Logger.error(TAG11, "留言详情文件名称异常: " + localPath);
				return;
			}
			boolean unzipped = true;
			try {
				ZipUtil.unzipFile(Constant.cloudWindowUrl + File.separator + localPath, 
						Constant.cloudWindowUrl + File.separator + "leaveMsgDetail");
			} catch (IOException e) {
				e.printStackTrace();
				unzipped = false;
			}

			// The archive is removed whether or not the unzip succeeded.
			ImageFileHelper.deleteFileAtPath(
					Constant.cloudWindowUrl + File.separator + localPath);

			// A rejected or missing file name returns earlier, so neither message is sent for it.
			HandlerRegistry.sendMsg(unzipped ? 10016 : 10017);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The prefix always
	 * ends in a separator, so a sibling such as "base2/x" does not match "base". Any IOException
	 * is treated as outside.
	 */
	private static boolean isInsideFolder(String base, String name) {
		try {
			File dir = new File(base + File.separator).getCanonicalFile();
			File file = new File(base + File.separator + name).getCanonicalFile();
			String prefix = dir.getPath().endsWith(File.separator)
					? dir.getPath() : dir.getPath() + File.separator;
			return file.getPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onFailure() {
		HandlerRegistry.sendMsg(10017);
	}

	@Override
	protected void onOffline() {
		HandlerRegistry.sendMsg(10017);
	}

}
