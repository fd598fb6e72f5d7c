/*
 * Arc-shaped progress view with a track from startAngle to endAngle, a progress arc proportional
 * to progress within min..max, and an optional pointer drawable at the progress end. Angles follow
 * Canvas: degrees clockwise from 3 o'clock, so the defaults 135 to 405 leave a gap at the bottom.
 * When opera is true and the view is enabled, a touch's angle around the center is mapped back to
 * a value and reported to the listener. setDevice must come before init for the pointer image to
 * load.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageFileHelper;

/**
 * 圆弧进度条：从startAngle到endAngle的弧上按min..max画出进度，可显示指针图片；
 * opera为true时可拖动改变进度。多圈模式下circleNum为已满的圈数。
 */
public class ProgressBar extends View {

	public interface OnProgressChangeListener {
		void onStartTrackingTouch(ProgressBar progressBar);

		void onProgressChanged(ProgressBar progressBar, int progress, boolean fromUser);

		void onStopTrackingTouch(ProgressBar progressBar);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private BaseDevice device;
	private Drawable pointer;
	private boolean showPointer = true;
	private boolean opera = false;
	private int width;
	private int height;
	private int stroke = 10;
	private int startAngle = 135;
	private int endAngle = 405;
	private int min = 0;
	private int max = 100;
	private int progress = 0;
	private int circleNum = 0;
	private int bkColor = Color.LTGRAY;
	private int progressColor = Color.rgb(0xE8, 0x37, 0x4A);
	private OnProgressChangeListener listener;

	public ProgressBar(Context context) {
		super(context);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDevice(BaseDevice device) {
		this.device = device;
	}

	/**
	 * 尺寸、弧宽与指针图片(设备资源中的图片名)。
	 */
	public void init(int width, int height, int stroke, String pointerImg, String showPointer) {
		this.width = width;
		this.height = height;
		if (stroke > 0) {
			this.stroke = stroke;
		}
		// Only the exact string "false" hides the pointer; null or any other text shows it.
		this.showPointer = !"false".equals(showPointer);
		// The pointer image is looked up through the device, so without an earlier setDevice call
		// it is not loaded.
		if (pointerImg != null && device != null) {
			pointer = ImageFileHelper.loadDrawableForProduct(device, pointerImg);
		}
		invalidate();
	}

	public void setOpera(boolean opera) {
		this.opera = opera;
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}

	public void setEndAngle(int endAngle) {
		this.endAngle = endAngle;
		invalidate();
	}

	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(min, Math.min(max, progress));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setCircleNum(int circleNum) {
		this.circleNum = circleNum;
	}

	public int getCircleNum() {
		return circleNum;
	}

	/**
	 * 未达部分的颜色("#RRGGBB")。
	 */
	public void setBkImg(String color) {
		bkColor = Color.parseColor(color);
		invalidate();
	}

	public void setShowPointer(boolean showPointer) {
		this.showPointer = showPointer;
		invalidate();
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		this.listener = listener;
	}

	private float sweepFor(int value) {
		// Returns 0 for an empty range instead of dividing by zero; 270 degrees of arc over 0..100
		// at progress 50 gives 135.
		return max == min ? 0 : (endAngle - startAngle) * (value - min) / (float) (max - min);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = width > 0 ? width : getWidth();
		int h = height > 0 ? height : getHeight();
		float half = stroke / 2f;
		// Inset by half the stroke so the thick arc stays inside the view.
		oval.set(half, half, w - half, h - half);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(bkColor);
		canvas.drawArc(oval, startAngle, endAngle - startAngle, false, paint);
		paint.setColor(progressColor);
		float sweep = sweepFor(progress);
		canvas.drawArc(oval, startAngle, sweep, false, paint);
		if (showPointer && pointer != null) {
			double angle = Math.toRadians(startAngle + sweep);
			// For a square view, this radius puts the pointer on the middle of the stroke at the
			// progress end.
			float r = Math.min(w, h) / 2f - half;
			int px = (int) (w / 2f + r * Math.cos(angle));
			int py = (int) (h / 2f + r * Math.sin(angle));
			// Half the intrinsic size on each side gives the pointer its natural size; without an
			// intrinsic size it becomes a square twice the stroke wide.
			int pw = pointer.getIntrinsicWidth() > 0 ? pointer.getIntrinsicWidth() / 2 : stroke;
			int ph = pointer.getIntrinsicHeight() > 0 ? pointer.getIntrinsicHeight() / 2 : stroke;
			pointer.setBounds(px - pw, py - ph, px + pw, py + ph);
			pointer.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to other views.
		if (!opera || !isEnabled()) {
			return false;
		}
		int w = width > 0 ? width : getWidth();
		int h = height > 0 ? height : getHeight();
		// atan2 gives -180..180 degrees, clockwise-positive because screen y grows downward;
		// adding 360 until the angle reaches startAngle puts it on the arc's scale.
		double angle = Math.toDegrees(Math.atan2(event.getY() - h / 2f, event.getX() - w / 2f));
		while (angle < startAngle) {
			angle += 360;
		}
		// Angles past the end fall in the gap and leave progress alone. With the defaults,
		// straight up (-90, then 270) gives (270-135)*100/270 = 50, and straight down (450) is
		// ignored.
		if (angle <= endAngle) {
			int value = (int) Math.round(min + (angle - startAngle) * (max - min) / (endAngle - startAngle));
			// The listener hears onProgressChanged only for a real change, always with fromUser
			// true.
			if (value != progress) {
				setProgress(value);
				if (listener != null) {
					listener.onProgressChanged(this, progress, true);
				}
			}
		}
		// Start and stop tracking fire on DOWN and UP even when the touch lies outside the arc.
		if (listener != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				listener.onStartTrackingTouch(this);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				listener.onStopTrackingTouch(this);
			}
		}
		return true;
	}
}
