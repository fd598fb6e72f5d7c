/*
 * Hosts child widgets in a RelativeLayout: show() turns gravity keywords into Gravity flags and
 * then attaches and shows each child, and close() closes the children and empties the layout.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.RelativeLayout;

public class RelativeView extends BaseView {
	public RelativeView(Context context) {
		super(context);
		view = new RelativeLayout(context);
		view.setId(viewId);
	}

	@Override
	public void show() {
		super.show();
		RelativeLayout rl = (RelativeLayout) view;
		if (gravity != null) {
			// Keywords are matched as substrings and their flags are OR-ed together, so
			// "hcenter|bottom" gives horizontal centering plus bottom without full centering.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				// These are the android.view.Gravity flags: 17 CENTER, 1 CENTER_HORIZONTAL, 16
				// CENTER_VERTICAL, 80 BOTTOM, 48 TOP, 3 LEFT, 5 RIGHT. "hcenter" and "vcenter"
				// are removed before checking for full "center".
				rl.setGravity(rl.getGravity() | 17);
			}
			if (gravity.contains("hcenter")) {
				rl.setGravity(rl.getGravity() | 1);
			}
			if (gravity.contains("vcenter")) {
				rl.setGravity(rl.getGravity() | 16);
			}
			if (gravity.contains("bottom")) {
				rl.setGravity(rl.getGravity() | 80);
			}
			if (gravity.contains("top")) {
				rl.setGravity(rl.getGravity() | 48);
			}
			if (gravity.contains("left")) {
				rl.setGravity(rl.getGravity() | 3);
			}
			if (gravity.contains("right")) {
				rl.setGravity(rl.getGravity() | 5);
			}
		}
		if (children != null) {
			for (BaseView child : children) {
				// A view can be added only while it has no parent, and close() ensures this by
				// removing all views.
				rl.addView(child.view);
				child.show();
			}
		}
	}

	@Override
	public void close() {
		RelativeLayout rl = (RelativeLayout) view;
		if (children != null) {
			for (BaseView child : children) {
				child.close();
			}
		}
		// Children are closed first and then this widget; removeAllViews comes last so a later
		// show() can add the child views again.
		super.close();
		rl.removeAllViews();
	}
}
