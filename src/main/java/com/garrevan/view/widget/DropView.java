/*
 * Shows its children in a vertical LinearLayout inside a PopupWindow dropped below the widget
 * named by from. showDrop builds the popup once with focus, outside-touch dismissal and a
 * background, then opens it again at offX and offY on each call; close closes the children and
 * dismisses the popup.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

/**
 * 弹出层：把子控件放在一个弹出窗口中，显示在from指定的控件下方。
 */
public class DropView extends BaseView {
	private PopupWindow popupWindow = null;
	private String offX = "0";
	private String offY = "0";

	public DropView(Context context) {
		super(context);
		view = new LinearLayout(context);
		((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
		view.setId(viewId);
	}

	public void showDrop(XmlViewContainer container, String from) {
		BaseView anchor = container.findView(from);
		// An unknown from id does nothing: the popup stays unbuilt and isShowing is unchanged.
		if (anchor == null) {
			return;
		}
		LinearLayout layout = (LinearLayout) view;
		layout.removeAllViews();
		if (children != null) {
			for (BaseView child : children) {
				// A view can have only one parent and addView throws when it still has one, so a
				// child still attached elsewhere is detached first.
				if (child.view.getParent() instanceof ViewGroup) {
					((ViewGroup) child.view.getParent()).removeView(child.view);
				}
				layout.addView(child.view);
				child.show();
			}
		}
		if (popupWindow == null) {
			int width = w != UNSET ? CommonUtils.roundToInt(w) : ViewGroup.LayoutParams.WRAP_CONTENT;
			popupWindow = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			if (bkImg != null) {
				popupWindow.setBackgroundDrawable(loadImg(bkImg));
			} else {
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// The dismiss listener can only be wired here, because the override below does nothing
			// while popupWindow is null.
			setEventListener();
		}
		popupWindow.showAsDropDown(anchor.getView(), Integer.parseInt(offX), Integer.parseInt(offY));
		isShowing = true;
	}

	@Override
	protected void setEventListener(final Listener listener) {
		// Only "dismiss" listeners are handled; on dismissal their condition runs against
		// xmlContainer.
		if (popupWindow != null && "dismiss".equals(listener.getType())) {
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
				}
			});
		}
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
		super.close();
	}
}
