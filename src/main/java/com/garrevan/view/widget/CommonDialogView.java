/*
 * Builds and shows a modal confirm/cancel dialog from string attributes. show() inflates the
 * common_dialog layout, moves the child views into its content area, resolves "@"-prefixed texts
 * through PropertiesLoader, sets up the Dialog window, can play a ringtone, and finally wires
 * listeners through setEventListener(). The dialog, buttons and MediaPlayer are shared fields, so
 * setEventListener(), close(), clear() and enableConfirm() act only after show() has created them.
 * Cancelling the dialog, through close() or the system, leads into clear(), which releases the
 * player, detaches the children and unregisters the dialog from ViewGlobal.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ViewGlobal;

public class CommonDialogView extends BaseView {
	private Dialog dialog;
	private String title;
	private String cancle;
	private String confirm;
	private String allowCancle = "false";
	private String enableConfirm = "true";
	private Button cancleButton;
	private Button confirmButton;
	private MediaPlayer mp;
	private String playRing;
	private String type;
	private String position = "center";
	private android.widget.TextView titleView;
	private String titleColor;
	private String showTitle;
	private String showCancle;
	private LinearLayout layout;

	public CommonDialogView(Context context) {
		super(context);
	}

	/**
	 * Called at the end of show(), after the buttons and the dialog exist. The default cancel
	 * handler closes the dialog. A "cancel" listener replaces that handler, so the click then runs
	 * only the condition and does not call close(). The confirm button gets a handler only from a
	 * "click" listener. When several listeners share a type, the last one wins, because each
	 * setter replaces the one before.
	 */
	public void setEventListener() {
		cancleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
				// Stopping depends on playRing being set, not on it being "true". mp stays null
				// unless show() created it.
				if ((mp != null) && (playRing != null)) {
					mp.stop();
				}
			}
		});
		if (listeners != null) {
			for (final Listener listener : listeners) {
				if (listener.getType().equals("click")) {
					confirmButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if ((mp != null) && (playRing != null)) {
								mp.stop();
							}
							DeviceViewHelper.runCondition(xmlContainer,
									listener.getCondition(), new Object[0]);
						}
					});
				} else {
					if (listener.getType().equals("cancel")) {
						cancleButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if ((mp != null) && (playRing != null)) {
									mp.stop();
								}
								DeviceViewHelper.runCondition(xmlContainer,
										listener.getCondition(), new Object[0]);
							}
						});
					} else {
						if (listener.getType().equals("back")) {
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if ((keyCode == KeyEvent.KEYCODE_BACK)
											&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
										DeviceViewHelper.runCondition(
												xmlContainer,
												listener.getCondition(),
												new Object[0]);
									}
									// Returning false leaves the key unconsumed. The dialog's own
									// back handling still runs after the condition, cancels the
									// dialog and reaches clear().
									return false;
								}
							});
						}
					}
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	public void show() {
		LayoutInflater lif = LayoutInflater.from(ViewGlobal.appContext);
		final View layoutDialog = lif.inflate(R.layout.common_dialog, null);
		layout = ((LinearLayout) layoutDialog.findViewById(R.id.content));
		// The content area becomes this view's view, so the width adjustment after dialog.show()
		// acts on it.
		view = layout;
		hasFit = true;
		cancleButton = ((Button) layoutDialog.findViewById(R.id.cancle));
		confirmButton = ((Button) layoutDialog.findViewById(R.id.confirm));
		titleView = ((android.widget.TextView) layoutDialog.findViewById(R.id.title));
		if (titleColor != null) {
			titleView.setTextColor(Color.parseColor(titleColor));
		}
		if (children != null) {
			for (BaseView baseView : children) {
				// A child view may still be attached to a parent from an earlier show(). Removing
				// it first keeps addView from failing on a view that already has a parent.
				ViewGroup parent = (ViewGroup) baseView.view.getParent();
				if (parent != null) {
					parent.removeView(baseView.view);
				}
				layout.addView(baseView.view);
				baseView.setHasFit(true);
				baseView.show();
			}
		}
		if (title != null) {
			// Unlike cancel and confirm below, this overwrites the title field itself with the
			// localized string, so later shows reuse the resolved text.
			if (title.startsWith("@")) {
				title = PropertiesLoader.getLocalizedString(
						xmlContainer.getPageInfo(), title);
			}
			titleView.setText(title);
			// When a title is set, color overrides any titleColor applied above.
			if (color != null) {
				titleView.setTextColor(Color.parseColor(color));
			}
		}
		if (cancle != null) {
			String value = cancle;
			if (value.startsWith("@")) {
				value = PropertiesLoader.getLocalizedString(
						xmlContainer.getPageInfo(), value);
			}
			cancleButton.setText(value);
		}
		if (confirm != null) {
			String value = confirm;
			if (value.startsWith("@")) {
				value = PropertiesLoader.getLocalizedString(
						xmlContainer.getPageInfo(), value);
			}
			confirmButton.setText(value);
		}
		// Boolean.parseBoolean treats anything other than "true" (any case) as false, including
		// null, and then the button is disabled.
		if (Boolean.parseBoolean(enableConfirm)) {
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
		dialog = new Dialog(ViewGlobal.appContext, R.style.all_dialog);
		// allowCancle defaults to "false", so a touch outside does not cancel unless the value is
		// set to "true".
		dialog.setCanceledOnTouchOutside(Boolean.parseBoolean(allowCancle));
		dialog.setContentView(layoutDialog);
		if ("system".equals(type)) {
			dialog.getWindow().setType(2003);
		}
		if ("left".equals(position)) {
			dialog.getWindow().setGravity(Gravity.LEFT);
		} else if ("right".equals(position)) {
			dialog.getWindow().setGravity(Gravity.RIGHT);
		} else if ("bottom".equals(position)) {
			dialog.getWindow().setGravity(Gravity.BOTTOM);
		} else if ("top".equals(position)) {
			dialog.getWindow().setGravity(Gravity.TOP);
		} else {
			dialog.getWindow().setGravity(Gravity.CENTER);
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				clear();
			}
		});
		// prepare() runs synchronously here. Any failure is printed and the dialog still shows.
		if ((playRing != null) && (playRing.equals("true"))) {
			mp = new MediaPlayer();
			try {
				mp.setDataSource(context,
						RingtoneManager.getDefaultUri(1));
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only "true", "false" and "gone" are recognised. Any other value keeps the layout's
		// default visibility.
		if (!TextUtils.isEmpty(showTitle)) {
			if ("true".equals(showTitle)) {
				titleView.setVisibility(View.VISIBLE);
			} else if ("false".equals(showTitle)) {
				titleView.setVisibility(View.INVISIBLE);
			} else if ("gone".equals(showTitle)) {
				titleView.setVisibility(View.GONE);
			}
		}
		if (!TextUtils.isEmpty(showCancle)) {
			if ("true".equals(showCancle)) {
				cancleButton.setVisibility(View.VISIBLE);
			} else if ("false".equals(showCancle)) {
				cancleButton.setVisibility(View.INVISIBLE);
			} else if ("gone".equals(showCancle)) {
				cancleButton.setVisibility(View.GONE);
			}
		}
		dialog.show();
		// Layout params exist only once the content is attached, so this runs after dialog.show().
		// A w other than -100000 is rounded to an int. Otherwise the width becomes -1, which is
		// ViewGroup.LayoutParams.MATCH_PARENT.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			if (w != -100000) {
				params.width = CommonUtils.roundToInt(w);
			} else {
				params.width = -1;
			}
		}
		setEventListener();
		isShowing = true;
		ViewGlobal.getInstance().setDialog(dialog);
	}

	/**
	 * cancel() fires the OnCancelListener set in show(), so closing ends in clear().
	 */
	public void close() {
		if (dialog != null) {
			dialog.cancel();
		}
	}

	/**
	 * Removing all views from layout frees the children to be added elsewhere. The children are
	 * closed only if a dialog was created.
	 */
	public void clear() {
		isShowing = false;
		if (mp != null) {
			mp.release();
			mp = null;
		}
		if (dialog != null) {
			layout.removeAllViews();
			dialog.dismiss();
			if (children != null) {
				for (BaseView baseView : children) {
					baseView.close();
				}
			}
			ViewGlobal.getInstance().setDialog(null);
		}
	}

	/**
	 * Does nothing until show() has created the button.
	 */
	public void enableConfirm(boolean value) {
		if (confirmButton != null) {
			confirmButton.setEnabled(value);
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
