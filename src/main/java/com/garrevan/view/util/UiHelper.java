/*
 * Static UI helpers for Android. Toasts go through one shared Toast. String lookups and the
 * no-context toasts use AppGlobals.appContext, which must be set before they run. Other helpers
 * cover numeric and date formatting, image-name trimming, dvid lookup across a container and its
 * page's config, a device check, and tinting. tintView and tintImageView build on tintDrawable,
 * and tintView also uses setViewBackground, choosing an API path by SDK level.
 */
package com.garrevan.view.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiHelper {
	private static final String TAG = UiHelper.class.getSimpleName();

	/**
	 * Shared across all calls, so it keeps the context it was first created with.
	 */
	private static Toast toast = null;

	public static void showToast(Context context, String msg, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, msg, duration);
		} else {
			// Reusing the Toast replaces the message being shown instead of queuing another one.
			toast.setText(msg);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public static void showToastMessage(String msg) {
		showToast(AppGlobals.appContext, msg, Toast.LENGTH_SHORT);
	}

	public static void showToastRes(Context context, int resId, int duration) {
		Resources res = context.getResources();
		String msg = res.getString(resId);
		showToast(context, msg, duration);
	}

	public static void showToastResId(int resId) {
		showToastRes(AppGlobals.appContext, resId, Toast.LENGTH_SHORT);
	}

	public static void showShortToast(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static String getAppString(int id) {
		return AppGlobals.appContext.getString(id);
	}

	public static String getFormattedString(int id, Object... formatArgs) {
		return AppGlobals.appContext.getString(id, formatArgs);
	}

	public static boolean isNumeric(String str) {
		if (str == null)
			return false;

		// Accepts an optional minus sign, then digits, then optional dots and digits: "-12.5" and
		// "3" match, while ".5" and "" do not.
		Pattern pattern = Pattern.compile("-?[0-9]+\\.*[0-9]*");
		Matcher isNum = pattern.matcher(str);

		return isNum.matches();
	}

	public static String formatDate(long timestamp, String format) {
		// A new formatter is made on each call, using the default locale and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);

		return dateFormat.format(new Date(timestamp));
	}

	public static void setViewBackground(View view, Drawable drawable) {
		// API16以后才有setBackground(Drawable)方法
		if (Build.VERSION.SDK_INT < 16) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	public static String stripImageExtension(String img) {
		if (img == null)
			return img;

		// Names whose first dot is at index 0 are returned unchanged. Otherwise the text is cut at
		// the first ".png", or failing that at the first ".jpg", so "icon.png" becomes "icon".
		if (img.indexOf(".") > 0) {
			if (img.contains(".png")) {
				img = img.substring(0, img.indexOf(".png"));
			} else if (img.contains(".jpg")) {
				img = img.substring(0, img.indexOf(".jpg"));
			}
		}

		return img;
	}

	/**
	 * Looks in the container's own dvid map first, then in the config loaded for its page's model
	 * id. Returns null when neither has the dvid or the container is null.
	 */
	public static DvidInfo findDvidInfo(XmlViewContainer xmlContainer, String dvid) {
		DvidInfo dvidInfo = null;
		if (xmlContainer != null) {
			dvidInfo = xmlContainer.getDvidInfo(dvid);
			if (dvidInfo != null)
				return dvidInfo;
		}

		if (xmlContainer != null && xmlContainer.getPageInfo() != null) {
			Config config = ConfigLoader.findConfig(xmlContainer.getPageInfo().getModelId());
			if (config != null) {
				dvidInfo = config.getDvid(dvid);
			}
		}

		return dvidInfo;
	}

	public static boolean isSpecialDevice(BaseDevice device) {
		// A null device counts as not special.
		boolean result = false;

		if (device != null) {
			String product = device.getProduct();
			// The device counts as special when its model id equals one of the names in this comma
			// list or its product is "040".
			if (Arrays.asList("ttuzor,hajkbn,yzpvhl".split(",")).contains(device.getModelId()) || "040".equals(product)) {
				result = true;
			}
		}
		return result;
	}

	// 为Drawable指定tint color，兼容API 21以下版本
	public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
		// Tinting applies to the wrapped drawable, so callers must use the returned object and not
		// the argument.
		Drawable wrapDrawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTintList(wrapDrawable, tint);
		return wrapDrawable;
	}

	// 为ImageView tint src，兼容API 21以下版本
	public static void tintImageView(ImageView imageView, ColorStateList tint) {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
		    // Views without a src drawable are left untouched.
		    imageView.setImageDrawable(tintDrawable(drawable, tint));
		}
	}

	// 为View tint background，兼容API 21以下版本
	public static void tintView(View view, ColorStateList tint) {

		// Below API 21 the background drawable is wrapped, tinted and set back. From API 21 the
		// view's own background tint list is used instead.
		if (Build.VERSION.SDK_INT < 21) {
			Drawable drawable = view.getBackground();
			if (drawable != null) {
				setViewBackground(view, tintDrawable(drawable, tint));
			}
		} else {
			view.setBackgroundTintList(tint);
		}
	}
}
