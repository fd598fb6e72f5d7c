/*
 * Shows a count of seconds as a formatted time string on a MyTextView. setText, setValue and
 * show() all route their text through getTimeString. That method splits the seconds into hours,
 * minutes and seconds with getHour, getMinute and getSecond, puts them into format, and wraps the
 * result with the evaluated prefix and suffix. The fill and filter fields control zero padding and
 * the dropping of zero parts. A format starting with "@" is looked up as a localized string.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.util.Logger;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.util.ExpressionUtils;

public class TimeTextView extends BaseView {

	// 画面表示
	private String fontFace = null;

	// 数据处理
	private String format = "h:m:s";
	/**
	 * fill pads each part under 10 with a leading zero, and filter drops zero parts from the
	 * format; both are parsed with Boolean.parseBoolean.
	 */
	private String fill = "true";
	private String filter = "false";
	private String prefix;
	private String suffix;

	public TimeTextView(Context context) {
		super(context);
		view = new MyTextView(context, null);
		view.setId(viewId);
	}

	public View updateView(View view) {
		return super.updateView(view == null ? (view = new android.widget.TextView(
		        context)) : view);
	}

	public void setText(String text, boolean isInit) {
		super.setText(text, isInit);
		((android.widget.TextView) view).setText(getTimeString(text));
	}

	public void setValue(String value, boolean isInit) {
		super.setValue(value, isInit);
		// An empty value leaves the shown text unchanged, while setText would clear it.
		if (!TextUtils.isEmpty(value)) {
			((android.widget.TextView) view).setText(getTimeString(value));
		}
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView textView = (android.widget.TextView) view;

		if (text != null) {

			//处理要转换的秒数文字
			String str = ExpressionUtils.evaluateExpression(xmlContainer, text, 0, null);
			// The expression is evaluated first, so text can hold a variable that yields the
			// seconds.
			textView.setText(getTimeString(str));
		}

		if (size != -100000.0F) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
		}

		if (color != null) {
			textView.setTextColor(Color.parseColor(color));
		}

		if (style != null) {
			TextPaint textPaint = textView.getPaint();

			if (style.equals("bold")) {
				textPaint.setFakeBoldText(true);
			}
		}

		if (fontFace != null) {
			Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
			textView.setTypeface(mTypeface);
		}

		if (gravity != null) {
			int mGravity = 0;

			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				mGravity = Gravity.CENTER;
			}

			if (gravity.contains("hcenter")) {
				mGravity |= Gravity.CENTER_HORIZONTAL;
			}

			if (gravity.contains("vcenter")) {
				mGravity |= Gravity.CENTER_VERTICAL;
			}

			if (gravity.contains("bottom")) {
				mGravity |= Gravity.BOTTOM;
			}

			if (gravity.contains("top")) {
				mGravity |= Gravity.TOP;
			}

			if (gravity.contains("left")) {
				mGravity |= Gravity.LEFT;
			}

			if (gravity.contains("right")) {
				mGravity |= Gravity.RIGHT;
			}

			textView.setGravity(mGravity);
		}
	}

	private String getTimeString(String text) {
		String ret = text;
		if (TextUtils.isEmpty(text)) { //没值不处理
			ret = "";
		} else {
			//负数按0处理
			if (CommonUtils.isDecimal(text) && Double.parseDouble(text) < 0) {
				text = "0";
				ret = text;
			}
			// Only pure digit strings are converted; anything else, such as "12.5", is returned
			// unchanged. A negative number has already become "0" here and shows as "00:00:00"
			// with the default settings. A digit string beyond int range makes parseInt throw.
			if (CommonUtils.isDigitsOnly(text)) {
				int sec = Integer.parseInt(text);

				String hour = getHour(sec);
				String minute = getMinute(sec);
				String second = getSecond(sec);
				String formatStr = format;
				if (format.startsWith("@")) {
					formatStr = PropertiesLoader.getLocalizedString(xmlContainer.getPageInfo(), format);
				}
				
				// With filter on, zero parts are cut from the format. E.g. 125 s with "h:m:s": the
				// hour is 0, so the format is cut to "m:s", giving "02:05".
				if (Boolean.parseBoolean(filter)) {
					//小时为零
					if (Integer.parseInt(hour) == 0 && formatStr.contains("h")) {
						// Keeps the format from the first "m" on, so the hour and its separator
						// go.
						int hIndex = formatStr.indexOf("m");
						if (hIndex >= 0) {
							formatStr = formatStr.substring(hIndex);
						}
					}

					// Keeps the text before "m" (if an hour remains) and the text from "s" on.
					// E.g. 3605 s turns "h:m:s" into "h:" + "s" = "h:s", giving "01:05".
					if (Integer.parseInt(minute) == 0) {
						String str1 = "";
						String str2 = "";
						
						if (formatStr.contains("m")) {
							int mIndex = formatStr.indexOf("m");
							if (formatStr.contains("h")) {
								str1 = formatStr.substring(0, mIndex);
							}
							if (formatStr.contains("s")) {
								int sIndex = formatStr.indexOf("s");
								str2 = formatStr.substring(sIndex);
							}
							formatStr = str1 + str2;
						}
					}

					//秒为零
					if (Integer.parseInt(second) == 0 && formatStr.contains("s")) {
						// Cuts from "s" to the end, e.g. 3600 s turns "h:s" into "h:", giving
						// "01:".
						int sIndex = formatStr.indexOf("s");
						formatStr = formatStr.substring(0, sIndex);
					}
				}

				if (formatStr != null && hour != null && minute != null && second != null) {
					// Only the first h, m and s are replaced, in that order, so the format must
					// not carry these letters as literal text before the placeholders. E.g. 3725 s
					// with the defaults gives "01:02:05".
					ret = formatStr.replaceFirst("h", hour).replaceFirst("m", minute)
					        .replaceFirst("s", second);

					CharSequence pre, suf;
					if (prefix != null) { //前缀
						// Prefix and suffix are evaluated as expressions on every conversion.
						pre = ExpressionUtils.evaluateExpression(xmlContainer, prefix, 0, null);
						ret = pre + ret;
					}
					if (suffix != null) { //后缀
						suf = ExpressionUtils.evaluateExpression(xmlContainer, suffix, 0, null);
						ret += suf;
					}

				} else {
					Logger.d("dev", "数据异常");
					ret = "";
				}
			}
		}
		return ret;
	}

	private String getHour(int sec) {
		// Hours do not roll over into days: 90000 s gives "25".
		int hour = sec / 3600;
		int h = hour;
		if (hour < 10 && Boolean.parseBoolean(fill)) { //10小时内补零
			return "0" + h;
		} else {
			return h + "";
		}
	}

	private String getMinute(int sec) {
		// Minutes within the hour, e.g. 3725 s gives 2.
		int min = (sec % 3600) / 60;
		int m = min;
		if (min < 10 && Boolean.parseBoolean(fill)) { //10分钟内补零
			return "0" + m;
		} else {
			return m + "";
		}
	}

	private String getSecond(int sec) {
		// Seconds within the minute, e.g. 3725 s gives 5.
		int s = ((sec % 3600) % 60);
		if (s < 10 && Boolean.parseBoolean(fill)) { //10秒内补零
			return "0" + s;
		} else {
			return s + "";
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
