/*
 * Hosts child views in a plain Dialog. show() inflates the dialog_border layout as this view and
 * applies a color or image background. It then moves each child into the layout, sets
 * cancel-on-outside, window type and gravity, and finally shows the dialog and registers it in
 * ViewGlobal. close() cancels the dialog, and the cancel listener set in show() sends every
 * cancellation into clear(), which detaches and closes the children and unregisters the dialog.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.R;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ViewGlobal;

public class DialogView extends BaseView {
	public static final String TAG = DialogView.class.getSimpleName();
	private Dialog dialog;
	private LinearLayout layout;
	/**
	 * Accepts "yes" or "true". Any other value keeps Dialog's default outside-touch behaviour.
	 */
	private String allowCancle;
	private String type;
	private String position = "center";

	public DialogView(Context context) {
		super(context);
	}

	@SuppressLint("InflateParams")
	public void show() {
		if (ViewGlobal.appContext == null) {
			// This only logs; the inflate below still uses ViewGlobal.appContext.
			Logger.log(TAG, "currentPage of ServiceGlobal is null");
		}
		hasFit = true;
		layout = (LinearLayout) LayoutInflater.from(ViewGlobal.appContext).inflate(R.layout.dialog_border, null);
		if (bkImg != null) {
			// A "#" prefix marks a color string for Color.parseColor. Anything else is loaded as
			// an image through loadImg.
			if (bkImg.startsWith("#")) {
				layout.setBackgroundColor(Color.parseColor(bkImg));
			} else {
				CommonUtils.setBackgroundCompat(layout, loadImg(bkImg));
			}
		}
		view = layout;
		dialog = new Dialog(ViewGlobal.appContext,R.style.all_dialog);
		dialog.setContentView(layout);
		// view and hasFit are assigned before super.show(), so the base class works on the dialog
		// layout.
		super.show();
		if (children != null) {
			for (BaseView baseView : children) {
				ViewGroup parent = (ViewGroup) baseView.view.getParent();
				if (parent != null) {
					parent.removeView(baseView.view);
				}
				layout.addView(baseView.view);
				baseView.setHasFit(true);
				baseView.show();
			}
		}
		if ((allowCancle != null) && ((allowCancle.equals("yes")) || (allowCancle.equals("true")))) {
			dialog.setCanceledOnTouchOutside(true);
		}
		if ("system".equals(type)) {
			// TYPE_SYSTEM_ALERT shows the dialog as a system window outside any activity. Android
			// allows this only with the overlay permission.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		if ("left".equals(position)) {
			dialog.getWindow().setGravity(Gravity.LEFT);
		} else if ("right".equals(position)) {
			dialog.getWindow().setGravity(Gravity.RIGHT);
		} else if ("bottom".equals(position)) {
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			// A bottom dialog without a background image gets a white background.
			if (bkImg == null) {
				layout.setBackgroundColor(Color.WHITE);
			}
		} else if ("top".equals(position)) {
			dialog.getWindow().setGravity(Gravity.TOP);
		} else {
			dialog.getWindow().setGravity(Gravity.CENTER);
		}
		// Covers every cancel the same way: close(), the back key and a touch outside.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				clear();
			}
		});
		dialog.show();
		isShowing = true;
		ViewGlobal.getInstance().setDialog(dialog);
	}

	public void close() {
		if (dialog != null) {
			dialog.cancel();
		}
	}

	public void clear() {
		isShowing = false;
		if (dialog != null) {
			// Children are removed before dismissing, so their views can be attached elsewhere
			// later.
			layout.removeAllViews();
			try {
				// Any exception from dismiss() is logged, and the cleanup continues.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(TAG,"clear dialog dismiss error："+e.getMessage());
			}
			if (children != null) {
				for (BaseView baseView : children) {
					baseView.close();
				}
			}
			ViewGlobal.getInstance().setDialog(null);
		}
	}

	/**
	 * Only "back" listeners are handled. The key listener returns false, so the back key still
	 * cancels the dialog after the condition runs. The dialog must already exist, so this works
	 * only after show().
	 */
	public void setEventListener() {
		if (listeners != null) {
			for (final Listener listener : listeners) {
				if (listener.getType().equals("back")) {
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
								DeviceViewHelper.runCondition(xmlContainer, listener.getCondition(), new Object[0]);
							}
							return false;
						}
					});
				}
			}
		}
	}
}
