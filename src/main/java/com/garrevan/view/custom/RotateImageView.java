/*
 * ImageView that spins its image around the center by redrawing itself about every 40 ms.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 匀速旋转的图片；speed为每帧旋转的角度，0为不转。
 */
public class RotateImageView extends ImageView {
	private int width;
	private int height;
	private int rotateSpeed = 10;
	private float degree = 0;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setRotateSpeed(int speed) {
		this.rotateSpeed = speed;
		// Invalidating restarts the redraw loop after a speed of 0 had stopped it.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int cw = width > 0 ? width : getWidth();
		int ch = height > 0 ? height : getHeight();
		canvas.save();
		canvas.rotate(degree, cw / 2f, ch / 2f);
		super.onDraw(canvas);
		canvas.restore();
		if (rotateSpeed != 0) {
			// Advances rotateSpeed degrees per frame, so the default 10 at about 25 frames per
			// second is roughly 250 degrees per second; 0 ends the loop.
			degree = (degree + rotateSpeed) % 360;
			postInvalidateDelayed(40);
		}
	}
}
