/*
 * Plays a frame animation on the target view: animImgArray holds space-separated image names, each
 * loaded as a Drawable for the container's page, and the frames go to ImageView.startFrameAnim.
 * duration is parsed as an int and loop as a boolean, with defaults of 100 and false. The target
 * view is looked up once and cached.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.ImageView;

public class FrameAnimAction extends BaseAction {
	private static final String TAG = ChangeAction.class.getSimpleName();

	private String target = null;


	protected BaseView targetView = null;

	private String loop = "false";
	private String duration = "100";

	private String animImgArray;

	@Override
	public boolean perform(XmlViewContainer container, Context context,
			Object... args) {
		boolean performFlag = false;
		if (target != null) {

			if (targetView == null) {
				targetView = container.findView(target);
			}

			if (targetView != null) {
				// With no frame list nothing is played and the method returns false.
				if(animImgArray == null){
					Logger.d(TAG, "frame image not set...");
				} else {
					String[] animImgs = animImgArray.split(" ");
					Drawable[] dAnimImgs = new Drawable[animImgs.length];
					for(int i = 0; i < animImgs.length; i ++){
						dAnimImgs[i] = ImageFileHelper.loadDrawableForProduct(container.getPageInfo(),animImgs[i]);
					}
					// The frames are loaded before the type check, so a target that is not an
					// ImageView still costs the loads and still returns true.
					if(targetView instanceof ImageView){
						((ImageView) targetView).startFrameAnim(Integer.parseInt(duration), Boolean.parseBoolean(loop), dAnimImgs);
					} else {
						Logger.d(TAG, "Wrong target type. must be an ImageView");
					}
					performFlag = true;
				}
			}
		}
		return performFlag;
	}
}
