/*
 * Shows the view named by name. A view that is already showing is cleared and then shown again,
 * and false is returned only when no such view exists.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.BaseView;

public class DialogAction extends BaseAction {

	@Override
	public boolean perform(XmlViewContainer container, Context context,
			Object... args) {
		BaseView dialog = container.findView(name);
		if (dialog == null ) {
			return false;
		} else {
			if (dialog.isShowing()) {
				dialog.clear();
			}
			dialog.show();
		}
		return true;
	}

}
