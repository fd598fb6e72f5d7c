/*
 * TextView that counts down to an absolute deadline in epoch milliseconds, rounding the remaining
 * time up to whole seconds. A Handler runnable redraws the text about once a second. When time
 * runs out, it shows 00:00, stops and notifies the listener once. Ticking starts on attach to a
 * window or on start, and is cancelled on detach.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * 倒计时显示(mm:ss，超过一小时为hh:mm:ss)，到达截止时间时回调DeadtimeListener。
 */
public class CountDownDigitalClock extends TextView {

	public interface DeadtimeListener {
		void onTimeEnd();
	}

	private long deadtime;
	private DeadtimeListener deadtimeListener;
	private final Handler handler = new Handler();
	private boolean running = false;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// A deadline that was never set (0) is already past, so the first tick ends at once
			// and notifies the listener.
			long left = deadtime - System.currentTimeMillis();
			if (left <= 0) {
				running = false;
				setText(format(0));
				if (deadtimeListener != null) {
					deadtimeListener.onTimeEnd();
				}
				return;
			}
			setText(format(left));
			// The wait is 1000 minus the sub-second remainder; for example, 4300 ms left gives a
			// 700 ms wait.
			handler.postDelayed(this, 1000 - left % 1000);
		}
	};

	public CountDownDigitalClock(Context context) {
		super(context);
	}

	public CountDownDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDeadtime(long deadtime) {
		this.deadtime = deadtime;
		setText(format(Math.max(0, deadtime - System.currentTimeMillis())));
	}

	public void setDeadtimeListener(DeadtimeListener listener) {
		this.deadtimeListener = listener;
	}

	public void start() {
		// Dropping any pending tick first keeps repeated start calls from running two tick chains.
		handler.removeCallbacks(ticker);
		running = true;
		handler.post(ticker);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!running) {
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(ticker);
		running = false;
		super.onDetachedFromWindow();
	}

	private static String format(long millis) {
		// Rounds up: 4300 ms shows 00:05, and 3,661,000 ms shows 01:01:01.
		long seconds = (millis + 999) / 1000;
		long hour = seconds / 3600;
		long minute = seconds % 3600 / 60;
		long second = seconds % 60;
		if (hour > 0) {
			return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
		}
		return String.format(Locale.ENGLISH, "%02d:%02d", minute, second);
	}
}
