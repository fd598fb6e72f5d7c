/*
 * Builds the app's dialogs on top of android.app.Dialog. The base class holds the Dialog, the view
 * references and the button callbacks. Each nested subclass sets a layout, looks up the views it
 * has and wires its buttons. Callers configure an instance through the shared setters and then
 * call show, and a button click runs the stored callback and then dismisses. Only ProcessDialog
 * turns on the countdown, in which a Timer ticks once a second into timerHandler, and timerHandler
 * runs timeoutCallback and dismisses after timeoutSeconds. dismiss cancels the timer, hides the
 * keyboard and drops the Dialog reference if it was showing, so a later show on the same instance
 * displays nothing.
 */
package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrevan.base.R;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps an android Dialog. Each subclass sets its layout and looks up the views it uses. setTitle,
 * setContent, setItems and setAdapter dereference their view without a null check, so call them
 * only on a subclass whose layout sets that view.
 */
public class CommonDialog {
	/**
	 * Used for string resources, the list adapter and the input method service; it stays null only
	 * with the no-argument constructor.
	 */
	protected Context context;
	protected Dialog dialog;
	protected ListView listView;
	protected GridView gridView;
	protected TextView titleView;
	protected TextView extraView;
	protected TextView contentView;
	protected EditText inputView;
	protected EditText inputView2;
	protected ImageView imageView;
	protected LinearLayout bottomLayout;
	protected TextView confirmView;
	protected TextView cancelView;
	/**
	 * When true, show starts the once-a-second timer; among the subclasses here only ProcessDialog
	 * sets it.
	 */
	protected boolean countdownEnabled;
	protected Timer timer;
	/**
	 * Number of ticks after which timerHandler runs timeoutCallback and dismisses; defaults to 30.
	 */
	protected int timeoutSeconds = 30;
	/**
	 * Incremented on the Timer thread after each tick message is sent, and compared with
	 * timeoutSeconds on the handler's thread.
	 */
	protected int elapsedSeconds;
	protected ClickCallback timeoutCallback;
	protected ClickCallback cancelListener;
	protected ClickCallback confirmListener;
	/**
	 * Argument-less callback shared by confirm, cancel and timeout; callers read any entered text
	 * through the view getters inside it.
	 */
	public interface ClickCallback {
		void onAction();
	}
	/**
	 * Takes effect only when countdownEnabled is true; otherwise no timer runs and the callback is
	 * never called.
	 */
	public void setTimeoutCallback(int timeoutSeconds, ClickCallback timeoutCallback) {
		this.timeoutSeconds = timeoutSeconds;
		this.timeoutCallback = timeoutCallback;
	}
	/**
	 * An empty or null text keeps the label from the layout, and the callback replaces any earlier
	 * one, so null removes it.
	 */
	public void setCancelButton(String text, ClickCallback callback) {
		if(!TextUtils.isEmpty(text)) {
			cancelView.setText(text);
		}
		cancelListener = callback;
	}
	public void setConfirmButton(String text, ClickCallback callback) {
		if(!TextUtils.isEmpty(text)) {
			confirmView.setText(text);
		}
		confirmListener = callback;
	}
	/**
	 * Resolves the string resource and delegates, so an empty string resource also keeps the
	 * layout label.
	 */
	public void setCancelButton(int id, ClickCallback callback) {
		setCancelButton(context.getResources().getString(id), callback);
	}
	public void setConfirmButton(int id, ClickCallback callback) {
		setConfirmButton(context.getResources().getString(id), callback);
	}
	
