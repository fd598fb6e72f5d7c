/*
 * Edits a ListView found by target according to type: "mod" (also used when type is null) replaces
 * the value of an existing key in the list's JSON data and refreshes the display, "del" calls
 * removeData, and "refresh" calls refresh. Only a successful "mod" returns true.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeListAction extends BaseAction {
	private String key = null;
	private String type = "mod";
	private String target = null;

	@Override
	public boolean perform(XmlViewContainer container, Context context,
			Object... args) {
		if (target == null) {
			return false;
		}
		// The cast assumes the target is a ListView; a null result just skips every branch.
		ListView listView = (ListView) container.findView(target);
		if (listView != null) {
			if (type == null || type.equals("mod")) {
				JSONObject data = listView.getData();
				if (data != null && value != null) {
					String realValue = getRealValue(container, value,
							"0", "down", args);
					// Keys that are not already present are not added, and the method returns
					// false.
					if (data.has(key)) {
						data.remove(key);
						try {
							data.put(key, realValue);
							listView.refreshShow();
							return true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (type.equals("del")) {
				listView.removeData();
			} else if (type.equals("refresh")) {
				listView.refresh();
			}
		}
		return false;
	}
}
