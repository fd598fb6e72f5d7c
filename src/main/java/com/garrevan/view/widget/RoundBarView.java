/*
 * Drives a custom RoundBar arc slider from string attributes. show() parses and applies every
 * stored field and then refreshes the view once; setValue, setMin, setMax and setEnable adjust the
 * bar later and skip text that is not a decimal number. getValue reports operaValue, which is set
 * by show() and by the touch callbacks, so it follows the user's touches rather than setValue.
 * Each touch phase runs the conditions of listeners whose type matches, against the shared
 * xmlContainer.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.RoundBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

/**
 * 圆形进度条view
 */
public class RoundBarView extends BaseView {
	/** 起始角度 **/
	private String startAngle;

	/** 扫描角度 **/
	private String sweepAngle;

	/** 底部颜色 **/
	private String bottomColor;

	/** 滑块图片 **/
	private String pointer;

	/** 可操作 **/
	private String touchable;

	/** 滑块宽度 **/
	private String pointerWidth;

	/** 滑块高度 **/
	private String pointerHeight;

	/** 外半径 **/
	private String outRadius;

	/** 内半径 **/
	private String inRadius;

	public RoundBarView(Context context) {
		super(context);
		view = new RoundBar(context);
		view.setId(viewId);
	}

	@Override
	public void setValue(String value, boolean runCondition) {
		super.setValue(value, runCondition);
		// Non-decimal text still reaches super.setValue but leaves the bar's progress unchanged.
		if (CommonUtils.isDecimal(value)) {
			((RoundBar) view).setProgress(Float.parseFloat(value));
		}
	}

	@Override
	public void setMin(String paramValue, boolean runCondition) {
		super.setMin(paramValue, runCondition);
		if (CommonUtils.isDecimal(paramValue)) {
			((RoundBar) view).setmMin(Float.parseFloat(paramValue));
		}
	}

	@Override
	public void setMax(String paramValue, boolean runCondition) {
		super.setMax(paramValue, runCondition);
		if (CommonUtils.isDecimal(paramValue)) {
			((RoundBar) view).setmMax(Float.parseFloat(paramValue));
		}
	}

	@Override
	public void setEnable(String paramValue, boolean runCondition) {
		super.setEnable(paramValue, runCondition);
		// Text other than "true" or "false" leaves touchability as it was.
		if (!TextUtils.isEmpty(paramValue)) {
			if ("true".equals(paramValue)) {
				((RoundBar) view).setTouchable(true);
			} else if ("false".equals(paramValue)) {
				((RoundBar) view).setTouchable(false);
			}
		}
	}
	
	@Override
	public String getValue() {
		// setValue does not update operaValue, so after a setValue this still returns the value
		// from show() or from the last touch.
		return operaValue;
	}
	
