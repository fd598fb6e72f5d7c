/*
 * Draws the image clipped to a rounded rectangle that fills the view, recomputing the corner
 * radius from the current size on every draw so it follows resizes.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：按控件短边的十分之一为圆角半径裁剪后绘制。
 */
public class RoundImageView extends ImageView {
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 200x80 view the radius is 80/10 = 8.
		float radius = Math.min(getWidth(), getHeight()) / 10f;
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// save and restore keep the clip limited to this view's own drawing, so later drawing on
		// the same canvas is not clipped.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
