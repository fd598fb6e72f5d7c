/*
 * Drives a CircleBar gauge from string attributes. setValue and the colour and progress setters
 * push straight into the bar and redraw it, while show copies min, max, colours, angles and stroke
 * width onto the bar, then the current value, and redraws once at the end.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.CircleBar;

/**
 * 环形刻度条：值在min..max之间，onColor/offColor为已达与未达的刻度颜色。
 */
public class CircleBarView extends BaseView {
	private String onColor;
	private String offColor;
	private String showProgress;
	private String startAngle;
	private String sweepAngle;

	public CircleBarView(Context context) {
		super(context);
		view = new CircleBar(context);
		view.setId(viewId);
	}

	@Override
	public void setValue(String value, boolean runCondition) {
		// A value that is not decimal is dropped entirely, so neither the stored value nor the bar
		// changes.
		if (CommonUtils.isDecimal(value)) {
			super.setValue(value, runCondition);
			((CircleBar) view).setCurrData(Float.parseFloat(value));
			((CircleBar) view).refreshView();
		}
	}

	public void setShowProgress(String showProgress, boolean runCondition) {
		this.showProgress = showProgress;
		((CircleBar) view).setShowProgress(Boolean.parseBoolean(showProgress));
		((CircleBar) view).refreshView();
	}

	public void setOnColor(String onColor, boolean runCondition) {
		this.onColor = onColor;
		((CircleBar) view).setmOnColor(onColor);
		((CircleBar) view).refreshView();
	}

	@Override
	public void show() {
		super.show();
		CircleBar bar = (CircleBar) view;
		// min and max are applied only when they parse as decimals; an empty or non-numeric string
		// leaves the bar's own limits in place.
		if (!TextUtils.isEmpty(min) && CommonUtils.isDecimal(min)) {
			bar.setmMin(Float.parseFloat(min));
		}
		if (!TextUtils.isEmpty(max) && CommonUtils.isDecimal(max)) {
			bar.setmMax(Float.parseFloat(max));
		}
		if (onColor != null) {
			bar.setmOnColor(onColor);
		}
		if (offColor != null) {
			bar.setmOffColor(offColor);
		}
		if (showProgress != null) {
			bar.setShowProgress(Boolean.parseBoolean(showProgress));
		}
		if (startAngle != null) {
			bar.setmStartAngle(Integer.parseInt(startAngle));
		}
		if (sweepAngle != null) {
			bar.setmSweepAngle(Integer.parseInt(sweepAngle));
		}
		// A stroke of zero counts as unset and keeps the bar's own progress width.
		if (stroke != 0) {
			bar.setmProgressWidth(stroke);
		}
		if (CommonUtils.isDecimal(value)) {
			bar.setCurrData(Float.parseFloat(value));
			operaValue = value;
		}
		bar.refreshView();
	}
}
