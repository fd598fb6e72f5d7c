/*
 * Wraps a MyTextView and applies string attributes to it: text, size, color, style, compound
 * images, font, line settings and gravity. Values are kept as strings in fields and in BaseView.
 * show() parses all of them and pushes them to the widget at once, while each set* method hands
 * one attribute to BaseView and then pushes it straight away. In show() the text goes through the
 * expression evaluator, while setText runs it through CommonUtils.formatTimeTag instead.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.util.ExpressionUtils;

public class TextView extends BaseView {
	
	// 画面表示
	private String leftImg = null;
	/**
	 * Together with leftImg, these hold the image names for the compound drawables; show()
	 * resolves them through loadImg.
	 */
	private String rightImg = null;
	private String topImg = null;
	private String bottomImg = null;
	private String fontFace = null;
	/**
	 * singleLine, lineHeight and ellipsize stay null unless set, and show() skips each one that is
	 * null.
	 */
	private String singleLine;
	private String lineHeight;
	private String ellipsize;
	
	/**
	 * Parsed with Boolean.parseBoolean, so any text other than "true" in any case leaves scrolling
	 * off.
	 */
	private String scroll = "false";

	public TextView(Context context) {
		super(context);		
		view = new MyTextView(context, null);
		view.setId(viewId);
	}
	
	public View updateView(View view) {
		// A null argument is replaced by a fresh android.widget.TextView before BaseView handles
		// it; the assignment only changes the local parameter.
		return super.updateView(view == null ? (view = new android.widget.TextView(context)) : view);
	}


	public void setValue(String value, boolean isInit) {
		super.setValue(value, isInit);
	}

	public void setText(String text, boolean isInit) {
		// BaseView and the widget both receive the formatted text.
		text = CommonUtils.formatTimeTag(text);
		super.setText(text, isInit);
		((android.widget.TextView)view).setText(text);
	}

	public void setSize(String size, boolean isInit) {
		// The widget gets this.size as BaseView leaves it after parsing, applied in pixels, not
		// the raw string.
		super.setSize(size, isInit);
		((android.widget.TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
	}

	public void setColor(String color, boolean isInit) {
		super.setColor(color, isInit);
		((android.widget.TextView)view).setTextColor(Color.parseColor(color));
	}

	public void setStyle(String style, boolean isInit) {
		super.setStyle(style, isInit);
		
		android.widget.TextView textView = (android.widget.TextView)view;
		TextPaint textPaint = textView.getPaint();
		
		// Any style other than "bold" clears fake bold, so a later call can undo it.
		if(style.equals("bold")) {
			textPaint.setFakeBoldText(true);
		} else {
			textPaint.setFakeBoldText(false);
		}
	}
	
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, 
			Drawable right, Drawable bottom) {
		((android.widget.TextView)view).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	@Override
	public void show() {
		super.show();
		
		android.widget.TextView textView = (android.widget.TextView)view;
		// Drops the font's extra top and bottom padding so the text box fits the glyphs.
		textView.setIncludeFontPadding(false);
		if(Boolean.parseBoolean(scroll)) {
			textView.setMovementMethod(new ScrollingMovementMethod());
		}
		
		// 左，上，右，下
		if(leftImg != null || rightImg != null
				|| topImg != null || bottomImg != null) {
			Drawable left = loadImg(leftImg);
			Drawable right = loadImg(rightImg);
			Drawable top = loadImg(topImg);
			Drawable bottom = loadImg(bottomImg);
						
			
			// All four sides are set in one call, so sides whose name is null still go through
			// loadImg.
			textView.setCompoundDrawablesWithIntrinsicBounds(left,
					top, right, bottom);
		}	
		
		if(text != null) {

			// The widget shows the evaluated expression, not formatTimeTag's output as setText
			// does.
			String str = ExpressionUtils.evaluateExpression(xmlContainer, text, 0, null);
			textView.setText(str);
		}
		
		if(size != -100000.0F) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
		}				
		
		// Unlike setColor, only values starting with "#" are applied here.
		if(color != null 
				&& color.startsWith("#")) {
			textView.setTextColor(Color.parseColor(color));
		}
		
		if(style != null) {
			TextPaint textPaint = textView.getPaint();
			
			// show() only turns fake bold on and never clears it.
			if(style.equals("bold")) {
				textPaint.setFakeBoldText(true);
			}
		}	
		
		if(fontFace != null) {
			// Fonts are read from the assets' fonts folder, e.g. fontFace "a.ttf" loads
			// "fonts/a.ttf".
			Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
			textView.setTypeface(mTypeface);
		}	
		
		if(singleLine != null) {
			textView.setSingleLine(Boolean.parseBoolean(singleLine));
		}
		
		if(lineHeight != null) {
			textView.setLineSpacing(0, Float.parseFloat(lineHeight));
		}
		
		if(ellipsize != null) {
			// Upper-cased with the app locale to match the enum names, e.g. "end" becomes END; a
			// name with no matching constant makes valueOf throw IllegalArgumentException.
			textView.setEllipsize(TextUtils.TruncateAt.valueOf(ellipsize.toUpperCase(AppGlobals.getLocale())));
		}
		
		if(gravity != null){
			int mGravity = 0;
			
			// Plain "center" is detected only after hcenter and vcenter are removed. E.g.
			// "hcenter|top" leaves "|top", giving CENTER_HORIZONTAL | TOP rather than full CENTER.
			if(gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				mGravity = Gravity.CENTER;
			}
			
			if(gravity.contains("hcenter")) {
				mGravity |= Gravity.CENTER_HORIZONTAL;
			}
			
			if(gravity.contains("vcenter")) {
				mGravity |= Gravity.CENTER_VERTICAL;
			}
			
			// Flags are matched as substrings and OR-ed together, so several can combine.
			if(gravity.contains("bottom")) {
				mGravity |= Gravity.BOTTOM;
			}
			
			if(gravity.contains("top")) {
				mGravity |= Gravity.TOP;
			}
			
			if(gravity.contains("left")) {
				mGravity |= Gravity.LEFT;
			}
			
			if(gravity.contains("right")) {
				mGravity |= Gravity.RIGHT;
			}
			
			textView.setGravity(mGravity);
		}		
	}
	
	

}
