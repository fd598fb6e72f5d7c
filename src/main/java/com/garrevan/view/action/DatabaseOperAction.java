/*
 * Runs a single database operation on a new thread and reports its outcome through DataHolder.
 * method selects insert, delete, update or query (the default for any other text). The reply's
 * JSON "code" sets value to "1" on 0 and "0" otherwise, and data keeps the whole reply. The
 * callback condition then runs so that it can read the result through getValue and getData.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.Logger;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ExpressionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseOperAction extends BaseAction implements DataHolder {
	private static final String TAG = DatabaseOperAction.class.getSimpleName();
	private String table = null;
	private String params = null;
	private String values = null;
	private String method = "query";
	private String tid;

	private JSONObject data = null;
	private Condition callbackCondition;

	@Override
	public boolean perform(XmlViewContainer container, Context context,
			Object... args) {
		// Returns true at once; the outcome is only available after the background thread finishes
		// and runs callbackCondition.
		requestData(container, table, args);
		return true;
	}

	public void setCallbackCondition(Condition cdt) {
		callbackCondition = cdt;
	}

	private void requestData(final XmlViewContainer container, String type,
			final Object... args) {
		new Thread() {
			public void run() {
				try {
					String jsonData = null;
					if ("add".equals(method)) {
						JSONObject jresult = new JSONObject(
								makeJsonParam(container, args));
						jsonData = DBUtil.getInstance().insertCommonData(
								jresult);
					} else if ("delete".equals(method)) {
						String id = getRealValue(container, tid,
								"0", "down", args);
						Logger.info(TAG, "delete data ID=" + id);
						jsonData = DBUtil.getInstance().deleteCommonData(id);
					} else if ("update".equals(method)) {
						JSONObject jresult = new JSONObject(
								makeJsonParam(container, args));
						jsonData = DBUtil.getInstance().updateCommonData(
								jresult);
					} else {
						// The query branch passes the resolved values text as the first argument
						// to queryFirstCommonData.
						jsonData = DBUtil.getInstance().queryFirstCommonData(
								getRealValue(container, values,
										"0", "down", args), null, null);
					}
					if (jsonData != null) {
						data = new JSONObject(jsonData);
						if (data.getInt("code") == 0) {
							value = "1";
							Logger.info(TAG, method + " data ok");
						} else {
							value = "0";
							Logger.info(TAG, method + " data fail");
						}
						DeviceViewHelper.runCondition(container,
								callbackCondition, new Object[] {});
					} else {
						Logger.d(TAG, method + " data error");
					}
				} catch (JSONException | NullPointerException e) { // 记录无法组成或缺少params、values、tid时同样报告失败
					e.printStackTrace();
					value = "0";
					DeviceViewHelper.runCondition(container,
							callbackCondition, new Object[] {});
				}
			}
		}.start();

	}

	/**
	 * Builds JSON text by pairing the comma-separated names in params with the resolved
	 * comma-separated values. For example, params "a,b,c" with values "x,y" gives
	 * {a:"x",b:"y",c:''}: only the first unmatched name gets an empty value, and any further names
	 * are dropped. If there are more values than names, no pairs are appended at all.
	 */
	private String makeJsonParam(XmlViewContainer container,
			final Object... args) {
		String name = null;
		if (params != null && values != null) {
			name = getRealValue(container, values, "0", "down",
					args);
			name = ExpressionUtils.replaceVariables(container, name);
			String[] nameArray = params.split(",");
			String[] valueArray = name.split(",");
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			if (nameArray.length >= valueArray.length) {
				for (int i = 0; i < valueArray.length; i++) {
					// quote values so that quotes inside them cannot break the JSON
					buffer.append(nameArray[i]).append(":")
							.append(JSONObject.quote(valueArray[i])).append(",");
				}
				if(nameArray.length > valueArray.length) {
					buffer.append(nameArray[valueArray.length]).append(":").append("'")
							.append("").append("',");
				}
			}
			// Removes the trailing comma. When no pair was appended, it removes the "{" instead,
			// leaving "}", which then fails to parse in requestData.
			buffer.deleteCharAt(buffer.length() - 1);
			buffer.append("}");
			name = buffer.toString();
		}
		return name;
	}

	@Override
	public void removeData() {
	}

	@Override
	public String getValue() {
		// A request that has not finished yet reads as "0".
		return value == null ? "0" : value;
	}

	@Override
	public JSONObject getData() {
		return data;
	}
}
