/*
 * Touch pad view. Each touch event records the finger position, reports the horizontal position to
 * the listener as a 0..100 percentage, and then reports whether the gesture ended. onDraw paints a
 * pointer centred on the last touch, either the drawable or a white dot. After up or cancel the
 * position is reset to -1, so nothing is drawn.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸取值的图片区域：按下处显示指针图片(或圆点)，进度为触点横向位置的百分比(0~100)，抬起时结束。
 */
public class SplashImage extends View {

	/**
	 * Both callbacks fire on every touch event, progress first; isStop is true only for up or
	 * cancel.
	 */
	public interface OnSplashChangeListener {
		void onProgressTrackingTouch(SplashImage splashImage, int progress);

		void onStopTrackingTouch(SplashImage splashImage, boolean isStop);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int width;
	private int height;
	private int pointerWidth = 40;
	private int pointerHeight = 40;
	private Drawable drawable;
	private float touchX = -1;
	private float touchY = -1;
	private OnSplashChangeListener listener;

	public SplashImage(Context context) {
		super(context);
	}

	public SplashImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A positive width here replaces the laid-out width as the base for the percentage.
	 */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPointerWidth(int pointerWidth) {
		this.pointerWidth = pointerWidth;
	}

	public void setPointerHeight(int pointerHeight) {
		this.pointerHeight = pointerHeight;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setSplashListener(OnSplashChangeListener listener) {
		this.listener = listener;
	}

	public void refreshView() {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Falls back to getWidth() when init got no positive width; if both are zero no callback
		// fires, which avoids dividing by zero.
		int w = width > 0 ? width : getWidth();
		touchX = event.getX();
		touchY = event.getY();
		boolean up = event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL;
		if (listener != null && w > 0) {
			// x=150 on a 300 px base gives 50; touches left of or beyond the view clamp to 0 or
			// 100.
			int progress = (int) Math.max(0, Math.min(100, touchX * 100 / w));
			listener.onProgressTrackingTouch(this, progress);
			listener.onStopTrackingTouch(this, up);
		}
		if (up) {
			// -1 marks that no touch is active, so onDraw returns early.
			touchX = touchY = -1;
		}
		invalidate();
		// Consumes every event so that move and up events keep arriving after down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (touchX < 0) {
			return;
		}
		if (drawable != null) {
			// The bounds are the pointer size centred on the touch; odd sizes lose a pixel to
			// integer halving.
			drawable.setBounds((int) touchX - pointerWidth / 2, (int) touchY - pointerHeight / 2,
					(int) touchX + pointerWidth / 2, (int) touchY + pointerHeight / 2);
			drawable.draw(canvas);
		} else {
			paint.setColor(Color.WHITE);
			// The dot radius is half of pointerWidth; pointerHeight only affects the drawable.
			canvas.drawCircle(touchX, touchY, pointerWidth / 2f, paint);
		}
	}
}
