/*
 * Sets the target TextView's four compound drawables from product image names after the parent
 * change action succeeds. Each name is loaded for the current page's device. An empty or missing
 * name gives null, which leaves that side without a drawable.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.TextView;

public class TextCompoundChangeAction extends ChangeAction {
	private String leftImg;
	private String rightImg;
	private String bottomImg;
	private String topImg;

	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args) {
		if (super.perform(container, context, args)) {
			// 获取图片
			if (leftImg == null && rightImg == null && topImg == null && bottomImg == null)
				return true;
			Drawable left = loadImg(container.getPageInfo(), leftImg);
			Drawable right = loadImg(container.getPageInfo(), rightImg);
			Drawable top = loadImg(container.getPageInfo(), topImg);
			Drawable bottom = loadImg(container.getPageInfo(), bottomImg);
			// Images are already loaded when this check runs; with no target the action reports
			// failure.
			if (targetView == null) {
				Logger.e("TextCompoundChangeAction", "target have not seted");
				return false;
			}
			((TextView) targetView).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		}
		return true;
	}

	private Drawable loadImg(BaseDevice info, String imgName) {
		if (!TextUtils.isEmpty(imgName)) {
			return ImageFileHelper.loadDrawableForProduct(info, imgName);
		} else {
			return null;
		}
	}
}