	// 倒计时到达超时时间后关闭对话框
	public Handler timerHandler = new Handler(new Handler.Callback() {
 		@Override
 		public boolean handleMessage(Message message) {
 			// Stops the timer once the Dialog was closed some other way, for example by the back
 			// key or by dismiss nulling dialog, so ticks stop arriving.
 			if (dialog == null || !dialog.isShowing()) {
 				if (timer != null) {
 					timer.cancel();
 					timer = null;
 				}
 				return true;
 			}
 			// With timeoutSeconds 30 and one tick a second, this branch is taken once the counter
 			// reaches 30, about 30 seconds after show; the callback runs before dismiss, so it
 			// still sees the dialog showing.
 			if (elapsedSeconds >= timeoutSeconds) {
 				if (timer != null) {
 					timer.cancel();
 				}
 				if (timeoutCallback != null) {
 					timeoutCallback.onAction();
 				}
 				if(dialog != null) {
 					dismiss();
 				}
 			}
 			return true;
 		}
 	});
	/**
	 * Read only by the confirm branch of EditDialog, ChangeEnvDialog and InputDialog; cancel
	 * always dismisses, and TipDialog ignores the flag.
	 */
	protected boolean dismissOnConfirm = true;

	public void setDismissOnConfirm(boolean dismissOnConfirm) {
		this.dismissOnConfirm = dismissOnConfirm;
	}
	
	/**
	 * The null checks let these be called on subclasses whose layout lacks the view, unlike
	 * setTitle and setContent.
	 */
	public void hideCancelButton() {
		if(cancelView != null) {
			cancelView.setVisibility(View.GONE);
		}
	}
	public void hideTitle() {
		if(titleView != null) {
			titleView.setVisibility(View.GONE);
		}
	}
	public void hideBottom() {
		if(bottomLayout != null) {
			bottomLayout.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Controls whether the back key cancels the dialog; this needs dialog to be non-null, so call
	 * it before dismiss.
	 */
	public void setCancelable(boolean flag) {
		dialog.setCancelable(flag);
	}

	public void setCanceledOnTouchOutside(boolean flag) {
		dialog.setCanceledOnTouchOutside(flag);
	}

	public boolean isShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}
	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Message dialog that can switch to an editable field. In edit mode the text view is hidden,
	 * the EditText is shown, and confirm stays disabled until the text is non-empty and differs
	 * from the text passed to setContent.
	 */
	public static class EditDialog extends CommonDialog implements View.OnClickListener {
		/**
		 * Fixed at construction; selects whether setContent fills the EditText or the text view.
		 */
		private boolean editMode;
		/**
		 * Baseline the watcher compares against; while it is still null, any non-empty text
		 * enables confirm.
		 */
		private String initialText;
		private EditText editView;
		public EditDialog(Context context) {
			this(context, false);
		}

		public EditDialog(Context context, boolean edit) {
			super(context);
			editMode = edit;
			countdownEnabled = false;
			dialog.setContentView(R.layout.dialog);
			bottomLayout = (LinearLayout) dialog.findViewById(R.id.layout_bottom);
			titleView = (TextView) dialog.findViewById(R.id.title);
			contentView = (TextView) dialog.findViewById(R.id.content);
			editView = (EditText) dialog.findViewById(R.id.edit);
			cancelView = (TextView) dialog.findViewById(R.id.cancle);
			confirmView = (TextView) dialog.findViewById(R.id.confirm);
			cancelView.setOnClickListener(this);
			confirmView.setOnClickListener(this);

			if (edit) {
				contentView.setVisibility(View.GONE);
				editView.setVisibility(View.VISIBLE);
				confirmView.setEnabled(false);

				// With initial text "abc", typing "abcd" enables confirm, and deleting back to
				// "abc" or to empty disables it again.
				editView.addTextChangedListener(new TextWatcherAdapter() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						if (!s.toString().equals(initialText) && !TextUtils.isEmpty(s.toString())) {
							confirmView.setEnabled(true);
						} else {
							confirmView.setEnabled(false);
						}
					}
				});

			} else {
				confirmView.setEnabled(true);
			}
		}

		public EditText getEditView(){
			return editView;
		}
		
