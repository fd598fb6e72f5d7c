/*
 * A plain View placeholder; show reuses img, when set, as its background image through setBkImg.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.View;

/**
 * 纯色或图片背景的占位区域。
 */
public class ViewView extends BaseView {

	public ViewView(Context context) {
		super(context);
		view = new View(context);
		view.setId(viewId);
	}

	@Override
	public void show() {
		super.show();
		if (img != null) {
			setBkImg(img, false);
		}
	}
}
