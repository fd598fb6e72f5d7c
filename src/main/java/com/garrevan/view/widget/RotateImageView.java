/*
 * Configures a custom rotating image view from string attributes when show() runs: size, image,
 * rotation speed, clickability and optional FIT_XY scaling. setImg swaps the image at any later
 * time.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.ImageView;

import com.garrevan.base.util.CommonUtils;

/**
 * 旋转图片标签
 */
public class RotateImageView extends BaseView {
	/** 缩放方式 **/
	private String fit = null;
	/** 旋转速度 **/
	private String speed = "10";
	/** 是否可点击 **/
	private String clickable = "true";
	public RotateImageView(Context context) {
		super(context);
		view = new com.garrevan.view.custom.RotateImageView(context);
	}
	
	@Override
	public void show() {
		super.show();
		com.garrevan.view.custom.RotateImageView rotateImageView = (com.garrevan.view.custom.RotateImageView) view;
		rotateImageView.setSize(CommonUtils.roundToInt(width), CommonUtils.roundToInt(height));
		if (img != null) {
			rotateImageView.setImageDrawable(loadImg(img));
		}
		// speed defaults to "10" and must be integer text, or Integer.parseInt throws
		// NumberFormatException.
		rotateImageView.setRotateSpeed(Integer.parseInt(speed));
		if (clickable != null) {
			if (clickable.equals("true")) {
				rotateImageView.setClickable(true);
			} else {
				rotateImageView.setClickable(false);
			}
		}
		// Only "xy" changes the scale type; any other fit leaves the view's default.
		if (fit != null && fit.equals("xy")) {
			rotateImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
	
	@Override
	public void setImg(String img, boolean runCondition) {
		super.setImg(img, runCondition);
		// The drawable is loaded and applied at once, so the change shows without calling show()
		// again.
		if (img != null) {
			((com.garrevan.view.custom.RotateImageView) view).setImageDrawable(loadImg(img));
		}
	}
}
