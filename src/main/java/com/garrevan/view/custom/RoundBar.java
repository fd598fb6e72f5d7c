/*
 * Draggable arc slider drawn from mStartAngle over mSweepAngle degrees. The track and the progress
 * arc are each painted in a left-to-right gradient, with an optional thumb drawable at the
 * progress end. Progress is a float clamped to mMin..mMax, and a touch's angle around the center
 * is mapped to a value. Most setters only store a field, so refreshView must follow them;
 * setProgress redraws by itself. The listener gets the progress and mMax on DOWN, MOVE and UP.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 可拖动的圆弧滑条：从startAngle扫过sweepAngle，底色与进度色可为多色渐变，拇指图片随进度移动。
 */
public class RoundBar extends View {

	public interface OnRoundBarChangeListener {
		void onStartTrackingTouch(RoundBar roundBar, float progress, float maxProgress);

		void onProgressChanged(RoundBar roundBar, float progress, float maxProgress);

		void onStopTrackingTouch(RoundBar roundBar, float progress, float maxProgress);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int width;
	private int height;
	private float mMin = 0;
	private float mMax = 100;
	private float progress = 0;
	private float mStartAngle = 135;
	private float mSweepAngle = 270;
	/**
	 * Serves as the arc's stroke width as well as part of its inset.
	 */
	private float radiusMargin = 20;
	private float thumbWidth = 40;
	private float thumbHeight = 40;
	/**
	 * Gradient colors spread evenly from left to right; LinearGradient needs at least two.
	 */
	private int[] mBottomColor = { Color.LTGRAY, Color.LTGRAY };
	private int[] mProgressColor = { Color.rgb(0xE8, 0x37, 0x4A), Color.rgb(0xE8, 0x37, 0x4A) };
	/**
	 * Null means no background fill.
	 */
	private Integer mBgColor;
	private Drawable thumb;
	private boolean touchable = true;
	private OnRoundBarChangeListener listener;

	public RoundBar(Context context) {
		super(context);
	}

	public RoundBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setmBgColor(String color) {
		// Only strings starting with # are accepted; anything else keeps the previous color.
		if (color != null && color.startsWith("#")) {
			mBgColor = Color.parseColor(color);
		}
	}

	public void setmBottomColor(int[] colors) {
		this.mBottomColor = colors;
	}

	public void setmProgressColor(int[] colors) {
		this.mProgressColor = colors;
	}

	public void setmMin(float min) {
		this.mMin = min;
	}

	public void setmMax(float max) {
		this.mMax = max;
	}

	public void setmStartAngle(float startAngle) {
		this.mStartAngle = startAngle;
	}

	public void setmSweepAngle(float sweepAngle) {
		this.mSweepAngle = sweepAngle;
	}

	public void setRadiusMargin(float radiusMargin) {
		this.radiusMargin = radiusMargin;
	}

	public void setmThumbSize(float thumbWidth, float thumbHeight) {
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	public void setThumbImg(Drawable thumb) {
		this.thumb = thumb;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public void setProgress(float progress) {
		this.progress = Math.max(mMin, Math.min(mMax, progress));
		invalidate();
	}

	public void setOnRoundBarChangeListener(OnRoundBarChangeListener listener) {
		this.listener = listener;
	}

	public void refreshView() {
		invalidate();
	}

	private float sweep() {
		// Sweep of the progress arc: the default 270 degrees over 0..100 at progress 25 gives
		// 67.5, and an empty range gives 0.
		return mMax == mMin ? 0 : mSweepAngle * (progress - mMin) / (mMax - mMin);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = width > 0 ? width : getWidth();
		int h = height > 0 ? height : getHeight();
		if (mBgColor != null) {
			canvas.drawColor(mBgColor);
		}
		float half = radiusMargin / 2;
		// Inset by half the stroke plus half the thumb, so the thumb stays inside the view at
		// every point of the arc.
		oval.set(half + thumbWidth / 2, half + thumbHeight / 2, w - half - thumbWidth / 2, h - half - thumbHeight / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radiusMargin);
		paint.setShader(new LinearGradient(0, 0, w, 0, mBottomColor, null, Shader.TileMode.CLAMP));
		canvas.drawArc(oval, mStartAngle, mSweepAngle, false, paint);
		paint.setShader(new LinearGradient(0, 0, w, 0, mProgressColor, null, Shader.TileMode.CLAMP));
		canvas.drawArc(oval, mStartAngle, sweep(), false, paint);
		paint.setShader(null);
		if (thumb != null) {
			double angle = Math.toRadians(mStartAngle + sweep());
			float r = oval.width() / 2;
			float cx = oval.centerX() + (float) (r * Math.cos(angle));
			float cy = oval.centerY() + (float) (r * Math.sin(angle));
			thumb.setBounds((int) (cx - thumbWidth / 2), (int) (cy - thumbHeight / 2), (int) (cx + thumbWidth / 2),
					(int) (cy + thumbHeight / 2));
			thumb.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable) {
			return false;
		}
		int w = width > 0 ? width : getWidth();
		int h = height > 0 ? height : getHeight();
		// Same angle scale as the drawing: atan2 measured clockwise from 3 o'clock, shifted up by
		// 360 until it reaches mStartAngle.
		double angle = Math.toDegrees(Math.atan2(event.getY() - h / 2f, event.getX() - w / 2f));
		while (angle < mStartAngle) {
			angle += 360;
		}
		// Touches in the gap keep the old progress; with the defaults, straight up (270) gives 135
		// * 100 / 270 = 50.
		if (angle <= mStartAngle + mSweepAngle) {
			setProgress((float) (mMin + (angle - mStartAngle) * (mMax - mMin) / mSweepAngle));
		}
		// Callbacks fire for every DOWN, MOVE and UP, inside or outside the arc, with the progress
		// as it now stands, changed or not.
		if (listener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				listener.onStartTrackingTouch(this, progress, mMax);
				break;
			case MotionEvent.ACTION_MOVE:
				listener.onProgressChanged(this, progress, mMax);
				break;
			case MotionEvent.ACTION_UP:
				listener.onStopTrackingTouch(this, progress, mMax);
				break;
			default:
				break;
			}
		}
		return true;
	}
}
