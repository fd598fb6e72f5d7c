/*
 * LinearLayout that reports the soft keyboard showing or hiding from changes in its own height.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 能感知软键盘弹出/收起的布局：高度明显变小为弹出，恢复为收起。
 */
public class LinearLayoutView extends LinearLayout {
	public static final int KEYBORD_SHOW = 0;
	public static final int KEYBORD_HIDE = 1;

	public interface KeyBordStateListener {
		void stateChange(int state);
	}

	private KeyBordStateListener listener;

	public LinearLayoutView(Context context) {
		super(context);
	}

	public LinearLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyBordStateListener(KeyBordStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only height changes at an unchanged width after the first layout count, so rotations and
		// the initial sizing are ignored. Shrinking below 80% reports show, for example 1800 to
		// 1000 (1000 < 1440). Growing so that the old height is below 80% of the new one reports
		// hide. Smaller changes report nothing.
		if (listener != null && oldh != 0 && oldw == w) {
			if (h < oldh * 4 / 5) {
				listener.stateChange(KEYBORD_SHOW);
			} else if (oldh < h * 4 / 5) {
				listener.stateChange(KEYBORD_HIDE);
			}
		}
	}
}
