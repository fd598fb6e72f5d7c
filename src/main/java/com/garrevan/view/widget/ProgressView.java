/*
 * Wraps a custom circular ProgressBar as a widget whose attributes arrive as strings and are
 * parsed when applied. show() pushes the stored fields (size, stroke, pointer, angles, min, max,
 * value) into the bar, and setValue, setMin and setMax update it later. In multi mode a value
 * larger than max is held as a count of whole circles plus a remainder, and getValue rebuilds the
 * total from those two parts. Touch callbacks are routed to listeners by type, and each matching
 * listener runs its condition against the shared xmlContainer.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.ProgressBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

/**
 * 圆形进度条
 *
 */
public class ProgressView extends BaseView {

	/** 指示器 **/
	private String pointer = null;
	/** 开始角度 **/
	private String startAngle = null;
	/** 结束角度 **/
	private String endAngle = null;
	/** 是否能操作 **/
	private String opera = null;
	/** 是否显示指针 **/
	private String showPointer = "true"; 

	/** 是否多圈显示 **/
	private String multi = "false";

	/**
	 * 新建进度条
	 */
	public ProgressView(Context context) {
		super(context);
		view = new ProgressBar(context);
		view.setId(viewId);
	}

	@Override
	public void setEnable(String paramValue, boolean runCondition) {
		super.setEnable(paramValue, runCondition);
		// paramValue must be non-null, and any text other than "true" disables the bar.
		if(paramValue.equals("true")){
			((ProgressBar) view).setEnabled(true);
		}else{
			((ProgressBar) view).setEnabled(false);
		}
	}

	@Override
	public void setEventListener() {
		((ProgressBar) view).setOpera(true);
		((ProgressBar) view)
				.setOnProgressChangeListener(new ProgressBar.OnProgressChangeListener() {
					@Override
					public void onStopTrackingTouch(ProgressBar progressBar) {
						if (listeners == null) {
							return;
						}
						// Only listeners of type "up" fire on release; the sibling callbacks match
						// "down" and "move".
						for (Listener listener : listeners) {
							if (listener.getType().equals("up")) {
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition());
							}
						}
					}

					@Override
					public void onStartTrackingTouch(ProgressBar progressBar) {
						if (listeners == null) {
							return;
						}
						for (Listener listener : listeners) {
							if (listener.getType().equals("down")) {
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition());
							}
						}
					}

					@Override
					public void onProgressChanged(ProgressBar progressBar,
							int progress, boolean fromUser) {
						if (listeners == null) {
							return;
						}
						for (Listener listener : listeners) {
							if (listener.getType().equals("move")) {
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition());
							}
						}
					}
				});
	}

	@Override
	public void setBkImg(String bkImg, boolean runCondition) {
		// When runCondition is false, the image is stored as the widget's own setting; when it is
		// true, the image is only applied to the view and the stored bkImg stays as it was.
		if (!runCondition) {
			this.bkImg = bkImg;
		}
		// The literal text "null" clears the background, a "#" prefix is handed to the bar as a
		// color string, and anything else is loaded as an image.
		if (bkImg.equals("null")) {
			CommonUtils.setBackgroundCompat(view, null);
		} else if (bkImg.startsWith("#")) {
			((ProgressBar) view).setBkImg(bkImg);
		} else {
			Drawable src = loadImg(bkImg);
			CommonUtils.setBackgroundCompat(view, src);
		}
	}

	@Override
	public void setValue(String value, boolean runCondition) {
		super.setValue(value, runCondition);
		ProgressBar mProgressView = (ProgressBar) view;
		// Parsing as a double accepts decimal text and then truncates it, so "42.9" becomes 42.
		int intvalue = (int) Double.parseDouble(value);
		if (multi.equals("true")) {
			// With max 100 and value 250, circleNum is 2 and progress is 50; a max of zero makes
			// these integer divisions throw ArithmeticException.
			int circleNum = intvalue / mProgressView.getMax();
			mProgressView.setCircleNum(circleNum);
			int progress = intvalue % mProgressView.getMax();
			mProgressView.setProgress(progress);
		} else {
			mProgressView.setProgress(intvalue);
		}
	}

	@Override
	public String getValue() {
		ProgressBar mProgressView = (ProgressBar) view;
		String progress = null;
		if (multi.equals("true")) {
			int cprogress = mProgressView.getProgress();
			int circleNum = mProgressView.getCircleNum();
			// This reverses setValue: 2 circles with max 100 and progress 50 give 2 * 100 + 50 =
			// 250.
			progress = String
					.valueOf(circleNum * mProgressView.getMax() + cprogress);
		} else {
			progress = String.valueOf(((ProgressBar) view).getProgress());
		}
		return progress;
	}

	@Override
	public void setMin(String paramValue, boolean runCondition) {
		super.setMin(paramValue, runCondition);
		ProgressBar mProgressView = (ProgressBar) view;
		mProgressView.setMin(Integer.parseInt(paramValue));
		// The stored value is applied again so the progress and circle count follow the new bound;
		// here value must be integer text, because Integer.parseInt rejects decimals.
		if (value != null) {
			applyProgress(mProgressView, Integer.parseInt(value));
		}
	}

	@Override
	public void setMax(String paramValue, boolean runCondition) {
		super.setMax(paramValue, runCondition);
		ProgressBar mProgressView = (ProgressBar) view;
		mProgressView.setMax(Integer.parseInt(paramValue));
		if (value != null) {
			applyProgress(mProgressView, Integer.parseInt(value));
		}
	}

	/**
	 * Used by setMin, setMax and show(); it splits the value into circles and remainder the same
	 * way setValue does.
	 */
	private void applyProgress(ProgressBar mProgressView, int intvalue) {
		if (multi.equals("true")) {
			mProgressView.setCircleNum(intvalue / mProgressView.getMax());
			mProgressView.setProgress(intvalue % mProgressView.getMax());
		} else {
			mProgressView.setProgress(intvalue);
		}
	}

	/**
	 * Only the bar changes, not the showPointer field, so a later show() passes the field's value
	 * to init again.
	 */
	public void setShowPointer(boolean showPointer) {
		((ProgressBar) view).setShowPointer(showPointer);
	}

	@Override
	public void show() {
		super.show();
		ProgressBar mProgressView = (ProgressBar) view;
		mProgressView.setDevice(xmlContainer.getPageInfo());
		mProgressView.init(CommonUtils.roundToInt(width),
				CommonUtils.roundToInt(height),
				CommonUtils.roundToInt(stroke), pointer,showPointer);
		// Touch stays off unless opera holds something other than "false".
		if (opera == null || opera.equals("false")) {
			mProgressView.setOpera(false);
		} else {
			mProgressView.setOpera(true);
		}
		if (startAngle != null) {
			mProgressView.setStartAngle(Integer.parseInt(startAngle));
		}
		if (endAngle != null) {
			mProgressView.setEndAngle(Integer.parseInt(endAngle));
		}
		// Min and max are applied before the value so the circle split below uses the final max.
		if (min != null) {
			mProgressView.setMin(Integer.parseInt(min));
		}
		if (max != null) {
			mProgressView.setMax(Integer.parseInt(max));
		}
		if (value != null) {
			applyProgress(mProgressView, Integer.parseInt(value));
			// operaValue records the value that was shown at start.
			operaValue = value;
		}
	}
}
