/*
 * Drives a WaterWave fill: the value becomes an int progress, speed sets both wave speeds, and
 * borderColor becomes an oval stroked background. show sizes the wave from w and h first, then
 * applies min, max, colour, speed, border and progress, replaying the stored setters with
 * runCondition false.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.WaterWave;

/**
 * 圆形水波：水位为值在min..max中的位置，speed为波速，borderColor为外圈颜色。
 */
public class CircleWaveView extends BaseView {
	private String speed;
	private String borderColor;

	public CircleWaveView(Context context) {
		super(context);
		view = new WaterWave(context);
		view.setId(viewId);
	}

	@Override
	public void setValue(String value, boolean runCondition) {
		super.setValue(value, runCondition);
		if (CommonUtils.isDecimal(value)) {
			((WaterWave) view).setProgress((int) Double.parseDouble(value));
		}
	}

	public void setSpeed(String speed, boolean runCondition) {
		this.speed = speed;
		if (CommonUtils.isDecimal(speed)) {
			((WaterWave) view).speed1 = Float.parseFloat(speed);
			((WaterWave) view).speed2 = Float.parseFloat(speed);
		}
	}

	public void setBorderColor(String borderColor, boolean runCondition) {
		this.borderColor = borderColor;
		GradientDrawable border = new GradientDrawable();
		border.setShape(GradientDrawable.OVAL);
		// With no stroke set the ring falls back to a width of 2.
		border.setStroke(stroke != 0 ? CommonUtils.roundToInt(stroke) : 2, Color.parseColor(borderColor));
		CommonUtils.setBackgroundCompat(view, border);
	}

	@Override
	public void show() {
		super.show();
		WaterWave wave = (WaterWave) view;
		// An unset w or h is passed to init as 0.
		wave.init(w == UNSET ? 0 : w, h == UNSET ? 0 : h);
		if (CommonUtils.isDigitsOnly(min) && min.length() > 0) {
			wave.setMin(Integer.parseInt(min));
		}
		if (CommonUtils.isDigitsOnly(max) && max.length() > 0) {
			wave.setMax(Integer.parseInt(max));
		}
		if (color != null) {
			wave.setColor(color);
		}
		if (speed != null) {
			setSpeed(speed, false);
		}
		if (borderColor != null) {
			setBorderColor(borderColor, false);
		}
		if (CommonUtils.isDecimal(value)) {
			wave.setProgress((int) Double.parseDouble(value));
			operaValue = value;
		}
	}
}
