/*
 * Horizontal ruler where the tick under a fixed center pointer is the current value, clamped to
 * min..max. Dragging turns horizontal movement into whole ticks of length pixels and scales each
 * tick by a speed-dependent step. It then reports the value during and after the drag. onDraw lays
 * out only the ticks that fit around the center, labelling the current value and every multiple of
 * 5. Most setters only store a field, so call refreshView after them; setProgress redraws by
 * itself.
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
 * 横向刻度尺：中间指针对准当前值，左右拖动改变值(min..max)。每个刻度间隔length像素，
 * 快速拖动时按velocityStep1/2/3加大步长；enlarge为true时当前值字号放大为textFocusSize。
 */
public class NumberScroller extends View {

	public interface OnViewChangedListener {
		void onProgressTrackingTouch(int trackingProgress);

		void onStopTrackingTouch(int touchProgress);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * When above 0, width and height override the laid-out size for drawing.
	 */
	private int width;
	private int height;
	private int min = 0;
	private int max = 100;
	private int progress = 0;
	/**
	 * Pixels between neighbouring ticks; setLength ignores values of 0 or less, so the divisions
	 * by it never see 0.
	 */
	private int length = 20;
	private int textSize = 24;
	private float textFocusSize = 32;
	private int color = Color.GRAY;
	private int focusColor = Color.rgb(0xE8, 0x37, 0x4A);
	private int lineColor = Color.GRAY;
	private int lineWidth = 2;
	private int lineHeight = 20;
	private float pointerWidth = 4;
	private Drawable pointerImg;
	private boolean touchable = true;
	private boolean pointerVisible = true;
	private boolean enlarge = false;
	/**
	 * Step per tick for slow, medium and fast drags; values below 1 act as 1.
	 */
	private int velocityStep1 = 1;
	private int velocityStep2 = 1;
	private int velocityStep3 = 1;
	/**
	 * Position and time of the last applied tick, so movement smaller than one tick accumulates
	 * until it adds up.
	 */
	private float lastX;
	private long lastTime;
	private OnViewChangedListener listener;

	public NumberScroller(Context context) {
		super(context);
	}

	public NumberScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		// Does not notify the listener; only drags do.
		this.progress = Math.max(min, Math.min(max, progress));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setLength(int length) {
		if (length > 0) {
			this.length = length;
		}
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setTextFocusSize(float textFocusSize) {
		this.textFocusSize = textFocusSize;
	}

	public void setColor(String color) {
		if (color != null) {
			this.color = Color.parseColor(color);
		}
	}

	public void setFocusColor(String focusColor) {
		if (focusColor != null) {
			this.focusColor = Color.parseColor(focusColor);
		}
	}

	public void setLineColor(String lineColor) {
		if (lineColor != null) {
			this.lineColor = Color.parseColor(lineColor);
		}
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public void setPointerWidth(float pointerWidth) {
		this.pointerWidth = pointerWidth;
	}

	public void setPointerImg(Drawable pointerImg) {
		this.pointerImg = pointerImg;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public void setPointerVisible(boolean pointerVisible) {
		this.pointerVisible = pointerVisible;
	}

	public void setEnlarge(boolean enlarge) {
		this.enlarge = enlarge;
	}

	public void setVelocityStep1(int step) {
		this.velocityStep1 = step;
	}

	public void setVelocityStep2(int step) {
		this.velocityStep2 = step;
	}

	public void setVelocityStep3(int step) {
		this.velocityStep3 = step;
	}

	public void setOnViewChangedListener(OnViewChangedListener listener) {
		this.listener = listener;
	}

	public void refreshView() {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable) {
			return false;
		}
		switch (event.getAction()) {
		// Taking DOWN and returning true below is what makes the view receive the rest of the
		// gesture.
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastTime = event.getEventTime();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging left gives a positive dx and raises the value, as the ruler slides under
			// the pointer.
			float dx = lastX - event.getX();
			// Truncates toward zero, so 39 px at length 20 is one tick; lastX then jumps to the
			// current x and the 19 px remainder is dropped.
			int ticks = (int) (dx / length);
			if (ticks != 0) {
				long dt = Math.max(1, event.getEventTime() - lastTime);
				float speed = Math.abs(dx) / dt;
				// Speed is pixels per millisecond since the last tick: 45 px in 10 ms is 4.5,
				// above 3, so velocityStep3 applies, and with that step at 5 two ticks add 10.
				int step = speed > 3 ? velocityStep3 : speed > 1.5f ? velocityStep2 : velocityStep1;
				setProgress(progress + ticks * Math.max(1, step));
				lastX = event.getX();
				lastTime = event.getEventTime();
				if (listener != null) {
					// Fires after every applied tick, even when clamping left the value unchanged.
					listener.onProgressTrackingTouch(progress);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				listener.onStopTrackingTouch(progress);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = width > 0 ? width : getWidth();
		int h = height > 0 ? height : getHeight();
		float center = w / 2f;
		// The stroke width is set here on each frame because the pointer line below changes it.
		paint.setStrokeWidth(lineWidth);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ticks needed on each side to reach the edges: width 400 with length 20 gives 11, drawing
		// values from progress-11 to progress+11.
		int visible = (int) (center / length) + 1;
		for (int v = progress - visible; v <= progress + visible; v++) {
			if (v < min || v > max) {
				continue;
			}
			float x = center + (v - progress) * length;
			paint.setColor(lineColor);
			canvas.drawLine(x, h - lineHeight, x, h, paint);
			if (v == progress) {
				paint.setColor(focusColor);
				paint.setTextSize(enlarge ? textFocusSize : textSize);
				// Labels sit 8 px above the tops of the ticks.
				canvas.drawText(String.valueOf(v), x, h - lineHeight - 8, paint);
			} else if (v % 5 == 0) {
				paint.setColor(color);
				paint.setTextSize(textSize);
				canvas.drawText(String.valueOf(v), x, h - lineHeight - 8, paint);
			}
		}
		if (pointerVisible) {
			if (pointerImg != null) {
				pointerImg.setBounds((int) (center - pointerWidth / 2), 0, (int) (center + pointerWidth / 2), h);
				pointerImg.draw(canvas);
			} else {
				paint.setColor(focusColor);
				paint.setStrokeWidth(pointerWidth);
				canvas.drawLine(center, 0, center, h, paint);
			}
		}
	}
}
