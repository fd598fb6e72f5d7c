/*
 * Colours a Gradient view by value: colors and values must both be set before a value moves the
 * colour, with time passed along as the transition length. show reapplies colors and values, then
 * passes the current decimal value or, failing that, 0.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.Gradient;

/**
 * 渐变色块：values为各颜色对应的值，值改变时在time秒内渐变到对应颜色。
 */
public class GradientView extends BaseView {
	private String colors;
	private String values;
	private String time = "0";

	public GradientView(Context context) {
		super(context);
		view = new Gradient(context);
		view.setId(viewId);
	}

	public void setColors(String colors, boolean runCondition) {
		this.colors = colors;
		((Gradient) view).setColors(colors);
	}

	public void setReset(String reset) {
		((Gradient) view).setHasDuration(reset);
	}

	@Override
	public void setValue(String value, boolean runCondition) {
		super.setValue(value, runCondition);
		if (colors != null && values != null && CommonUtils.isDecimal(value)) {
			((Gradient) view).setValue(Float.parseFloat(value), time, true);
		}
	}

	@Override
	public void show() {
		super.show();
		Gradient gradient = (Gradient) view;
		if (colors != null) {
			gradient.setColors(colors);
			if (values != null) {
				gradient.setValues(values);
			}
			if (CommonUtils.isDecimal(value) && values != null) {
				gradient.setValue(Float.parseFloat(value), time, true);
			} else {
				// A missing values list or a non-decimal value falls back to 0 with the flag
				// false.
				gradient.setValue(0, time, false);
			}
		}
	}
}
