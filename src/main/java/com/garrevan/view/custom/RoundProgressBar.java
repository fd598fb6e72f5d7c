/*
 * Draws a ring with a light-grey full circle as the track and a white arc over it whose sweep is
 * progress as a share of max. Each setter changes state and then requests a redraw through
 * postInvalidate, which may be called off the UI thread.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度(0~100)：从startAngle起顺时针画出进度弧；startAngleReduce使起点逆时针转动一格(加载动画)。
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress = 0;
	private int startAngle = 90;
	private int max = 100;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// Clamped to 0..max, so 150 stores 100 and -5 stores 0.
		this.progress = Math.max(0, Math.min(max, progress));
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		postInvalidate();
	}

	public void startAngleReduce() {
		// Adding 350 mod 360 turns the start back by 10 degrees while staying in 0..359: 90
		// becomes 80, and 0 becomes 350.
		startAngle = (startAngle + 350) % 360;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a twelfth of the short side and at least 2 px, so a 120 px view gets 10.
		float strokeWidth = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		// Insets the oval by half the stroke so the stroked ring stays inside the view bounds.
		oval.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.WHITE);
		// Progress 25 of 100 sweeps 90 degrees clockwise from startAngle, where 90 is the bottom
		// of the circle.
		canvas.drawArc(oval, startAngle, 360f * progress / max, false, paint);
	}
}
