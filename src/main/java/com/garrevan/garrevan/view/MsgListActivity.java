/*
 * Shows a paged list of messages of the type named in the launching intent, opens a tapped message
 * in its detail screen, and offers a long-press multi-select mode for deleting messages. The
 * adapter is built in processLogic with the same msgList and selectedIds instances the activity
 * changes, so both sides always see one list and one selection. Handler codes arriving in
 * dispatchMessage either reload the list from page 0 or mark the item at selectedPosition as read
 * in memory, in the database and in the notification bar.
 */
package com.garrevan.garrevan.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.widget.page.InfiniteScrollListView;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.lists.MsgListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用中心>消息
 * 
 * <p>
 * <ul>
 * <li>设备消息：msgType=typeDevice</li> <li>官方消息：msgType=typeOfficial</li>
 * </ul>
 * @see BaseActivity
 */
public class MsgListActivity extends BaseActivity implements
        View.OnClickListener {

	private final static String TAG20 = MsgListActivity.class.getSimpleName();

	private TextView titleText, emptyText, selectDeselectButton, deleteButton;

	/**
	 * Shared with the adapter, which appends each loaded page to it; the activity clears it before
	 * reloads and removes deleted items in place, so this instance must not be replaced.
	 */
	private List<Msg> msgList = new ArrayList<Msg>();

	private InfiniteScrollListView msgListView;

	private MsgListAdapter adapter;

	// 点击消息项时选中的位置
	public static int selectedPosition;

	/**
	 * Pages load on scrolling to the bottom; select mode switches the adapter to SCROLL_NONE and
	 * exitSelectMode restores this mode.
	 */
	private com.garrevan.view.widget.page.InfiniteScrollListView.LoadingMode loadingMode = InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM;
	private com.garrevan.view.widget.page.InfiniteScrollListView.StopPosition stopPosition = InfiniteScrollListView.StopPosition.REMAIN_UNCHANGED;

	// 选中项消息ID集合
	private List<String> selectedIds = new ArrayList<String>();

	private View bottomMenuContainer, titleContainer;

	/**
	 * Read from the intent in processLogic; "typeOfficial" or "typeDevice" picks the title, and
	 * "typeOfficial" also requires network before a detail opens.
	 */
	private String msgType = null; // 消息类型

	private View topMenuContainer;
	private String deviceId;

	/**
	 * Set by reloadMessages when the handler message carries a String id; onResume swaps that list
	 * entry for a fresh database copy.
	 */
	private String pendingMsgId;

	private View quitButton;

	@Override
	protected void dispatchMessage(Message msg) {

		switch (msg.what) {
		case 9017 :
			reloadMessages(msg);
			break;

		case 9018 :
			onMessageRefresh(msg);
			break;

		case 3045 :
			// Code 3045 uses the static selectedPosition to find the message, so that index must
			// still point at the same entry of msgList.
			Msg changedMsg = msgList.get(selectedPosition);
			changedMsg.setIsRead("1");
			if (deviceId != null) {
				changedMsg.setDeviceId(deviceId);
			}

			// 更新数据库消息
			MsgUtil.updateMsg(changedMsg.getId(), new String[]{"ISREAD"},
			        new String[]{"1"});
			// Only device messages with a device id post code 9018 with the message id.
			if ("typeDevice".equals(changedMsg.getType())
			        && changedMsg.getDeviceId() != null) {
				// 设备消息则发送刷新通知
				HandlerRegistry.sendMsg(9018, changedMsg.getId());
			}
			// 取消通知栏通知
	        final NotificationManager notiManager = (NotificationManager) context
	                .getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is looked up by the message id parsed as an integer.
			notiManager.cancel(Integer.valueOf(changedMsg.getId()));
			
			// adapter stays null when the intent carried no msgType.
			if (adapter != null) {
				adapter.confirmPendingRequest();
			}
			break;

		case 3046 :
			CommonUtils.showShortToast((String) msg.obj);
			break;

		default :
			break;
		}
	}

	protected void reloadMessages(Message msg) {

		// Resetting to page 0 and emptying the list first makes onScrollNext load a fresh first
		// page instead of appending to old data.
		adapter.setCurPage(0);
		msgList.clear();
		adapter.onScrollNext();

		if (msg.obj instanceof String) {
			pendingMsgId = (String) msg.obj;
		}
	}

	protected void onMessageRefresh(Message msg) {
		// 刷新消息列表
		reloadMessages(msg);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_msg_list);
	}

	@Override
	protected void findViewById() {
		selectDeselectButton = (TextView) findViewById(R.id.btn_select_deselect);
		titleText = (TextView) findViewById(R.id.title_txt);
		deleteButton = (TextView) findViewById(R.id.btn_msg_delete);
		emptyText = (TextView) findViewById(R.id.no_msg_txt);
		topMenuContainer = findViewById(R.id.top_menu_container);
		bottomMenuContainer = findViewById(R.id.bottom_menu_container);
		titleContainer = findViewById(R.id.title_container);
		msgListView = (InfiniteScrollListView) findViewById(R.id.msg_list);
		msgListView.setStopPosition(stopPosition);
		msgListView.setLoadingMode(loadingMode);
		// The inflated progress layout is the footer shown while a page loads.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		msgListView.setLoadingView(inflater
				.inflate(R.layout.loading_data_progress, null));

		quitButton = findViewById(R.id.btn_quit);
	}

	@Override
	protected void setListener() {

		quitButton.setOnClickListener(this);
		selectDeselectButton.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		 Intent intent = getIntent();
		 msgType = intent.getStringExtra("msgType");
		 deviceId = intent.getStringExtra("deviceId");

		// Without a type no adapter is built and no list is loaded; only a log line is written.
		if (msgType == null) {
			Logger.log(TAG20, "\u4f20\u8f93\u7c7b\u578b\u4e3a\u7a7a\uff01");
		} else {

			if ("typeOfficial".equals(msgType)) {
				// 消息（官方）
				titleText.setText(getResources().getString(R.string.mine_msg));
			} else if ("typeDevice".equals(msgType)) {
				// 消息（设备）
				titleText.setText(getResources()
						.getString(R.string.title_device_msg));
			}

			// The adapter gets the shared list, the selection and the empty-text view along with
			// the type and device id.
			adapter = new MsgListAdapter(msgListView, context, msgList,
			        selectedIds, emptyText, msgType, deviceId);

			// 获取第一页数据，并显示数据
			adapter.onScrollNext();

			msgListView.setAdapter(adapter);

			msgListView.setOnItemClickListener(new ItemClickListener());

			msgListView.setOnItemLongClickListener(new ItemLongClickListener());

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.log(TAG20, "OnNewIntent");
		
		// Same reset as reloadMessages, but no pending id is recorded.
		adapter.setCurPage(0);
		msgList.clear();
		adapter.onScrollNext();
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the rows after returning from the detail screen, so the read flag set before
		// launching it shows.
		adapter.notifyDataSetChanged();
	};

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// In select mode a tap toggles both the row checkbox and the id's presence in
			// selectedIds, then refreshes the delete count.
			if (adapter.getSelectMode()) {
				MsgListAdapter.MsgViewHolder viewHolder = (MsgListAdapter.MsgViewHolder) view.getTag();
				if (viewHolder.checkBox.isChecked()) {
					viewHolder.checkBox.setChecked(false);
					selectedIds.remove(msgList.get(position).getId());
				} else {
					viewHolder.checkBox.setChecked(true);
					selectedIds.add(msgList.get(position).getId());
				}
				updateDeleteButton();
			} else {
				// With 10 messages, positions 0–9 are messages and position 10 is the loading
				// footer, which is ignored.
				if (position == adapter.getCount()) {// 到达listview底部时
					return;
				}
				
				if ("typeOfficial".equals(msgType)
				        && !NetworkUtil.isNetworkAvailable(MsgListActivity.this)) {
					CommonUtils.showShortToast(MsgListActivity.this, R.string.tip_network_unavailable);
					return;
				}

				// 跳转详情
				Msg selectedMsg = msgList.get(position);
				// The message is marked read locally before being passed as the "msgInfo" extra.
				selectedMsg.setIsRead("1");
				if (deviceId != null) {
					selectedMsg.setDeviceId(deviceId);
				}
				Intent intent = PageIntents.createIntent("app_msg_detail");
				intent.putExtra("msgInfo", selectedMsg);
				startActivityForResult(intent, 0);
			}
		}
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Returning true in every case keeps the long press from also firing a click.
			if (!adapter.getSelectMode()) {
				adapter.setSelectMode(true);
				selectedIds.clear();
				topMenuContainer.setVisibility(View.VISIBLE);
				bottomMenuContainer.setVisibility(View.VISIBLE);
				titleContainer.setVisibility(View.GONE);
				// 更新删除按钮
				updateDeleteButton();

				// Paging is switched off while selecting, and endOfList stops the footer from
				// asking for more.
				adapter.setLoadingMode(InfiniteScrollListView.LoadingMode.SCROLL_NONE);
				msgListView.endOfList();
				adapter.notifyDataSetChanged();

				((MsgListAdapter.MsgViewHolder) view.getTag()).checkBox.setChecked(true);

				// The pressed row starts selected, so the delete button shows a count of 1.
				selectedIds.add(msgList.get(position).getId());
				updateDeleteButton();
			}
			return true;
		}
	}

	/**
	 * Deletes each selected id from the database, skipping empty ids, then drops those messages
	 * from the list, clears the selection and leaves select mode.
	 */
	public void processClick(View view) {
		if (view.getId() == R.id.btn_msg_delete) { // 删除
			if (selectedIds.isEmpty()) {
				CommonUtils.showShortToast(getString(R.string.tip_select));
			} else {
				for (String id : selectedIds) {
					if (!TextUtils.isEmpty(id)) {
						MsgUtil.deleteMsg(id);
					}
				}
				removeSelectedMessages(msgList, selectedIds);
				selectedIds.clear();
				adapter.notifyDataSetChanged();
				updateDeleteButton();
				exitSelectMode();
				
				if ("typeDevice".equals(msgType)) {
					// For device messages the device's stored type is updated after the deletion.
					DeviceViewHelper.updateDeviceType(this.deviceId);
				}
				
			}
		}
	}

	private void removeSelectedMessages(List<Msg> messages, List<String> removedList) {

		// Collects the first message matching each id, then removes them together, which avoids
		// changing the list while iterating over it.
		List<Msg> rms = new ArrayList<Msg>();
		for (String id : removedList) {
			for (Msg m : messages) {
				if (id.equals(m.getId())) {
					rms.add(m);
					break;
				}
			}
		}
		messages.removeAll(rms);
	}

	/**
	 * 更新按钮显示
	 */
	private void updateDeleteButton() {
		// The count is formatted into the label; with 3 ids selected the string receives 3.
		String deleteButtonText = getString(R.string.txt_btn_delete,
				selectedIds.size());
		deleteButton.setText(deleteButtonText);

		if (selectedIds.size() == 0) {
			deleteButton.setEnabled(false);
		} else {
			deleteButton.setEnabled(true);
		}

		// With 5 of 5 loaded messages selected the label becomes "deselect all"; with 0 of 0 it
		// stays "select all".
		if (selectedIds.size() == msgList.size() && selectedIds.size() > 0) {
			selectDeselectButton.setText(getString(R.string.txt_deselect_all));
		} else {
			selectDeselectButton.setText(getString(R.string.txt_select_all));
		}
	}

	/**
	 * 退出多选模式
	 */
	private void exitSelectMode() {
		adapter.setSelectMode(false);
		topMenuContainer.setVisibility(View.GONE);
		bottomMenuContainer.setVisibility(View.GONE);
		titleContainer.setVisibility(View.VISIBLE);
		// If deletion emptied the loaded list, page 0 is requested again so the screen refills.
		if (msgList.size() > 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.setCurPage(0);
			adapter.onScrollNext();
		}
		adapter.setLoadingMode(InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_select_deselect) { // 全选/全部取消
			// The action follows the label text that updateDeleteButton last set.
			if (selectDeselectButton.getText()
					.equals(getString(R.string.txt_select_all))) {
				for (Msg msg : msgList) {
					// The contains check keeps ids already selected by tapping from being added
					// twice.
					if (!selectedIds.contains(msg.getId())) {
						selectedIds.add(msg.getId());
					}
				}
			} else {
				selectedIds.clear();
			}
			updateDeleteButton();
			adapter.notifyDataSetChanged();
		} else if (viewId == R.id.btn_quit) {
			exitSelectMode();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The matching entry is replaced at the same index, so the row keeps its place in the
		// list.
		if (pendingMsgId != null) {
			Msg msg = MsgUtil.findMsgById(pendingMsgId);
			for(int i = 0; i < msgList.size(); i ++) {
				Msg m = msgList.get(i);
				if (m.getId().equals(pendingMsgId)) {
					msgList.remove(i);
					msgList.add(i, msg);
					
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

}