	@Override
	public void setEventListener() {
		((RoundBar) view)
				.setOnRoundBarChangeListener(new RoundBar.OnRoundBarChangeListener() {

					@Override
					public void onStopTrackingTouch(RoundBar progressBar,
							float progress, float maxProgress) {
						if (listeners == null) {
							return;
						}
						for (Listener listener : listeners) {
							// Release fires "up", "move" and "change" listeners, the start of a
							// touch fires "down", "move" and "change", and ongoing changes fire
							// only "move" and "change".
							if (listener.getType().equals("up")
									|| listener.getType().equals("move")
									|| listener.getType().equals("change")) {
								// The float progress is truncated, so 42.7 is stored as "42"; it
								// is stored only when a matching listener exists.
								operaValue = String.valueOf((int) progress);
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition());
							}
						}
					}

					@Override
					public void onStartTrackingTouch(RoundBar progressBar,
							float progress, float maxProgress) {
						if (listeners == null) {
							return;
						}
						for (Listener listener : listeners) {
							if (listener.getType().equals("down")
									|| listener.getType().equals("move")
									|| listener.getType().equals("change")) {
								operaValue = String.valueOf((int) progress);
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition());
							}
						}
					}

					@Override
					public void onProgressChanged(RoundBar progressBar,
							float progress, float maxProgress) {
						if (listeners == null) {
							return;
						}
						for (Listener listener : listeners) {
							if (listener.getType().equals("move")
									|| listener.getType().equals("change")) {
								operaValue = String.valueOf((int) progress);
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition());
							}
						}
					}
				});
	}

	@Override
	public void show() {
		super.show();
		RoundBar mProgressView = (RoundBar) view;
		mProgressView.init(CommonUtils.roundToInt(width), CommonUtils.roundToInt(height));
		
		if (!TextUtils.isEmpty(bkImg)) {
			// 背景颜色
			mProgressView.setmBgColor(bkImg);
		}

		if (!TextUtils.isEmpty(bottomColor)) {
			// 底部背景颜色,当出现多颜色的情况，以逗号分隔
			String[] bottomColors = bottomColor.split(",");

			int[] bColor = null;

			// A single color is duplicated so the array holds at least two entries; for the text
			// "," split returns no items, which leaves bColor null.
			if (bottomColors.length == 1) {
				bColor = new int[] { Color.parseColor(bottomColors[0]),
						Color.parseColor(bottomColors[0]) };
			} else if (bottomColors.length >= 2) {
				bColor = new int[bottomColors.length];
				for (int i = 0; i < bottomColors.length; i++) {
					bColor[i] = Color.parseColor(bottomColors[i]);
				}
			}

			mProgressView.setmBottomColor(bColor);
		}

		if (!TextUtils.isEmpty(color)) {
			// 进度颜色
			String[] pColors = color.split(",");

			int[] pColor = null;

			// This follows the same rule as bottomColor: one color becomes two equal entries, and
			// two or more colors are kept in order.
			if (pColors.length == 1) {
				pColor = new int[] { Color.parseColor(pColors[0]),
						Color.parseColor(pColors[0]) };
			} else if (pColors.length >= 2) {
				pColor = new int[pColors.length];
				for (int i = 0; i < pColors.length; i++) {
					pColor[i] = Color.parseColor(pColors[i]);
				}
			}

			mProgressView.setmProgressColor(pColor);
		}

		// Each numeric attribute is parsed with Float.parseFloat, which throws on text that is not
		// a number.
		if (!TextUtils.isEmpty(max)) {
			// 设置最大值
			mProgressView.setmMax(Float.parseFloat(max));
		}

		if (!TextUtils.isEmpty(min)) {
			// 设置最小值
			mProgressView.setmMin(Float.parseFloat(min));
		}

		if (!TextUtils.isEmpty(pointer)) {
			// 设置图标
			mProgressView.setThumbImg(loadImg(pointer));
		}

		if (!TextUtils.isEmpty(startAngle)) {
			// 设置起始角度
			mProgressView.setmStartAngle(Float.parseFloat(startAngle));
		}

		if (!TextUtils.isEmpty(sweepAngle)) {
			// 设置扫描角度
			mProgressView.setmSweepAngle(Float.parseFloat(sweepAngle));
		}

		if (!TextUtils.isEmpty(inRadius) && !TextUtils.isEmpty(outRadius)) {
			// 设置内外半径之差
			mProgressView.setRadiusMargin(Float.parseFloat(outRadius) - Float.parseFloat(inRadius));
		}

		if (!TextUtils.isEmpty(pointerWidth) && !TextUtils.isEmpty(pointerHeight)) {
			// 设置图标大小(指针宽度,图片高度)
			mProgressView.setmThumbSize(Float.parseFloat(pointerWidth),
					Float.parseFloat(pointerHeight));
		}

		if (!TextUtils.isEmpty(enable)) {
			// 设置是否可操作
			if ("true".equals(enable)) {
				mProgressView.setTouchable(true);
			} else if ("false".equals(enable)) {
				mProgressView.setTouchable(false);
			}
		}
		
		// touchable is applied after enable, so when both are set, touchable decides.
		if (!TextUtils.isEmpty(touchable)) {
			// 设置是否可操作
			if ("true".equals(touchable)) {
				mProgressView.setTouchable(true);
			} else if ("false".equals(touchable)) {
				mProgressView.setTouchable(false);
			}
		}

		if (!TextUtils.isEmpty(value)) {
			// 当前值
			mProgressView.setProgress(Float.parseFloat(value));
		}

		// This is assigned even when value is empty or null, and getValue then returns it
		// unchanged.
		operaValue = value;

		// The bar is redrawn once, after all setters have run.
		mProgressView.refreshView();
	}
}
