/*
 * Loads typefaces from assets/fonts through a shared, synchronized cache, and keeps one typeface
 * per TextView. attach takes the layout's fontFace attribute or else the default typeface. setFont
 * loads a font and re-sets the view's current text. A widget whose text setter calls process gets
 * that text wrapped in a span of the loader's typeface.
 */
package com.garrevan.view.util.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.garrevan.base.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 加载assets/fonts/下的字体（按名称缓存），并为文字控件应用字体：
 * 布局中的fontFace属性或setFont指定的字体，通过process作用于控件设置的文字。
 */
public class TypefaceLoader {
	private static final String TAG = TypefaceLoader.class.getSimpleName();

	/**
	 * Shared by all loaders and threads; every access in load synchronizes on the map.
	 */
	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	/** 应用统一使用的字体，未指定时为null（使用系统字体） */
	private static Typeface defaultTypeface = null;

	private final TextView view;
	private final Context context;
	private Typeface typeface;

	private TypefaceLoader(TextView view, Context context) {
		this.view = view;
		this.context = context;
	}

	/**
	 * 读取assets/fonts/fontFace，失败时返回null。
	 */
	public static Typeface load(Context context, String fontFace) {
		synchronized (cache) {
			Typeface typeface = cache.get(fontFace);
			// A failed load caches nothing, so each later call for the same name tries the asset
			// again.
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
					cache.put(fontFace, typeface);
				} catch (RuntimeException e) {
					Logger.d(TAG, "font load fail: " + fontFace);
				}
			}
			return typeface;
		}
	}

	public static Typeface getDefault() {
		return defaultTypeface;
	}

	/**
	 * 为控件创建字体加载器，布局属性fontFace指定的字体立即生效。
	 */
	public static TypefaceLoader attach(TextView view, Context context, AttributeSet attrs) {
		TypefaceLoader loader = new TypefaceLoader(view, context);
		// Read with a null namespace, so only an unprefixed fontFace attribute is found.
		String fontFace = attrs == null ? null : attrs.getAttributeValue(null, "fontFace");
		if (fontFace != null) {
			loader.setFont(fontFace);
		} else if (defaultTypeface != null) {
			// The default applies only when the layout names no font.
			loader.typeface = defaultTypeface;
			view.setTypeface(defaultTypeface);
		}
		return loader;
	}

	/**
	 * 控件设置文字前调用：有字体时文字带上该字体。loader可能为null（父类构造函数中设置文字时）。
	 */
	public static Pair<CharSequence, TextView.BufferType> process(TypefaceLoader loader, CharSequence text,
			TextView.BufferType type) {
		if (loader == null || loader.typeface == null || text == null || text.length() == 0) {
			// Null or empty text, or no typeface, passes through unchanged with the original
			// buffer type.
			return Pair.create(text, type);
		}
		SpannableString spannable = new SpannableString(text);
		// The span covers the whole text, and the buffer type is forced to SPANNABLE so the span
		// is kept.
		spannable.setSpan(new TypefaceSpan(loader.typeface), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return Pair.create((CharSequence) spannable, TextView.BufferType.SPANNABLE);
	}

	public void setFont(String pathName) {
		Typeface font = load(context, pathName);
		if (font != null) {
			typeface = font;
			view.setTypeface(font);
			// Re-setting the current text lets a widget whose setText goes through process rewrap
			// it with the new typeface; a font that fails to load leaves both view and typeface
			// unchanged.
			view.setText(view.getText());
		}
	}
}
