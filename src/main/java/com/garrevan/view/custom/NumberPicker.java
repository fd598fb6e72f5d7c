/*
 * Extends the platform NumberPicker so that listeners receive this subclass, and adds a finish
 * callback that fires when scrolling stops. Small wrapper classes adapt this class's own listener
 * and formatter interfaces onto the platform ones. Construction installs one platform scroll
 * listener. It forwards every state change to the stored scroll listener and, on idle, reports the
 * current value to the finish listener. setOnScrollListener and setOnValueChangedFinishListener
 * only replace those stored fields.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 滚轮选择器，回调中带本类的实例：在系统NumberPicker上增加滚动停止后的取值回调
 * (OnValueChangeFinishListener)。
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChange(NumberPicker view, int scrollState);
	}

	/** 滚动停止后回调，参数为停止时的值 */
	public interface OnValueChangeFinishListener {
		void onValueChangeFinish(NumberPicker picker, int value);
	}

	public interface Formatter {
		String format(int value);
	}

	private OnScrollListener scrollListener;
	private OnValueChangeFinishListener finishListener;

	public NumberPicker(Context context) {
		super(context);
		init();
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// super is needed because this class's setOnScrollListener takes a different type and only
		// stores it; without this call, neither stored listener would ever run.
		super.setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChange(NumberPicker.this, scrollState);
				}
				// Idle is state 0. The value is read when the wheel settles, so values passed
				// during a scroll are not reported here.
				if (scrollState == SCROLL_STATE_IDLE && finishListener != null) {
					finishListener.onValueChangeFinish(NumberPicker.this, getValue());
				}
			}
		});
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		// A null listener clears the platform listener; otherwise the wrapper passes this instance
		// in place of the platform view.
		super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public void setOnValueChangedFinishListener(OnValueChangeFinishListener listener) {
		this.finishListener = listener;
	}

	public void setFormatter(final Formatter formatter) {
		super.setFormatter(formatter == null ? null : new android.widget.NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return formatter.format(value);
			}
		});
	}
}
