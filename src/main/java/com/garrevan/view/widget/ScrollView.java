/*
 * Shows child widgets in a vertical scrolling list: show() puts one vertical LinearLayout inside
 * an Android ScrollView and adds each child to it, and close() closes the children and removes
 * both layers.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ScrollView extends BaseView {
	private String scroll; // 是否显示滚动条

	public ScrollView(Context context) {
		super(context);
		view = new android.widget.ScrollView(context);
		view.setId(viewId);
	}

	@Override
	public void show() {
		super.show();
		android.widget.ScrollView v = (android.widget.ScrollView) view;
		// ScrollView can host only one direct child, so children go into this inner layout; show()
		// makes a new one each time, and close() removes it.
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		v.addView(ll);
		v.scrollTo(0, 0);
		// Only "no" hides the vertical scroll bar.
		if (scroll != null && scroll.equals("no")) {
			v.setVerticalScrollBarEnabled(false);
		}
		if (children != null) {
			for (BaseView child : children) {
				ll.addView(child.view);
				child.show();
			}
		}

	}
	
	@Override
	public void close() {
		android.widget.ScrollView content = (android.widget.ScrollView) view;
		if (children != null) {
			for (BaseView child : children) {
			    child.close();
			}
		}
		super.close();
		// The inner layout is emptied before it is detached, so the child views lose their parent
		// and can be added again.
		LinearLayout linearLayout = (LinearLayout) content.getChildAt(0);
		if (linearLayout != null) {
			linearLayout.removeAllViews();
		}
		content.removeAllViews();
	}
}
