/*
 * Keeps a spinner entry's settings on a plain TextView and adds no behaviour beyond BaseView.
 */
package com.garrevan.view.widget;

import android.content.Context;

/**
 * 下拉列表(spinner)中的一项：文字、颜色、字号、尺寸与点击监听由SpinnerView读取后绘制。
 */
public class ItemView extends BaseView {

	public ItemView(Context context) {
		super(context);
		view = new android.widget.TextView(context);
		view.setId(viewId);
	}
}
