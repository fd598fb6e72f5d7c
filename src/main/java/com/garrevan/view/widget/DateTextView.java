/*
 * Displays a date in a MyTextView. The text, the value and the evaluated text expression all pass
 * through getTimeString(). That method treats an all-digit string as epoch milliseconds and
 * formats it with the format attribute, or with relative day, week and year rules when custom is
 * "true". show() also applies size, color, bold style, an asset font and gravity from attributes.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.util.ExpressionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTextView extends BaseView {
	/**
	 * May be a "@" key, which is resolved through PropertiesLoader at formatting time.
	 */
	private String format = "yyyy-MM-dd";
	/**
	 * Only "true" (any case) turns on relative formatting.
	 */
	private String custom = "false";
	private String fontFace;

	public DateTextView(Context context) {
		super(context);
		view = new MyTextView(context, null);
		view.setId(viewId);
	}

	/**
	 * Creates a fresh MyTextView when none is supplied, then hands it to the base class.
	 */
	public View updateView(View view) {
		if (view == null) {
			view = new MyTextView(context, null);
		}
		return super.updateView(view);
	}

	public void setText(String text, boolean init) {
		super.setText(text, init);
		android.widget.TextView textView = (android.widget.TextView) view;
		textView.setText(getTimeString(text));
	}

	public void setValue(String value, boolean init) {
		super.setValue(value, init);
		// An empty value is passed to the base class but leaves the displayed text unchanged.
		if (!TextUtils.isEmpty(value)) {
			((android.widget.TextView) view).setText(getTimeString(value));
		}
	}

	public void show() {
		super.show();
		android.widget.TextView textView = (android.widget.TextView) view;
		if (text != null) {
			// text is evaluated as an expression first, so it can produce a timestamp at runtime.
			String value = ExpressionUtils.evaluateExpression(xmlContainer, text, 0, null);
			textView.setText(getTimeString(value));
		}
		if (size != -100000) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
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
			textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace));
		}
		if (gravity != null) {
			int value = Gravity.NO_GRAVITY;
			// A bare "center" sets CENTER. "hcenter" and "vcenter" each add only one axis, and the
			// edge words are OR-ed in.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				value = Gravity.CENTER;
			}
			if (gravity.contains("hcenter")) {
				value |= Gravity.CENTER_HORIZONTAL;
			}
			if (gravity.contains("vcenter")) {
				value |= Gravity.CENTER_VERTICAL;
			}
			if (gravity.contains("bottom")) {
				value |= Gravity.BOTTOM;
			}
			if (gravity.contains("top")) {
				value |= Gravity.TOP;
			}
			if (gravity.contains("left")) {
				value |= Gravity.LEFT;
			}
			if (gravity.contains("right")) {
				value |= Gravity.RIGHT;
			}
			textView.setGravity(value);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getTimeString(String value) {
		// Empty input yields "". A non-digit string such as "today" is returned unchanged.
		if (TextUtils.isEmpty(value)) {
			return "";
		} else if (CommonUtils.isDigitsOnly(value)) {
			// For example, "0" is 1970-01-01 00:00 UTC and shows as "1970-01-01" with the default
			// format when the default time zone is UTC. Locale.CHINA sets locale rules, not the
			// time zone.
			long time = Long.parseLong(value);
			Calendar calendarNo = Calendar.getInstance(Locale.CHINA);
			calendarNo.setTimeInMillis(time);
			calendarNo.setFirstDayOfWeek(Calendar.SUNDAY);
			String formatString = format;
			if (format.startsWith("@")) {
				formatString = PropertiesLoader.getLocalizedString(xmlContainer.getPageInfo(), format);
			}
			// The tests run from narrowest to widest, so a timestamp from today matches isSameDay
			// before the week or year tests. Anything from an earlier year falls through to
			// "yyyy-MM-dd HH:mm".
			if (Boolean.parseBoolean(custom)) {
				Calendar calendarNow = Calendar.getInstance(Locale.CHINA);
				calendarNow.setFirstDayOfWeek(Calendar.SUNDAY);
				SimpleDateFormat dateFormatCustom;
				if (isSameDay(calendarNo, calendarNow)) {
					dateFormatCustom = new SimpleDateFormat("");
					value = dateFormatCustom.format(calendarNo.getTime());
				} else if (isYeaterday(calendarNo, calendarNow)) {
					dateFormatCustom = new SimpleDateFormat("");
					// Entries from yesterday get the localized R.string.yesterday prefix.
					value = context.getString(R.string.yesterday) + dateFormatCustom.format(calendarNo.getTime());
				} else if (isSameWeek(calendarNo, calendarNow)) {
					dateFormatCustom = new SimpleDateFormat("");
					value = dateFormatCustom.format(calendarNo.getTime());
				} else if (isSameYear(calendarNo, calendarNow)) {
					dateFormatCustom = new SimpleDateFormat("");
					value = dateFormatCustom.format(calendarNo.getTime());
				} else {
					dateFormatCustom = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					value = dateFormatCustom.format(calendarNo.getTime());
				}
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
				value = dateFormat.format(calendarNo.getTime());
			}
		}
		return value;
	}

	/**
	 * Era and year are compared too, because DAY_OF_YEAR alone repeats every year.
	 */
	private boolean isSameDay(Calendar calendarNo, Calendar calendarNow) {
		if (calendarNo.get(Calendar.ERA) == calendarNow.get(Calendar.ERA) && calendarNo.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR)
				&& calendarNo.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR)) {
			return true;
		}
		return false;
	}

	private boolean isYeaterday(Calendar calendarNo, Calendar calendarNow) {
		Calendar before = Calendar.getInstance();
		// Works on a copy so calendarNow is not moved. add() rolls across months and years, so on
		// January 1 the day before is December 31 of the previous year.
		before.setTime(calendarNow.getTime());
		before.add(Calendar.DAY_OF_MONTH, -1);
		if (calendarNo.get(Calendar.ERA) == before.get(Calendar.ERA) && calendarNo.get(Calendar.YEAR) == before.get(Calendar.YEAR)
				&& calendarNo.get(Calendar.DAY_OF_YEAR) == before.get(Calendar.DAY_OF_YEAR)) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public boolean isSameWeek(Calendar calendarNo, Calendar calendarNow) {
		SimpleDateFormat yearWeek = new SimpleDateFormat("");
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		yearWeek.setCalendar(calendar);
		return yearWeek.format(calendarNo.getTime()).equals(yearWeek.format(calendarNow.getTime()));
	}

	private boolean isSameYear(Calendar calendarNo, Calendar calendarNow) {
		if (calendarNo.get(Calendar.ERA) == calendarNow.get(Calendar.ERA) && calendarNo.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR)) {
			return true;
		}
		return false;
	}
}
