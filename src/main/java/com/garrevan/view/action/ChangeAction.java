/*
 * Applies the string properties configured on this action to one target in an XmlViewContainer
 * each time perform runs. If the target starts with a digit and the container has a DvidInfo for
 * it, the resolved value is written to both the page attributes and that DvidInfo, and no view is
 * touched. Otherwise the target view is looked up once and cached, and each non-null property is
 * pushed to it in a fixed order: common setters first, then widget-specific setters chosen by
 * instanceof, then background and position. Some properties are resolved through getRealValue with
 * decimal, round and args, while others are passed to the view as they are.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.CircleBarView;
import com.garrevan.view.widget.CircleWaveView;
import com.garrevan.view.widget.CommonDialogView;
import com.garrevan.view.widget.GradientView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.ListView;
import com.garrevan.view.widget.NumberScrollerView;
import com.garrevan.view.widget.NumberView;
import com.garrevan.view.widget.SeekbarView;
import com.garrevan.view.widget.TimeTextView;
import com.garrevan.view.widget.WaterWaveView;

import java.util.Arrays;

public class ChangeAction extends BaseAction {
	private static final String TAG = ChangeAction.class.getSimpleName();
	/**
	 * Holds either a data-point id (first character a digit) or a view name. A null or empty value
	 * makes perform return false.
	 */
	private String target = null;

	/**
	 * Caches the result of the first findView(target) call. Once it is set, later perform calls
	 * reuse it even if a different container is passed.
	 */
	protected BaseView targetView = null;

	private String enable = null;
	private String visiable = null;
	private String text = null;
	/**
	 * decimal and round are passed unchanged to every getRealValue call in perform, and default to
	 * "0" and "down".
	 */
	protected String decimal = "0";
	protected String round = "down";

	private String img = null;
	private String bkImg = null;
	protected String bkRGB = null;

	private String color = null;
	private String size = null;
	private String style = null;

	private String min = null;
	private String max = null;
	private String step = null;

	private String x = null;
	private String yPosition = null;
	/**
	 * upImg and downImg are only assigned by the bkImg split in perform and are never cleared
	 * here. Once both are set, the pressed-state background is rebuilt on every later perform.
	 */
	private String upImg = null;
	private String downImg = null;

	private String showTag = null;
	private String pointer = null;
	private String moveMin;

	private String moveMax;

	private String mark;

	private String tag;
	private String prefix;
	private String suffix;

	private String showProgress;
	private String onColor;

	private String colors;
	private String reset;

	private String isPointerVisible;
	private String isEnlarge;
	private String focusColor;	

	protected String data;

	protected String url;

	private String puppleNum;
	private String pupple;

	private String speed;
	private String borderColor;

	private String enableConfirm;

	@Override
	public boolean perform(XmlViewContainer container, Context context,
			Object... args) {
		// Without a usable target and container nothing is changed, and the method falls through
		// to return false.
		if (!TextUtils.isEmpty(target) && container != null) {
			// When a digit-led target has no DvidInfo, control drops through to the view lookup
			// below. When it does have one, the method returns true even if pageInfo is null and
			// nothing was written.
			if (Character.isDigit(target.charAt(0))) {
				DvidInfo dvid = container.getDvidInfo(target);
				if (dvid != null) {
					BaseDevice pageInfo = container.getPageInfo();
					if (pageInfo != null) {
						String realValue = getRealValue(container, value,
								decimal, round, args);
						pageInfo.putAttribute(target, realValue);
						dvid.setValue(realValue);
					}
					return true;
				}
			}

			if (targetView == null) {
				targetView = container.findView(target);
			}
			if (targetView != null) {
				// rt is fixed at "false", so animition stays false for every setter below that
				// receives it.
				String rt = "false";

				boolean animition = false;
				if (rt.equals("true")) {
					animition = true;
				}
				if (enable != null) {
					targetView.setEnable(enable, animition);
				}
				if (visiable != null) {
					String realValue = getRealValue(container, visiable,
							decimal, round, args);
					targetView.setVisiable(realValue, animition);
				}
				// For min, max, step, value, text, tag, img and bkImg, a null resolved value
				// returns false at once. Setters already called in this pass stay applied.
				if (min != null) {
					String realValue = getRealValue(container, min, decimal,
							round, args);
					if (realValue == null) {
					    return false;
					}
					targetView.setMin(realValue, animition);
				}

				if (max != null) {
					String realValue = getRealValue(container, max, decimal,
							round, args);
					if (realValue == null) {
						return false;
					}
					targetView.setMax(realValue, animition);
				}

				if (step != null) {
					String realValue = getRealValue(container, step, decimal,
							round, args);
					if (realValue == null) {
						return false;
					}
					targetView.setStep(realValue, animition);
				}

				if (targetView instanceof NumberView) {
					NumberView numberView = (NumberView) targetView;
					// A NumberView is refreshed once after any bound or step change, before the
					// value itself is applied below.
					if (max != null || min != null || step != null) {
						numberView.refresh();
					}
				}

				if (value != null) {
					String realValue = getRealValue(container, value, decimal,
							round, args);
					if (realValue == null) {
						return false;
					}
					targetView.setValue(realValue, animition);
				}
				if (text != null) {
					String realValue = getRealValue(container, text, decimal,
							round, args);
					if (realValue == null) {
						return false;
					}
					// prefix and suffix are set before setText so that the new text is applied
					// with them in place.
					if (targetView instanceof TimeTextView) {
						if (prefix != null) {
							((TimeTextView) targetView).setPrefix(prefix);
						}
						if (suffix != null) {
							((TimeTextView) targetView).setSuffix(suffix);
						}
					}

					targetView.setText(realValue, animition);
				}

				if (targetView instanceof SeekbarView) {
					SeekbarView seekbarView = (SeekbarView) targetView;
					if (showTag != null) {
						seekbarView.setShowTag(showTag, animition);

					}
					if (pointer != null) {
						seekbarView.setPointer(pointer, animition);
					}
					if (tag != null) {
						String realValue = getRealValue(container, tag,
								decimal, round, args);
						if (realValue == null) {
							return false;
						}
						seekbarView.setTag(realValue);
					}
					if (moveMax != null) {
						// moveMax and moveMin pass their resolved value without the null check
						// used for tag.
						seekbarView.setMoveMax(getRealValue(container,
								moveMax, decimal, round, args));
					}
					if (moveMin != null) {
						seekbarView.setMoveMin(getRealValue(container,
								moveMin, decimal, round, args));
					}
					// mark is not applied anywhere in this method. It only triggers the refresh,
					// as tag does.
					if (mark != null || tag != null) {
						seekbarView.refresh();
					}
				}
				if (targetView instanceof CircleBarView) {
					CircleBarView circleBarView = (CircleBarView) targetView;
					if (showProgress != null) {
						circleBarView.setShowProgress(showProgress, animition);
					}
					if (onColor != null) {
						circleBarView.setOnColor(onColor, animition);
					}
				}
				if (targetView instanceof GradientView) {
					GradientView gradientView = (GradientView) targetView;
					if (colors != null) {
						// GradientView setters are called with true instead of animition. value is
						// applied again here after the generic setValue above.
						gradientView.setColors(colors, true);
					}
					if (value != null) {
						gradientView.setValue(getRealValue(container, value, decimal, round, args), true);
					}
					if(reset != null){
						gradientView.setReset(reset);
					}
				}

				if (targetView instanceof NumberScrollerView) {
					NumberScrollerView numberScroller = (NumberScrollerView) targetView;
					if (isPointerVisible != null) {
						numberScroller.setPointerVisible(isPointerVisible, animition);
					}
					if (isEnlarge != null) {
						numberScroller.setEnlarge(isEnlarge, animition);

					}
					if (focusColor != null) {
						numberScroller.setFocusColor(focusColor, animition);

					}
				}
				if (targetView instanceof ListView) {
					ListView listView = (ListView) targetView;
					if (data != null) {
						listView.setData(data, animition);
					}
				}

				if(targetView instanceof WaterWaveView) {
					WaterWaveView waterWaveView = (WaterWaveView) targetView;
					if (puppleNum != null) {
						waterWaveView.setPuppleNum(puppleNum, animition);
					}
					if (pupple != null) {
						waterWaveView.setPupple(pupple, animition);
					}
				}

				if(targetView instanceof CircleWaveView){
					CircleWaveView circleWaveView = (CircleWaveView) targetView;
					if (speed != null) {
						circleWaveView.setSpeed(speed, animition);
					}
					if(borderColor != null) {
						circleWaveView.setBorderColor(borderColor, animition);
					}
				}

				if (targetView instanceof CommonDialogView) {
					CommonDialogView confirmDialogView = (CommonDialogView) targetView;
					if (enableConfirm != null) {
						// Boolean.parseBoolean gives true only for "true" in any case, so any
						// other text disables confirm.
						confirmDialogView.enableConfirm(Boolean.parseBoolean(enableConfirm));
					}
				}

				if(targetView instanceof ImageView && url != null) {
					((ImageView)targetView).setUrl(url);
				}

				if (color != null) {
					// Only colors written with a leading "#" are applied; any other text is
					// ignored. Views in a group get the group variant.
					if (color.startsWith("#")) {
						if (targetView.inGroup()) {
							targetView.setGroupColor(color, animition);
						} else {
							targetView.setColor(color, animition);
						}

					}

				}
				if (size != null) {
					targetView.setSize(size, animition);

				}
				if (style != null) {
					targetView.setStyle(style, animition);
				}

				if (img != null) {
					String realValue = getRealValue(container, img, decimal,
							round, args);
					if (realValue == null) {
						return false;
					}
					targetView.setImg(realValue, animition);
				}

				if (bkImg != null) {
					String realValue = getRealValue(container, bkImg, decimal,
							round, args);
					if (realValue == null) {
						return false;
					}
					// A comma after the first character splits into up and pressed images; for
					// example "a.png,b.png" gives upImg a.png and downImg b.png. A value with no
					// comma, or one that starts with a comma, is set as a single background.
					if (realValue.indexOf(",") > 0) {
						String[] imgs = realValue.split(",");
						upImg = imgs[0];
						downImg = imgs[1];
					} else {
						if (targetView.inGroup()) {
							targetView.setGroupBkImg(realValue, animition);
						} else {
							targetView.setBkImg(realValue, animition);
						}
					}
				}
				if (upImg != null && downImg != null) {
					StateListDrawable imgset = new StateListDrawable();
					Drawable up;
					Drawable down;
					// Each entry starting with "#" becomes a solid ColorDrawable; any other entry
					// is loaded as an image for the container's page.
					if (upImg.startsWith("#")) {
						up = new ColorDrawable(Color.parseColor(upImg));
					} else {
						up = ImageFileHelper.loadDrawableForProduct(container.getPageInfo(),
								upImg);
					}
					if (downImg.startsWith("#")) {
						down = new ColorDrawable(Color.parseColor(downImg));
					} else {
						down = ImageFileHelper.loadDrawableForProduct(container.getPageInfo(),
								downImg);
					}
					// StateListDrawable uses the first state set that matches, and an empty set
					// matches every state. The pressed entry therefore has to be added before the
					// default one.
					imgset.addState(new int[] { android.R.attr.state_pressed },
							down);
					imgset.addState(new int[] {}, up);
					CommonUtils.setBackgroundCompat(targetView.getView(), imgset);
				}

				if (bkRGB != null) {
					// Expects three space-separated tokens. Each is resolved separately with the
					// getRealValue overload that takes no args; for example "255 128 0" gives
					// setBkRGBColor(255, 128, 0).
					String[] colors = bkRGB.split(" ");
					if (colors.length != 3) {
						Logger.d(TAG, "wrong rgb color set");
						// A malformed triple is only logged and the method still returns true,
						// which also skips the x and y updates below.
						return true;
					}

					String sRed = getRealValue(container, colors[0], decimal,
							round);
					String sGreen = getRealValue(container, colors[1], decimal,
							round);
					String sBlue = getRealValue(container, colors[2], decimal,
							round);
					if (!CommonUtils.isDigitsOnly(sRed)
							|| !CommonUtils.isDigitsOnly(sGreen)
							|| !CommonUtils.isDigitsOnly(sBlue)) {
						Logger.d(TAG,
								"wrong rgb color set:" + Arrays.toString(colors));
						return true;
					}
					// Tokens are parsed as double and then truncated to int.
					int red = (int) Double.parseDouble(sRed);
					int green = (int) Double.parseDouble(sGreen);
					int blue = (int) Double.parseDouble(sBlue);
					targetView.setBkRGBColor(red, green, blue);
				}
				// x and yPosition are passed to the view as written, without being resolved.
				if (x != null) {
					targetView.setX(x);
				}
				if (yPosition != null) {
					targetView.setY(yPosition);
				}

				return true;
			}
		}
		return false;
	}

}
