/*
 * Checks that both the view called name and the view called from exist in the container, then
 * passes both names to DeviceViewHelper.showDrop2. It returns false when either view is missing.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.widget.BaseView;

public class DropAction extends BaseAction {
	private String from;

	@Override
	public boolean perform(XmlViewContainer container, Context context,
			Object... args) {
		BaseView view = container.findView(name);
		BaseView drag = container.findView(from);
		if (view == null || drag == null) {
			return false;
		}
		DeviceViewHelper.showDrop2(container, name, from);
		return true;
	}
}
