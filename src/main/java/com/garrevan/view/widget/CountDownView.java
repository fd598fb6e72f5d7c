/*
 * Shows a countdown clock whose deadline is the current time plus a number of seconds. The seconds
 * come from the time attribute or from setValue(). The clock is styled with size, color, bold
 * style and gravity from the base attributes, and it reports expiry through a "timeEnd" listener.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;

import com.garrevan.view.custom.CountDownDigitalClock;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

public class CountDownView extends BaseView {
	/**
	 * Seconds, parsed with Long.parseLong, so a non-numeric value throws NumberFormatException in
	 * show().
	 */
	private String time = "60";

	public CountDownView(Context context) {
		super(context);
		view = new CountDownDigitalClock(context);
	}

	public void show() {
		super.show();
		final CountDownDigitalClock minuteView = (CountDownDigitalClock) view;
		// With the default "60", the deadline is 60 × 1000 = 60,000 ms after now. show() sets the
		// deadline but does not itself call start().
		minuteView.setDeadtime(System.currentTimeMillis()
				+ Long.parseLong(time) * 1000L);
		if (size != -100000) {
			minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		if (color != null) {
			minuteView.setTextColor(Color.parseColor(color));
		}
		if (style != null) {
			TextPaint tp = minuteView.getPaint();
			if (style.equals("bold")) {
				tp.setFakeBoldText(true);
			}
		}
		if (gravity != null) {
			int value = Gravity.NO_GRAVITY;
			// "center" counts only when it remains after "hcenter" and "vcenter" are removed. For
			// example "hcenter|top" gives CENTER_HORIZONTAL | TOP, while "center" alone gives
			// CENTER.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				value = Gravity.CENTER;
			}
			if (gravity.contains("hcenter")) {
				value |= Gravity.CENTER_HORIZONTAL;
			}
			if (gravity.contains("vcenter")) {
				value |= Gravity.CENTER_VERTICAL;
			}
			if (gravity.contains("bottom")) {
				value |= Gravity.BOTTOM;
			}
			if (gravity.contains("top")) {
				value |= Gravity.TOP;
			}
			if (gravity.contains("left")) {
				value |= Gravity.LEFT;
			}
			if (gravity.contains("right")) {
				value |= Gravity.RIGHT;
			}
			minuteView.setGravity(value);
		}
	}

	/**
	 * Restarts the countdown from now. A value of "10" puts the deadline 10,000 ms ahead and then
	 * calls start().
	 */
	public void setValue(String value, boolean init) {
		super.setValue(value, init);
		CountDownDigitalClock minuteView = (CountDownDigitalClock) view;
		minuteView.setDeadtime(System.currentTimeMillis()
				+ Long.parseLong(value) * 1000L);
		minuteView.start();
	}

	/**
	 * Only "timeEnd" listeners are handled; every other type is ignored.
	 */
	protected void setEventListener(final Listener listener) {
		final CountDownDigitalClock minuteView = (CountDownDigitalClock) view;
		if ("timeEnd".equals(listener.getType())) {
			minuteView.setDeadtimeListener(new CountDownDigitalClock.DeadtimeListener() {
				public void onTimeEnd() {
					DeviceViewHelper.runCondition(xmlContainer,
							listener.getCondition(), new Object[0]);
				}
			});
		}
	}
}
