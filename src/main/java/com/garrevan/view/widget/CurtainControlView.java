/*
 * Wraps a CurtainControl drag widget inflated from curtaincontrols_layout. The widget is sized to
 * the display width at construction, and its position comes from a decimal percent held in the
 * base value.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.R;
import com.garrevan.view.custom.CurtainControl;

public class CurtainControlView extends BaseView {
	private LayoutInflater inflater;
	private CurtainControl mDragView;
	private static String TAG = CurtainControlView.class.getSimpleName();
	private String width;
	private String dragWidth;
	private String bound;

	public CurtainControlView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.curtaincontrols_layout, null);
		mDragView = (CurtainControl) view.findViewById(R.id.mDragView);

		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The default display width is read once here and not updated later.
		mDragView.setWidth(window.getDefaultDisplay().getWidth());

	}

	public void show() {
		super.show();
		// An empty value leaves the percent as it was, but refreshView() still redraws.
		if (!TextUtils.isEmpty(value)) {
			mDragView.setPercent(Float.parseFloat(value));
		}
		mDragView.refreshView();
	}

	public void setValue(String value, boolean init) {
		// Non-decimal values are dropped entirely, so neither the base value nor the widget
		// changes.
		if (CommonUtils.isDecimal(value)) {
			super.setValue(value, init);
			if (CommonUtils.isDecimal(value)) {
				mDragView.setPercent(Float.parseFloat(value));
			}
		}
	}

}
