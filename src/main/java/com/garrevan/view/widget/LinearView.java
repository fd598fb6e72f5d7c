/*
 * Lays out children in a LinearLayout, vertical unless orientation is exactly "horizontal"; show
 * re-adds and shows every child with the parent's hasFit, and close closes the children first.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 线性布局容器，也是页面(root/page/tab)的根容器。orientation为"horizontal"时横向排列。
 */
public class LinearView extends BaseView {
	private String orientation = "vertical";
	private String scroll = "false"; // 子页面是否可滚动

	public LinearView(Context context) {
		super(context);
		view = new LinearLayout(context);
		view.setId(viewId);
	}

	public String getScroll() {
		return scroll;
	}

	@Override
	public void show() {
		super.show();
		LinearLayout ll = (LinearLayout) view;
		// Any other value, including "Horizontal" in another case, gives a vertical layout.
		ll.setOrientation("horizontal".equals(orientation) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		if (children != null) {
			// The layout is cleared only when children exist, so a childless view keeps whatever
			// it already holds.
			ll.removeAllViews();
			for (BaseView child : children) {
				ll.addView(child.view);
				child.setHasFit(hasFit);
				child.show();
			}
		}
	}

	@Override
	public void close() {
		if (children != null) {
			for (BaseView child : children) {
				child.close();
			}
		}
		super.close();
		((LinearLayout) view).removeAllViews();
	}
}
