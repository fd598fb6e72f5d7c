/*
 * Lets the user pick an hour, a minute and an optional weekly repeat, then writes one timer
 * condition into the static condition list shared with SmartSceneAddActivity. The picked time is
 * stored as seconds since midnight, and the repeat is stored as a seven-bit mask in the period
 * field. The four repeat buttons, the week dialog and the confirm handler all read and write that
 * one period field. refreshTimeButtons repaints the buttons and summary text from period.
 * Confirming appends or replaces an entry in the shared list, posts message 10049 through
 * HandlerRegistry and closes the page.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 定时器页面
 */
public class SmartSceneConditionTimingActivity extends BaseActivity implements View.OnClickListener,
		NumberPicker.OnValueChangeListener {

	/** 无 */
	private final int periodNone = 0x00;

	/** 每天 */
	private final int periodEveryday = 0x7F;

	/** 工作日 */
	private final int periodWeekdays = 0x3E;

	/** 确定 */
	private TextView confirmButton;

	/** 标题 */
	private TextView titleView10;

	/** 箭头 */
	private ImageView arrowImage;

	/** 时间 */
	private TextView timeText;

	/** 时间1 */
	private TextView time1Button;

	/** 时间2 */
	private TextView time2Button;

	/** 时间3 */
	private TextView time3Button;

	/** 时间4 */
	private TextView time4Button;

	/** 时间布局1 */
	private View timeLayout1;
	/** 时间布局2 */
	private View timeLayout2;

	/** 小时 */
	private NumberPicker hourPicker;

	/** 分钟 */
	private NumberPicker minutePicker;

	/** 时间周期 */
	private int period;

	/**
	 * Index in SmartSceneAddActivity.conditions of the condition being edited, read from the
	 * "position" intent extra; -1 means a new condition is appended instead of replacing one.
	 */
	private int selectedIndex = -1;

	/*
	 * (non-Javadoc)
	 * @see com.garrevan.garrevan.view.BaseActivity#dispatchMessage(android.os.Message)
	 */
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		}
		// The switch handles no message ids, so every message goes straight to the base class.
		super.dispatchMessage(msg);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garrevan.garrevan.view.BaseActivity#loadViewLayout()
	 */
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_condition_timing);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garrevan.garrevan.view.BaseActivity#findViewById()
	 */
	@Override
	protected void findViewById() {
		// These lookups must run before setListener and processLogic, which dereference every
		// field assigned here.
		titleView10 = (TextView) findViewById(R.id.title);
		confirmButton = (TextView) findViewById(R.id.btn_fun_text);
		arrowImage = (ImageView) findViewById(R.id.time_iv);
		timeText = (TextView) findViewById(R.id.time_tv);
		time1Button = (TextView) findViewById(R.id.time_tv1);
		time2Button = (TextView) findViewById(R.id.time_tv2);
		time3Button = (TextView) findViewById(R.id.time_tv3);
		time4Button = (TextView) findViewById(R.id.time_tv4);
		timeLayout1 = findViewById(R.id.time_layout1);
		timeLayout2 = findViewById(R.id.time_layout2);
		hourPicker = (NumberPicker) findViewById(R.id.hour_np);
		minutePicker = (NumberPicker) findViewById(R.id.minute_np);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garrevan.garrevan.view.BaseActivity#setListener()
	 */
	@Override
	protected void setListener() {
		confirmButton.setOnClickListener(this);
		timeLayout1.setOnClickListener(this);
		time1Button.setOnClickListener(this);
		time2Button.setOnClickListener(this);
		time3Button.setOnClickListener(this);
		time4Button.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garrevan.garrevan.view.BaseActivity#processLogic()
	 */
	@Override
	protected void processLogic() throws Exception {
		titleView10.setText(R.string.smart_scene_condition_timing);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setText(R.string.confirm);

		// Defaults to -1 when the caller passes no "position" extra, which the confirm handler
		// treats as adding rather than editing.
		selectedIndex = getIntent().getIntExtra("position", -1);

		setupPicker(hourPicker);
		setupPicker(minutePicker);
		// The ranges 0–23 and 0–59 match Calendar's HOUR_OF_DAY and MINUTE, so the current-time
		// values set below are always in range.
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);

		Calendar mCalendar = Calendar.getInstance();
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);

		// Starting at periodNone means the condition is one-off until a repeat button or the week
		// dialog changes it.
		period = periodNone;
	}

	/**
	 * Shared setup for both pickers: no divider, two-digit labels, and FOCUS_BLOCK_DESCENDANTS so
	 * the picker's inner child views cannot take focus.
	 */
	private void setupPicker(NumberPicker picker) {
		picker.setDividerDrawable(null);
		picker.setFormatter(new TimeFormatter());
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	/*
	 * (non-Javadoc)
	 * @see com.garrevan.view.custom.NumberPicker.OnValueChangeListener#onValueChange(com.garrevan.view.custom.NumberPicker,
	 * int, int)
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {}

	/**
	 * 时间格式化
	 */
	private class TimeFormatter implements NumberPicker.Formatter {

		/**
		 * 格式化
		 */
		@Override
		public String format(int value) {
			String temp = String.valueOf(value);
			// A char plus a String concatenates, so 5 becomes "05" and 12 stays "12".
			return value < 10 ? '0' + temp : temp;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_fun_text) {
			boolean newFlag = true;
			// If the list is non-empty and its last entry has type 0, the whole list is cleared
			// and this timer becomes its only entry. In every other case, including an empty list,
			// the add-or-replace rules below decide where it goes.
			if (SmartSceneAddActivity.conditions.size() != 0
					&& SmartSceneAddActivity.conditions.get(SmartSceneAddActivity.conditions.size() - 1).getType() == 0) {
				newFlag = true;
				SmartSceneAddActivity.conditions.clear();
			} else {
				newFlag = false;
			}

			SmartSceneCondition scenecondition = new SmartSceneCondition();
			// Timer conditions are written with type 1, unlike the type-0 entries that trigger the
			// clear above.
			scenecondition.setType(1);
			// A zero mask, meaning no weekday selected, gets timer type 2; any non-zero mask gets
			// timer type 1.
			if (period == 0) {
				scenecondition.setTimerType(2);
			} else {
				scenecondition.setTimerType(1);
			}
			int hour = hourPicker.getValue();
			int minute = minutePicker.getValue();
			// Seconds since midnight, for example 07:30 gives (7*60 + 30) * 60 = 27000.
			scenecondition.setTime((hour * 60 + minute) * 60);
			scenecondition.setPeriod(period);

			if (newFlag) {
				// After a clear the list is empty, so the new entry gets orderNo 0.
				scenecondition.setOrderNo(SmartSceneAddActivity.conditions.size());
				SmartSceneAddActivity.conditions.add(scenecondition);
			} else if (selectedIndex == -1) {
				scenecondition.setOrderNo(SmartSceneAddActivity.conditions.size());
				SmartSceneAddActivity.conditions.add(scenecondition);
			} else {
				// Remove-then-insert at the same index keeps the list length and the neighbours'
				// positions unchanged, and orderNo is set to match that slot.
				SmartSceneAddActivity.conditions.remove(selectedIndex);
				scenecondition.setOrderNo(selectedIndex);
				SmartSceneAddActivity.conditions.add(selectedIndex, scenecondition);
			}
			// Sent before finish so that the handler registered for id 10049 learns the condition
			// list changed.
			HandlerRegistry.sendMsg(10049, Integer.valueOf(1));
			finish();
		} else if (id == R.id.time_layout1) {
			// Toggles the repeat options panel and flips the arrow to point up when it is open and
			// down when it is closed.
			if (timeLayout2.getVisibility() == View.VISIBLE) {
				timeLayout2.setVisibility(View.GONE);
				arrowImage.setImageResource(R.drawable.arrow_gray_bottom_small);
			} else {
				timeLayout2.setVisibility(View.VISIBLE);
				arrowImage.setImageResource(R.drawable.arrow_gray_top_small);
			}
		} else if (id == R.id.time_tv1) {
			// Each preset button only repaints when it actually changes period, so repeated taps
			// do nothing.
			if (period != periodNone) {
				period = periodNone;
				refreshTimeButtons();
			}
		} else if (id == R.id.time_tv2) {
			if (period != periodEveryday) {
				period = periodEveryday;
				refreshTimeButtons();
			}
		} else if (id == R.id.time_tv3) {
			if (period != periodWeekdays) {
				period = periodWeekdays;
				refreshTimeButtons();
			}
		} else if (id == R.id.time_tv4) {
			// Highlights the custom button right away, before the dialog opens, because period is
			// not changed here. Whatever the dialog leaves in period is repainted when it is
			// dismissed.
			time4Button.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			time4Button.setTextColor(getResources().getColor(R.color.white));
			time1Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time1Button.setTextColor(getResources().getColor(R.color.c6));
			time2Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time2Button.setTextColor(getResources().getColor(R.color.c6));
			time3Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time3Button.setTextColor(getResources().getColor(R.color.c6));
			showWeekDialog();
		}
	}

	/**
	 * 刷新时间控件状态
	 */
	private void refreshTimeButtons() {
		// Highlights exactly one of the four buttons and sets the matching summary text. Any mask
		// that is not one of the three presets counts as custom, for example 0x41.
		if (period == periodNone) {
			time1Button.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			time1Button.setTextColor(getResources().getColor(R.color.white));
			time2Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time2Button.setTextColor(getResources().getColor(R.color.c6));
			time3Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time3Button.setTextColor(getResources().getColor(R.color.c6));
			time4Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time4Button.setTextColor(getResources().getColor(R.color.c6));
			timeText.setText(R.string.smart_scene_condition_timing_time1);
		} else if (period == periodEveryday) {
			time2Button.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			time2Button.setTextColor(getResources().getColor(R.color.white));
			time1Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time1Button.setTextColor(getResources().getColor(R.color.c6));
			time3Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time3Button.setTextColor(getResources().getColor(R.color.c6));
			time4Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time4Button.setTextColor(getResources().getColor(R.color.c6));
			timeText.setText(R.string.smart_scene_condition_timing_time2);
		} else if (period == periodWeekdays) {
			time3Button.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			time3Button.setTextColor(getResources().getColor(R.color.white));
			time1Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time1Button.setTextColor(getResources().getColor(R.color.c6));
			time2Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time2Button.setTextColor(getResources().getColor(R.color.c6));
			time4Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time4Button.setTextColor(getResources().getColor(R.color.c6));
			timeText.setText(R.string.smart_scene_condition_timing_time3);
		} else {
			time4Button.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
			time4Button.setTextColor(getResources().getColor(R.color.white));
			time1Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time1Button.setTextColor(getResources().getColor(R.color.c6));
			time2Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time2Button.setTextColor(getResources().getColor(R.color.c6));
			time3Button.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
			time3Button.setTextColor(getResources().getColor(R.color.c6));
			timeText.setText(R.string.smart_scene_condition_timing_time4);
		}
	}

	/**
	 * 选择星期弹出框
	 */
	private void showWeekDialog() {
		// Dialog items are built from the current period, so reopening it shows the previously
		// chosen days checked.
		final Dialog dialog = new Dialog(this, R.style.all_dialog);
		dialog.setContentView(R.layout.dialog_scene_week);
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		TextView confirm = (TextView) dialog.findViewById(R.id.confirm);

		final ArrayList<WeekItem> weekItems = new ArrayList<WeekItem>();
		WeekItem item = null;
		String[] names = getResources().getStringArray(R.array.smart_scene_condition_timing_menu);
		// 周期位图转为7位二进制字符串
		String temp = Integer.toBinaryString(period);
		// The padding below makes the string always exactly seven characters, so index i maps to
		// bit 6 - i. For example periodWeekdays 0x3E is "111110", padded to "0111110", which
		// checks items 1 to 5 and leaves items 0 and 6 unchecked.
		if (temp.length() > 7) {
			temp = temp.substring(temp.length() - 7);
		} else if (temp.length() < 7) {
			StringBuilder sb = new StringBuilder();
			// The bound 7 - temp.length() stays fixed during the loop because temp is reassigned
			// only after the loop ends.
			for (int i = 0; i < 7 - temp.length(); i++) {
				sb.append(0);
			}
			temp = sb.toString() + temp;
		}
		// Assumes the string array holds at least seven names, one per bit, listed in the same
		// order as the mask's high-to-low bits.
		for (int i = 0; i < 7; i++) {
			item = new WeekItem();
			item.name = names[i];
			if (temp.substring(i, i + 1).equals("1")) {
				item.checked = true;
			} else {
				item.checked = false;
			}
			weekItems.add(item);
		}
		final WeekAdapter adapter = new WeekAdapter(this, weekItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles only the in-memory item; period is not touched until the dialog's
				// confirm button is pressed.
				weekItems.get(position).checked = !weekItems.get(position).checked;
				adapter.notifyDataSetChanged();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel leaves period unchanged, so the dismiss listener repaints the buttons
				// from the old value and undoes the custom highlight set before the dialog opened.
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Rebuilds the mask from the seven items in the same high-to-low bit order used to
				// fill them.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < weekItems.size(); i++) {
					if (weekItems.get(i).checked) {
						sb.append(1);
					} else {
						sb.append(0);
					}
				}
				// Parsed as base 2, so "0111110" gives 62 (periodWeekdays), and all unchecked
				// gives 0, which repaints as the "none" button.
				period = Integer.parseInt(sb.toString(), 2);
				dialog.dismiss();
			}
		});
		// Both cancel and confirm end in a dismiss, so this single listener repaints the buttons
		// for either path.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				refreshTimeButtons();
			}
		});
		dialog.show();
	}

	/**
	 * 星期Item
	 */
	private class WeekItem {

		/**
		 * Mutable display state for one weekday row, shared by reference between the dialog's
		 * click handlers and the adapter.
		 */
		public String name;
		public boolean checked;
	}

	/**
	 * 星期Adapter
	 */
	private class WeekAdapter extends BaseAdapter {

		/**
		 * Caches the row's label and icon views in the row's tag so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder {

			private TextView label;
			private ImageView icon;
		}

		private Context context;

		private ArrayList<WeekItem> items;

		/**
		 * Holds the caller's list itself rather than a copy, so toggles made by the click listener
		 * show up after notifyDataSetChanged.
		 */
		public WeekAdapter(Context context, ArrayList<WeekItem> items) {
			this.context = context;
			this.items = items;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Treats a null list as empty.
			return items != null ? items.size() : 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder = null;
			// A null contentView means there is no recycled row, so a new row is inflated and its
			// holder is attached with setTag. Otherwise the holder is read back from the recycled
			// row.
			if (contentView == null) {
				contentView = LayoutInflater.from(context).inflate(R.layout.item_dialog_scene_week, parent, false);
				holder = new ViewHolder();
				holder.label = (TextView) contentView.findViewById(R.id.textView);
				holder.icon = (ImageView) contentView.findViewById(R.id.imageView);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			// Label and icon are reset on every call because a recycled row may still show another
			// position's state.
			holder.label.setText(items.get(position).name);
			if (items.get(position).checked) {
				holder.icon.setImageResource(R.drawable.checkbox_pressed);
			} else {
				holder.icon.setImageResource(R.drawable.checkbox_normal);
			}
			return contentView;
		}
	}
}
