/*
 * Wraps an Android Button whose text, text colour, pixel text size and background are applied when
 * each setter runs and again in show. The text setter runs time tags through
 * CommonUtils.formatTimeTag, while show evaluates the stored text as an expression against
 * xmlContainer. The img value gives either one background or, when it holds a comma after position
 * zero, a drawable built from its first two parts.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.util.ExpressionUtils;

/**
 * 按钮：文字取表达式的值，img为按钮背景（"常态,按下"两张时随按下切换）。
 */
public class ButtonView extends BaseView {

	public ButtonView(Context context) {
		super(context);
		view = new Button(context);
		view.setId(viewId);
	}

	@Override
	public void setText(String text, boolean runCondition) {
		text = CommonUtils.formatTimeTag(text);
		super.setText(text, runCondition);
		((Button) view).setText(text);
	}

	@Override
	public void setColor(String color, boolean runCondition) {
		super.setColor(color, runCondition);
		((Button) view).setTextColor(Color.parseColor(color));
	}

	@Override
	public void setSize(String size, boolean runCondition) {
		super.setSize(size, runCondition);
		((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
	}

	@Override
	public void setImg(String img, boolean runCondition) {
		super.setImg(img, runCondition);
		if (img != null) {
			applyImg(img);
		}
	}

	private void applyImg(String img) {
		// indexOf must be above zero, so a leading comma as in ",b" falls to the single-image
		// branch and loads the whole string.
		if (img.indexOf(",") > 0) {
			String[] imgs = img.split(",");
			CommonUtils.setBackgroundCompat(view, buildDrawable(imgs[0], imgs[1]));
		} else {
			CommonUtils.setBackgroundCompat(view, loadImg(img));
		}
	}

	@Override
	public void show() {
		super.show();
		Button button = (Button) view;
		if (text != null) {
			button.setText(ExpressionUtils.evaluateExpression(xmlContainer, text, 0, null));
		}
		if (size != UNSET) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		// Only colours starting with "#" are reapplied here, so other stored values never reach
		// Color.parseColor in show.
		if (color != null && color.startsWith("#")) {
			button.setTextColor(Color.parseColor(color));
		}
		if (img != null) {
			applyImg(img);
		}
		if (gravity != null && gravity.contains("center")) {
			button.setGravity(Gravity.CENTER);
		}
	}
}
