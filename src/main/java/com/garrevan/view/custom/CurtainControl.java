/*
 * View drawing two curtain panels anchored at the left and right edges that narrow as the open
 * percentage rises from 0 to 100. Any touch sets the percentage from its distance to the
 * horizontal center and redraws.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 窗帘控制：两片窗帘从两侧向中间合拢，percent为打开的百分比(0~100)，可拖动改变。
 */
public class CurtainControl extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int width;
	private float percent = 0;

	public CurtainControl(Context context) {
		super(context);
	}

	public CurtainControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fallback width, used while the view has not been laid out.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Only clamps the value; call refreshView to redraw.
	 */
	public void setPercent(float percent) {
		this.percent = Math.max(0, Math.min(100, percent));
	}

	public float getPercent() {
		return percent;
	}

	public void refreshView() {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int total = getWidth() > 0 ? getWidth() : width;
		if (total <= 0) {
			return false;
		}
		float distance = Math.abs(event.getX() - total / 2f);
		// A touch at the center gives 0% and one at either edge gives 100%; with width 400, x =
		// 300 gives 100 * 200 / 400 = 50.
		setPercent(distance * 200 / total);
		refreshView();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int total = getWidth() > 0 ? getWidth() : width;
		// Each panel covers half the width times the closed share: width 400 at 50% gives two 100
		// px panels, and at 0% they meet in the middle.
		float each = total / 2f * (100 - percent) / 100;
		paint.setColor(Color.rgb(0xcc, 0xaa, 0x88));
		canvas.drawRect(0, 0, each, getHeight(), paint);
		canvas.drawRect(total - each, 0, total, getHeight(), paint);
	}
}