		/**
		 * Adds a second watcher that runs after the edit-mode watcher and turns confirm on for
		 * every change, so even empty text or text equal to the initial value leaves confirm
		 * enabled. Passing false adds nothing and removes nothing.
		 */
		public void setConfirmOnTextChange(boolean state){
			if(state){
				editView.addTextChangedListener(new TextWatcherAdapter() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						confirmView.setEnabled(true);
					}
					@Override
					public void afterTextChanged(Editable s) {
						super.afterTextChanged(s);
						confirmView.setEnabled(true);
					}
				});
			}
		}
		
		/**
		 * Replaces every filter on the EditText with one LengthFilter, so filters set earlier are
		 * dropped; with 10, typed or pasted text past 10 characters is cut to fit.
		 */
		public void setMaxLength(int maxLength) {
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(maxLength);
			editView.setFilters(fArray);
		}
		
		/**
		 * 标题居中
		 */
		public void centerTitle(){
			// Looked up on each call because no field keeps the title layout; the layout must
			// contain title_layout.
			LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.title_layout);
			titleLayout.setGravity(Gravity.CENTER);
		}
		
		public void hideTitleLayout(){
			LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.title_layout);
			titleLayout.setVisibility(View.GONE);
		}
		
		@Override
		public void setContent(String initialText) {
			if (initialText != null) {
				if (editMode) {
					this.initialText = initialText;
					editView.setText(initialText);
					editView.setSelection(initialText.length());
				} else {
					contentView.setText(initialText);
				}
			}
		}

		@Override
		public void onClick(View arg0) {
			if (arg0.getId() == R.id.confirm) {
				if (confirmListener != null) {
					confirmListener.onAction();
				}
				if (dialog != null && dismissOnConfirm) {
					dismiss();
				}
			} else {
				if (cancelListener != null) {
					cancelListener.onAction();
				}
				if (dialog != null) {
					dismiss();
				}
			}
		}
	};
	/**
	 * Disables closing on an outside touch by default; PicDialog, GridDialog and ListDialog turn
	 * it back on after setting their layout.
	 */
	public CommonDialog(Context context, int style) {
		if(dialog != null) {
			dialog.dismiss();
		}
		
		this.context = context;
		dialog = new Dialog(context, style);
		dialog.setCanceledOnTouchOutside(false);
	}

	public CommonDialog(Context context) {
		if(dialog != null) {
			dialog.dismiss();
		}
		
		this.context = context;
		dialog = new Dialog(context, R.style.all_dialog);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Leaves context and dialog null; show, dismiss and isShowing then do nothing or return false.
	 */
	public CommonDialog() {
	}

	/**
	 * Dialog with two input fields; read them through getInputView and getInputView2 inside the
	 * confirm callback.
	 */
	public static class ChangeEnvDialog extends CommonDialog implements View.OnClickListener{
		public ChangeEnvDialog(Context context) {
			super(context);
			countdownEnabled = false;
			dialog.setContentView(R.layout.change_env_dialog);
			titleView = (TextView) dialog.findViewById(R.id.title);
			inputView = (EditText) dialog.findViewById(R.id.content_edit);
			inputView2 = (EditText) dialog.findViewById(R.id.content_edit2);
			cancelView = (TextView) dialog.findViewById(R.id.cancle);
			confirmView = (TextView) dialog.findViewById(R.id.confirm);

			cancelView.setOnClickListener(this);
			confirmView.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View arg0) {
			if (arg0.getId() == R.id.confirm) {
				if (confirmListener != null) {
					confirmListener.onAction();
				}
				if (dialog != null && dismissOnConfirm) {
					dismiss();
				}
			} else {
				if (cancelListener != null) {
					cancelListener.onAction();
				}
				if (dialog != null) {
					dismiss();
				}
			}
		}
	};
	/**
	 * No buttons are wired, so it closes by an outside touch, the back key or a call to dismiss.
	 */
	public static class PicDialog extends CommonDialog {
		public PicDialog(Context context) {
			super(context);
			countdownEnabled = false;
			dialog.setContentView(R.layout.pic_dialog);
			dialog.setCanceledOnTouchOutside(true);
			titleView = (TextView) dialog.findViewById(R.id.title);
			contentView = (TextView) dialog.findViewById(R.id.content);
			imageView = (ImageView) dialog.findViewById(R.id.content_img);

		}
	};
	/**
	 * Message with one EditText; read the entry through getInputView inside the confirm callback.
	 */
	public static class InputDialog extends CommonDialog
			implements View.OnClickListener{
		public InputDialog(Context context) {
			super(context);
			countdownEnabled = false;
			dialog.setContentView(R.layout.input_dialog);
			titleView = (TextView) dialog.findViewById(R.id.title);
			contentView = (TextView) dialog.findViewById(R.id.content);
			inputView = (EditText) dialog.findViewById(R.id.content_edit);
			cancelView = (TextView) dialog.findViewById(R.id.cancle);
			confirmView = (TextView) dialog.findViewById(R.id.confirm);

			cancelView.setOnClickListener(this);
			confirmView.setOnClickListener(this);
		}
		@Override
		public void onClick(View arg0) {
			if (arg0.getId() == R.id.confirm) {
				if (confirmListener != null) {
					confirmListener.onAction();
				}
				if (dialog != null && dismissOnConfirm) {
					dismiss();
				}
			} else {
				if (cancelListener != null) {
					cancelListener.onAction();
				}
				if (dialog != null) {
					dismiss();
				}
			}
		}
	};
	/**
	 * Only the title and grid are set, so fill the grid through getGridView.
	 */
	public static class GridDialog extends CommonDialog {
		public GridDialog(Context context) {
			super(context);
			countdownEnabled = false;
			dialog.setContentView(R.layout.grid_view_dialog);
			titleView = (TextView) dialog.findViewById(R.id.title);
			gridView = (GridView) dialog.findViewById(R.id.dialog_grid_view);
			dialog.setCanceledOnTouchOutside(true);
		}
	};
	/**
	 * Filled through setItems or setAdapter, which both target listView; an outside touch closes
	 * it.
	 */
	public static class ListDialog extends CommonDialog {
		public ListDialog(Context context) {
			super(context);
			countdownEnabled = false;
			dialog.setContentView(R.layout.listview_dialog);
			titleView = (TextView) dialog.findViewById(R.id.title);
			listView = (ListView) dialog.findViewById(R.id.dialog_listview);
			dialog.setCanceledOnTouchOutside(true);
		}
	};
	/**
	 * Single-button dialog; confirm always dismisses, whatever dismissOnConfirm holds.
	 */
	public static class TipDialog extends CommonDialog  implements View.OnClickListener{
		public TipDialog(Context context) {
			super(context);
			countdownEnabled = false;
			dialog.setContentView(R.layout.tip_dialog);
			titleView = (TextView) dialog.findViewById(R.id.title);
			contentView = (TextView) dialog.findViewById(R.id.content);
			confirmView = (TextView) dialog.findViewById(R.id.confirm);
			confirmView.setOnClickListener(this);
		}
		@Override
		public void onClick(View arg0) {
			if (arg0.getId() == R.id.confirm) {
				if (confirmListener != null) {
					confirmListener.onAction();
				}
				if (dialog != null) {
					dismiss();
				}
			}
		}
	};
	
	/**
	 * Progress dialog in the half-transparent style and the only subclass here with the countdown
	 * on, so it dismisses itself after timeoutSeconds unless it is dismissed first.
	 */
	public static class ProcessDialog extends CommonDialog {
		public ProcessDialog(Context context) {
			super(context, R.style.Dialog_Half_Transparent);
			countdownEnabled = true;
			dialog.setContentView(R.layout.dialogprocess);
			titleView = (TextView) dialog.findViewById(R.id.title);
			contentView = (TextView) dialog.findViewById(R.id.content);
		}

		public void setContentLayout(int resId) {
			dialog.setContentView(resId);
		}

		@Override
		public void show() {
			super.show();
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}
	}
	;
	
	public GridView getGridView() {
		return gridView;
	}
	public EditText getInputView() {
		return inputView;
	}
	public EditText getInputView2() {
		return inputView2;
	}
	public TextView getContentView() {
		return contentView;
	}
	public ImageView getImageView() {
		return imageView;
	}
	/**
	 * Positions the dialog window, for example with Gravity.BOTTOM; it is ignored once dismiss has
	 * dropped the Dialog.
	 */
	public void setGravity(int gravity) {
		if (dialog != null) {
			dialog.getWindow().setGravity(gravity);
		}
	}
	public void setAdapter(BaseAdapter adapter) {
		listView.setAdapter(adapter);
	}

	/**
	 * Null or empty text hides the title instead of leaving a blank line; any other text makes it
	 * visible again.
	 */
	public void setTitle(String content) {
		if (TextUtils.isEmpty(content)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(content);
		}
	}
	/**
	 * Cancels a running timer before it starts a new one, so repeated calls keep only one ticking;
	 * the period is 1000 ms with no initial delay, so the first tick is sent at once.
	 */
	public void show() {
		if (countdownEnabled) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Posts from the Timer thread and then counts the second; the check and the
					// dismissal run on the handler's thread.
					timerHandler.sendEmptyMessage(0);
					elapsedSeconds++;
				}
			}, 0, 1 * 1000);
		}

		if (dialog != null) {
			dialog.show();
		}
	}

	public void setIntervalMillis(long millis) {
	}
	
	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Once timer and dialog are null, calling this again does nothing. The keyboard is hidden
	 * first because the focused view is reachable only while the Dialog is showing. dialog is
	 * cleared only if it was showing, so a Dialog that was never shown keeps its reference.
	 */
	public void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if(dialog != null) {
			if (dialog.isShowing()) {
				hideKeyboard();
				try {
					dialog.dismiss();
				}catch (IllegalArgumentException e){
					Logger.d("CloudDialog","dialog dismiss error:" + e.getMessage());
				}
				dialog = null;
			}
		}
	}

	/**
	 * Uses the window token of the view focused inside the Dialog; it does nothing when no view
	 * there has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive()
				&& dialog.getCurrentFocus() != null
				&& dialog.getCurrentFocus().getWindowToken() != null) {

			inputMethodManager.hideSoftInputFromWindow(dialog.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Same hide-on-empty rule as setTitle; EditDialog overrides only this String version.
	 */
	public void setContent(String content) {
		if (TextUtils.isEmpty(content)) {
			contentView.setVisibility(View.GONE);
		} else {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(content);
		}
	}
	/**
	 * Keeps spans such as styled or linked text; an empty Spanned hides the view.
	 */
	public void setContent(Spanned content) {
		if (TextUtils.isEmpty(content)) {
			contentView.setVisibility(View.GONE);
		} else {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(content);
		}
	}
	public void setTitle(int resId) {
		setTitle(context.getResources().getString(resId));
	}

	/**
	 * Builds one row map per non-empty item, binding the key listview_item_name to the TextView
	 * with that id in listview_item. Null or empty entries are skipped, so {"A", "", "B"} gives
	 * two rows, and list positions then no longer match array indexes. A null array throws.
	 */
	public void setItems(String[] items) {
		List<Map<String, String>> data = new ArrayList<>();
		Map<String, String> map = null;
		for (String item : items) {
			map = new HashMap<>();
			if(!TextUtils.isEmpty(item)) {
				map.put("listview_item_name" , item);
				data.add(map);
			}
		}
		
		SimpleAdapter adapter = new SimpleAdapter(context, data
		, R.layout.listview_item,
		new String[]{"listview_item_name"},
		new int[]{R.id.listview_item_name});
		listView.setAdapter(adapter);
	}

	/**
	 * Registers on the current Dialog, so it also fires when dismiss closes it; set it before
	 * dismiss clears the reference.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}
	
	public ListView getListView() {
		return listView;
	}
	
}
