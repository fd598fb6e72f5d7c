/*
 * EditText that shows its right compound drawable as a clear button only while it has focus and
 * non-empty text, and empties the text when that icon is tapped. The drawable is captured once at
 * construction; the focus and text listeners then add or remove it, and the touch handler detects
 * taps inside its area.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有文字且获得焦点时在右侧显示清除图标(drawableRight)，点击清空文字。
 */
public class ClearEditText extends EditText {
	private Drawable clearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Index 2 is the right drawable, normally given in the layout; without one every part of
		// the clear feature stays off.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable != null) {
			clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		}
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				updateClearIcon();
			}
		});
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		updateClearIcon();
	}

	private void updateClearIcon() {
		if (clearDrawable == null) {
			return;
		}
		boolean visible = hasFocus() && getText() != null && getText().length() > 0;
		Drawable[] ds = getCompoundDrawables();
		// setCompoundDrawables keeps the drawable's existing bounds, which is why init sets them
		// to the intrinsic size.
		setCompoundDrawables(ds[0], ds[1], visible ? clearDrawable : null, ds[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			float x = event.getX();
			// A tap counts when it lands between the text area and the right padding; with width
			// 300, padding 10 and total padding 50, that is 250 < x < 290. The resulting text
			// change hides the icon again.
			if (x > getWidth() - getTotalPaddingRight() && x < getWidth() - getPaddingRight()) {
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
