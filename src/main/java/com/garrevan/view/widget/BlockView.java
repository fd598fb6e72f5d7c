/*
 * Hosts child widgets in a FrameLayout: show clears it, re-adds each child's view, passes on
 * hasFit and shows the child, while close closes every child before the base close and then
 * detaches their views.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 区块容器：子控件按各自的x、y坐标放置。
 */
public class BlockView extends BaseView {

	public BlockView(Context context) {
		super(context);
		view = new FrameLayout(context);
		view.setId(viewId);
	}

	@Override
	public void show() {
		super.show();
		FrameLayout fl = (FrameLayout) view;
		if (children != null) {
			// Clearing first keeps a repeated show from adding the same child views a second time.
			fl.removeAllViews();
			for (BaseView child : children) {
				fl.addView(child.view);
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
		((FrameLayout) view).removeAllViews();
	}
}
