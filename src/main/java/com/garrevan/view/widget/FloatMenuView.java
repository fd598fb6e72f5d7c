/*
 * Shows its children as a menu in a PopupWindow placed at x and y from the top-left of the
 * activity's decor view. show rebuilds the layout each time, creates the popup once sized from w
 * and h (wrap content when unset), and rebinds listeners before showing; close closes the
 * children, dismisses the popup and clears the layout.
 */
package com.garrevan.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.util.ViewGlobal;

/**
 * 子页面上悬浮的菜单，页面可见时显示（PageView.onResume），离开时关闭。
 */
public class FloatMenuView extends BaseView {
	private PopupWindow popupWindow = null;

	public FloatMenuView(Context context) {
		super(context);
		view = new LinearLayout(context);
		view.setId(viewId);
	}

	@Override
	public void show() {
		// Without an Activity in ViewGlobal.appContext there is no window to anchor the popup to,
		// so nothing is shown and isShowing is unchanged.
		if (!(ViewGlobal.appContext instanceof Activity)) {
			return;
		}
		LinearLayout layout = (LinearLayout) view;
		layout.removeAllViews();
		if (children != null) {
			for (BaseView child : children) {
				layout.addView(child.view);
				child.show();
			}
		}
		if (popupWindow == null) {
			int width = w != UNSET ? CommonUtils.roundToInt(w) : ViewGroup.LayoutParams.WRAP_CONTENT;
			int height = h != UNSET ? CommonUtils.roundToInt(h) : ViewGroup.LayoutParams.WRAP_CONTENT;
			popupWindow = new PopupWindow(view, width, height);
			popupWindow.setBackgroundDrawable(bkImg != null ? loadImg(bkImg) : new ColorDrawable(Color.TRANSPARENT));
		}
		setEventListener();
		Activity activity = (Activity) ViewGlobal.appContext;
		// An unset x or y places the menu at 0 on that axis.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP,
				x != UNSET ? CommonUtils.roundToInt(x) : 0, y != UNSET ? CommonUtils.roundToInt(y) : 0);
		isShowing = true;
	}

	@Override
	public void close() {
		if (children != null) {
			for (BaseView child : children) {
				child.close();
			}
		}
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		((LinearLayout) view).removeAllViews();
		super.close();
	}
}
