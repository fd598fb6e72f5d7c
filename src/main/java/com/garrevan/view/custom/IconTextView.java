/*
 * TextView for a tab with its icon on top, faded between half and full opacity by a selection
 * amount from 0 to 1.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 底部导航的标签：上方图标加文字，图标透明度随选中程度变化(0~1)。
 */
public class IconTextView extends TextView {
	private float iconAlpha = 0f;

	public IconTextView(Context context) {
		super(context);
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIcon(int resId) {
		Drawable icon = getResources().getDrawable(resId);
		setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		applyAlpha();
	}

	public void setIconAlpha(float alpha) {
		this.iconAlpha = alpha;
		applyAlpha();
	}

	private void applyAlpha() {
		Drawable icon = getCompoundDrawables()[1];
		if (icon != null) {
			// mutate keeps this alpha from reaching other users of the same resource drawable. An
			// amount of 0 gives alpha 127 and 1 gives 255, while the whole view also gets alpha
			// 0.5 to 1.
			icon.mutate().setAlpha((int) (255 * (0.5f + iconAlpha / 2)));
		}
		setAlpha(0.5f + iconAlpha / 2);
	}
}
