/*
 * Lets the user choose either a trigger condition or an action for a smart scene, with the mode
 * taken from the isConditionOrAction intent extra. processLogic builds a fixed menu and starts two
 * server loads: the user's own devices and recommended devices. Their replies arrive in
 * dispatchMessage, and onClick retries them from the failure views. Menu and dialog choices either
 * write straight into the static conditions and actions lists of SmartSceneAddActivity and post
 * message 10049, or open further pages carrying the same position extra. A position of -1 means
 * append, and any other value means replace at that index. The PM2.5 and weather dialogs both lead
 * into a province and city dialog, and each dialog adds its own HandlerRegistry callback and
 * removes it again when dismissed.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.SceneData;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.SceneRecommendDevice;
import com.ixritec.scene.bean.SceneUserDevice;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景添加条件或执行动作界面
 */
public class SmartSceneConditionOrActionActivity extends BaseActivity implements OnClickListener {

	// 常用菜单
	private TextView titleView9;
	/**
	 * Row positions in this list are the indexes tested in the menu click listener, so the order
	 * of titles and icons built in processLogic must match those branches.
	 */
	private ListView menuListView;
	// 用户设备
	private ListView userDeviceListView;
	// 推荐设备
	private ListView recommendDeviceListView;
	// 无网络或服务断连
	private View failLayout;
	/**
	 * Section headers; they are shown on any load result or retry path and hidden only by
	 * showFailView.
	 */
	private View userDeviceTv;
	private View recommendDeviceTv;
	/**
	 * Empty-list notices, made visible only when a load succeeds with no entries.
	 */
	private View noUserDeviceTv;
	private View noRecommendDeviceTv;
	// 用户设备加载失败
	private View userDeviceFailLayout;
	// 推荐设备加载失败
	private View recommendDeviceFailLayout;

	/**
	 * Icons inside the three failure layouts; processLogic gives all three the same drawable.
	 */
	private ImageView failImage;
	private ImageView userDeviceFailImage;
	private ImageView recommendDeviceFailImage;

	// PM2.5城市筛选
	private String[] provinceNames;
	/**
	 * Overwritten every time the city wheel is refilled in showCityDialog or its callbacks, as
	 * provinceNames is for the province wheel.
	 */
	private String[] cityNames;
	// 天气类型筛选
	private String[] infoNames;

	// 常用菜单
	private ArrayList<MenuItem2> menuItems;
	/**
	 * Created in processLogic together with menuItems; the adapter is attached before the rows are
	 * added, and notifyDataSetChanged follows.
	 */
	private MenuAdapter menuAdapter;
	// 从前一个界面传过来的序号
	private int selectedPosition = -1;
	// 条件模式或执行动作模式
	private boolean conditionMode = true;

	// 用户设备
	private ArrayList<Device> userDevices;
	/**
	 * Reads userDevices by reference, so dispatchMessage clears and refills that same list instead
	 * of assigning a new one.
	 */
	private DeviceAdapter userDeviceAdapter;

	// 推荐设备
	private ArrayList<SceneRecommendDevice> recommendDevices;
	/**
	 * Shares recommendDevices by reference in the same way; both lists stay null until
	 * processLogic creates them.
	 */
	private RecommendDeviceAdapter recommendAdapter;

	// 请求失败的次数
	private int loadCount = 0;
	// 是否在等待用户设备和推荐设备两个请求的结果
	private boolean waitingForData = false;

	/**
	 * Message 10049 may close the screen, while the other four cases update the user-device or
	 * recommended-device section from server replies. Every path except an Integer payload equal
	 * to 10049 ends in super.dispatchMessage.
	 */
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 10049:
			// Only an Integer payload is acted on. Any Integer other than 10049 finishes the
			// screen, and 10049 itself returns early without reaching super.dispatchMessage.
			if (msg.obj instanceof Integer) {
				int type = (Integer) msg.obj;
				if (type != msg.what) {
					// 如果该界面没有销毁，则销毁该界面
					finish();
				} else {
					return;
				}
			}
			break;

		// 通知用户设备成功
		case 10056:
			// A payload that is not a SceneUserDevice is ignored and the list keeps its previous
			// contents.
			if (msg.obj instanceof SceneUserDevice) {
				failLayout.setVisibility(View.GONE);
				userDeviceTv.setVisibility(View.VISIBLE);
				// Cleared before refilling so a retry does not add a second copy; a null or empty
				// getDevs result leaves the list empty and shows the no-device notice instead.
				userDevices.clear();
				SceneUserDevice sceneUserDevice = (SceneUserDevice) msg.obj;
				if (sceneUserDevice.getDevs() != null && sceneUserDevice.getDevs().size() != 0) {
					noUserDeviceTv.setVisibility(View.GONE);
					userDeviceFailLayout.setVisibility(View.GONE);
					userDevices.addAll(sceneUserDevice.getDevs());
				} else {
					noUserDeviceTv.setVisibility(View.VISIBLE);
					userDeviceFailLayout.setVisibility(View.GONE);
				}
				// The adapter refresh and the height reset run for both the filled and the empty
				// case.
				userDeviceAdapter.notifyDataSetChanged();
				ActivityInitializer.setListViewHeight(userDeviceListView);
			}
			break;
		// 通知用户设备失败
		case 10057:
			// Failures are counted only while the pair of requests from processLogic or from the
			// shared retry is outstanding. Single-section retries clear waitingForData first, so
			// their failures are never counted.
			if (waitingForData) {
				loadCount++;
			}
			// Both sections failed. For example, a user-device failure (count 1, its section retry
			// layout shown) followed by a recommended failure (count 2) replaces everything with
			// failLayout. A success never changes loadCount, so one success plus one failure stays
			// at 1.
			if (waitingForData && loadCount == 2) {
				showFailView();
				waitingForData = false;
			} else {
				// Single-section failure: the header stays visible with its own retry layout, and
				// the empty notice is hidden because nothing was loaded.
				failLayout.setVisibility(View.GONE);
				userDeviceTv.setVisibility(View.VISIBLE);
				noUserDeviceTv.setVisibility(View.GONE);
				userDeviceFailLayout.setVisibility(View.VISIBLE);
			}
			break;
		// 通知推荐设备成功
		case 10070:
			// Unlike the user-device case there is no type check here: the payload is cast to a
			// list unchecked, and a null payload is treated like an empty list.
			failLayout.setVisibility(View.GONE);
			recommendDeviceTv.setVisibility(View.VISIBLE);
			recommendDevices.clear();
			@SuppressWarnings("unchecked")
			List<SceneRecommendDevice> recommendDeviceList = (List<SceneRecommendDevice>) msg.obj;
			if (recommendDeviceList == null || recommendDeviceList.size() == 0) {
				noRecommendDeviceTv.setVisibility(View.VISIBLE);
				recommendDeviceFailLayout.setVisibility(View.GONE);
			} else {
				noRecommendDeviceTv.setVisibility(View.GONE);
				recommendDeviceFailLayout.setVisibility(View.GONE);
				recommendDevices.addAll(recommendDeviceList);
			}
			recommendAdapter.notifyDataSetChanged();
			ActivityInitializer.setListViewHeight(recommendDeviceListView);
			break;
		// 通知推荐设备失败
		case 10071:
			// Counted the same way as the user-device failure, so either order of the two failures
			// ends in the shared failure view.
			if (waitingForData) {
				loadCount++;
			}
			if (waitingForData && loadCount == 2) {
				showFailView();
				waitingForData = false;
			} else {
				failLayout.setVisibility(View.GONE);
				recommendDeviceTv.setVisibility(View.VISIBLE);
				noRecommendDeviceTv.setVisibility(View.GONE);
				recommendDeviceFailLayout.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
		super.dispatchMessage(msg);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_condition_or_action);
	}

	@Override
	protected void findViewById() {
		titleView9 = (TextView) findViewById(R.id.title);
		menuListView = (ListView) findViewById(R.id.common_list_view);
		userDeviceListView = (ListView) findViewById(R.id.user_device_list_view);
		recommendDeviceListView = (ListView) findViewById(R.id.recommend_device_list_view);
		failLayout = findViewById(R.id.fail_layout);
		userDeviceTv = findViewById(R.id.user_device_tv);
		recommendDeviceTv = findViewById(R.id.recommend_device_tv);
		noUserDeviceTv = findViewById(R.id.no_user_device_tv);
		noRecommendDeviceTv = findViewById(R.id.no_recommend_device_tv);
		userDeviceFailLayout = findViewById(R.id.user_device_fail_layout);
		recommendDeviceFailLayout = findViewById(R.id.recommend_device_fail_layout);
		// All three failure layouts contain a view with the same fail_img id, so each icon is
		// looked up inside its own layout rather than from the activity root.
		failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
		userDeviceFailImage = (ImageView) userDeviceFailLayout.findViewById(R.id.fail_img);
		recommendDeviceFailImage = (ImageView) recommendDeviceFailLayout.findViewById(R.id.fail_img);
	}

	@Override
	protected void setListener() {
		// All three failure layouts go to onClick, which tells them apart by view id.
		failLayout.setOnClickListener(this);
		userDeviceFailLayout.setOnClickListener(this);
		recommendDeviceFailLayout.setOnClickListener(this);

		// 常用菜单点击事件
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The branch depends on the mode and the row position. In condition mode, row 0 builds
			// a type 0 condition, row 1 opens the timing page, row 2 the PM2.5 dialog and row 3
			// the weather dialog. In action mode, rows 0 and 1 open the linkage page and row 2
			// builds a type 3 action.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (conditionMode) {
					// 条件模式
					if (position == 0) {
						// 手动
						SmartSceneAddActivity.conditions.clear();
						// Row 0 replaces every existing condition with one type 0 condition;
						// because the list was just cleared, its order number is always 0.
						SmartSceneCondition smartSceneCondition = new SmartSceneCondition();
						smartSceneCondition.setType(0);
						smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditions.size());
						SmartSceneAddActivity.conditions.add(smartSceneCondition);
						// Unlike the other condition rows, this one completes without another page
						// or dialog, so it posts 10049 and finishes at once.
						HandlerRegistry.sendMsg(10049, 1);
						finish();
					} else if (position == 1) {
						// 定时
						Intent dt = PageIntents.createIntent("app_smart_scene_condition_timing");
						// The position extra passes the append-or-replace choice on to the timing
						// page.
						dt.putExtra("position", selectedPosition);
						startActivity(dt);
					} else if (position == 2) {
						// PM2.5
						showPm25Dialog();
					} else if (position == 3) {
						// 天气
						showInfoDialog();
					}
				} else {
					// 执行动作模式
					if (position == 0) {
						// 开关联动
						Intent switcher = PageIntents.createIntent("app_smart_scene_action_scene");
						// Rows 0 and 1 open the same page and differ only in isSwitchOrExecute:
						// true for row 0, false for row 1.
						switcher.putExtra("position", selectedPosition);
						switcher.putExtra("isSwitchOrExecute", true);
						startActivity(switcher);
					} else if (position == 1) {
						// 场景联动
						Intent switcher = PageIntents.createIntent("app_smart_scene_action_scene");
						switcher.putExtra("position", selectedPosition);
						switcher.putExtra("isSwitchOrExecute", false);
						startActivity(switcher);
					} else if (position == 2) {
						// 推送手机
						if (selectedPosition == -1) {
							// This row exists only when isHaveSendNotify was false. With no
							// selected position a new type 3 action is appended; otherwise the
							// action at selectedPosition is retyped to 3 in place, keeping its
							// other fields.
							SmartSceneAction smartSceneAction = new SmartSceneAction();
							smartSceneAction.setType(3);
							// The delay is copied only when the last existing action has type 0.
							// For example, actions [type 0, delay 5] give the new action delay 5,
							// while an empty list or a last action of another type leaves the
							// delay unset.
							if (SmartSceneAddActivity.actions.size() - 1 > -1) {
								if (SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size() - 1).getType() == 0) {
									smartSceneAction.setDelay(SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size() - 1).getDelay());
								}
							}
							SmartSceneAddActivity.actions.add(smartSceneAction);
						} else {
							SmartSceneAddActivity.actions.get(selectedPosition).setType(3);
						}
						// Posts 10049 with 2, whereas the condition changes in this class post it
						// with 1.
						HandlerRegistry.sendMsg(10049, 2);
					}
				}
			}
		});

		// 用户设备编辑点击事件
		userDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both device lists open the same attribute page with the mode and position.
				// isUserOrRecommend and the identifying extras tell the page which list the row
				// came from.
				Intent selectDevices = PageIntents.createIntent("app_smart_scene_device_attribute");
				selectDevices.putExtra("position", selectedPosition);
				selectDevices.putExtra("isConditionOrAction", conditionMode);
				selectDevices.putExtra("isUserOrRecommend", true);
				// Rows map straight to userDevices indexes, because the adapter's getItem returns
				// null.
				selectDevices.putExtra("did", userDevices.get(position).getDid());
				selectDevices.putExtra("name", userDevices.get(position).getName());
				startActivity(selectDevices);
			}
		});

		// 推荐设备编辑点击事件
		recommendDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent selectDevices = PageIntents.createIntent("app_smart_scene_device_attribute");
				selectDevices.putExtra("position", selectedPosition);
				selectDevices.putExtra("isConditionOrAction", conditionMode);
				selectDevices.putExtra("isUserOrRecommend", false);
				// A recommended device is identified by gid instead of did, and its model file id
				// and buy address are passed along with its name.
				selectDevices.putExtra("gid", recommendDevices.get(position).getGid());
				selectDevices.putExtra("name", recommendDevices.get(position).getModelName());
				selectDevices.putExtra("fileId", recommendDevices.get(position).getModelFileId());
				selectDevices.putExtra("address", recommendDevices.get(position).getBuyAddress());
				startActivity(selectDevices);
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		// selectedPosition stays -1 when the extra is missing, which makes the choices below
		// append. Any other value is an index into the shared conditions or actions list to
		// replace. conditionMode defaults to true.
		selectedPosition = getIntent().getIntExtra("position", selectedPosition);
		conditionMode = getIntent().getBooleanExtra("isConditionOrAction", conditionMode);
		// 是否有发送通知动作
		boolean isHaveSendNotify = getIntent().getBooleanExtra("isHaveSendNotify", false);
		// 常用菜单
		menuItems = new ArrayList<MenuItem2>();
		// The adapter is attached while the list is still empty; rows are added below and
		// announced with notifyDataSetChanged.
		menuAdapter = new MenuAdapter(context, menuItems);
		menuListView.setAdapter(menuAdapter);
		if (conditionMode) {
			// 条件模式
			titleView9.setText(R.string.smart_scene_condition_title);
			// The title array must hold at least four entries. The fixed icon array has exactly
			// four, in the order the click branches expect.
			String[] commonMenuTitles = getResources().getStringArray(R.array.smart_scene_condition_common_menu);
			int[] commonMenuIcons = new int[] { R.drawable.scene_manual, R.drawable.scene_timing, R.drawable.scene_pm, R.drawable.scene_weather };
			for (int i = 0; i < 4; i++) {
				MenuItem2 menuItem = new MenuItem2();
				menuItem.title = commonMenuTitles[i];
				menuItem.iconRes = commonMenuIcons[i];
				menuItems.add(menuItem);
			}
			menuAdapter.notifyDataSetChanged();
			ActivityInitializer.setListViewHeight(menuListView);
		} else {
			// 执行动作模式
			titleView9.setText(R.string.smart_scene_action_title);
			String[] commonMenuTitles = getResources().getStringArray(R.array.smart_scene_action_common_menu);
			// Three action icons are listed, but when isHaveSendNotify is true only the first two
			// rows are built, so the row-2 branch cannot be reached. For example, false gives 3
			// rows and true gives 2.
			int[] commonMenuIcons = new int[] { R.drawable.scene_switch_linkage, R.drawable.scene_execute_linkage, R.drawable.scene_phone };
			for (int i = 0; i < (isHaveSendNotify ? 2 : 3); i++) {
				MenuItem2 menuItem = new MenuItem2();
				menuItem.title = commonMenuTitles[i];
				menuItem.iconRes = commonMenuIcons[i];
				menuItems.add(menuItem);
			}
			menuAdapter.notifyDataSetChanged();
			ActivityInitializer.setListViewHeight(menuListView);
		}

		// 用户设备
		userDevices = new ArrayList<Device>();
		// The device lists and adapters are created here, so the click listeners and
		// dispatchMessage depend on this method having run.
		userDeviceAdapter = new DeviceAdapter(SmartSceneConditionOrActionActivity.this, userDevices);
		userDeviceListView.setAdapter(userDeviceAdapter);
		// 推荐设备
		recommendDevices = new ArrayList<SceneRecommendDevice>();
		recommendAdapter = new RecommendDeviceAdapter(SmartSceneConditionOrActionActivity.this, recommendDevices);
		recommendDeviceListView.setAdapter(recommendAdapter);
		failImage.setImageResource(R.drawable.icon_face_data);
		userDeviceFailImage.setImageResource(R.drawable.icon_face_data);
		recommendDeviceFailImage.setImageResource(R.drawable.icon_face_data);

		// Every status view starts hidden, and the checks below decide which ones appear.
		noUserDeviceTv.setVisibility(View.GONE);
		noRecommendDeviceTv.setVisibility(View.GONE);
		failLayout.setVisibility(View.GONE);
		userDeviceFailLayout.setVisibility(View.GONE);
		recommendDeviceFailLayout.setVisibility(View.GONE);

		// The network is checked first, then the SDK server connection. Either failure shows the
		// shared failure view with a toast and sends no request.
		if (!NetworkUtil.isNetworkAvailable(SmartSceneConditionOrActionActivity.this)) {
			showFailView();
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
			return;
		} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
			showFailView();
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
			return;
		} else {
			userDeviceTv.setVisibility(View.VISIBLE);
			recommendDeviceTv.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
			userDeviceFailLayout.setVisibility(View.GONE);
			recommendDeviceFailLayout.setVisibility(View.GONE);
			// Set before both requests so that dispatchMessage counts failures from this pair;
			// loadCount starts at 0, and reaching 2 means both failed.
			waitingForData = true;
			loadCount = 0;
			requestUserDevices();
			requestRecommendDevices();
		}
	}

	/**
	 * 显示失败时界面的显示
	 */
	private void showFailView() {
		// Leaves only failLayout visible by hiding both section headers and both section retry
		// layouts; clicking failLayout retries both loads.
		userDeviceTv.setVisibility(View.GONE);
		recommendDeviceTv.setVisibility(View.GONE);
		failLayout.setVisibility(View.VISIBLE);
		userDeviceFailLayout.setVisibility(View.GONE);
		recommendDeviceFailLayout.setVisibility(View.GONE);
	}

	/**
	 * 请求用户设备
	 */
	private void requestUserDevices() {
		// 获取用户设备
		ServerRequests.getSceneUserDevices();
	}

	/**
	 * 请求推荐设备
	 */
	private void requestRecommendDevices() {
		// The second argument is 1 in condition mode and 2 in action mode, so the recommended list
		// follows the screen's mode.
		ServerRequests.getSceneRecommendDevices(10, conditionMode ? 1 : 2);
	}

	/**
	 * View.OnClickListener的方法
	 */
	@Override
	public void onClick(View v) {
		// Each failure layout repeats the network and server checks before retrying, and only
		// shows a toast when either one is down.
		int id = v.getId();
		// 无网络或服务断连
		if (id == R.id.fail_layout) {
			if (!NetworkUtil.isNetworkAvailable(SmartSceneConditionOrActionActivity.this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
				return;
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
				return;
			} else {
				// The shared retry resets the failure counting exactly as processLogic does, so
				// two fresh failures bring the full failure view back.
				waitingForData = true;
				loadCount = 0;
				requestUserDevices();
				requestRecommendDevices();
			}
		} else if (id == R.id.user_device_fail_layout) {
			if (!NetworkUtil.isNetworkAvailable(SmartSceneConditionOrActionActivity.this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			} else {
				// A single-section retry turns counting off, so its failure only shows that
				// section's retry layout again, never the full failure view.
				waitingForData = false;
				requestUserDevices();
			}
		} else if (id == R.id.recommend_device_fail_layout) {
			if (!NetworkUtil.isNetworkAvailable(SmartSceneConditionOrActionActivity.this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			} else {
				waitingForData = false;
				requestRecommendDevices();
			}
		}
	}

	/**
	 * 场景添加的时候，设备的简单对象
	 */
	private class RecommendDeviceViewHolder {
		// 设备图标
		private ImageView icon;
		// 设备名称
		private TextView nameText;
		// 缺少设备
		private TextView lackText;
	}

	/**
	 * 场景添加的时候，推荐设备适配器
	 */
	private class RecommendDeviceAdapter extends BaseAdapter {
		/**
		 * Keeps the list passed in rather than a copy, so changes to recommendDevices appear after
		 * notifyDataSetChanged.
		 */
		private Context context;
		private ArrayList<SceneRecommendDevice> devices;

		public RecommendDeviceAdapter(Context context, ArrayList<SceneRecommendDevice> items) {
			this.context = context;
			this.devices = items;
		}

		@Override
		public int getCount() {
			return devices != null ? devices.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// No item objects or ids are exposed; the list click listener reads recommendDevices
			// by position instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			RecommendDeviceViewHolder holder = null;
			// View recycling: a new row is inflated and its child views cached in a holder stored
			// as the tag; a recycled row reuses that holder.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, arg2, false);
				holder = new RecommendDeviceViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.item_image_iv);
				holder.nameText = (TextView) view.findViewById(R.id.item_left_tv1);
				holder.lackText = (TextView) view.findViewById(R.id.item_left_tv2);
				view.setTag(holder);
			} else {
				holder = (RecommendDeviceViewHolder) view.getTag();
			}
			final SceneRecommendDevice device = devices.get(position);
			loadImage(holder.icon, device.getModelFileId());
			holder.nameText.setText(device.getModelName());
			// The missing-device label is shown on every recommended row; the same row layout is
			// used by the other two adapters, which never touch this text view.
			holder.lackText.setText(R.string.smart_scene_lack_device);
			holder.lackText.setVisibility(View.VISIBLE);
			// A new listener is set on every bind, so a recycled row opens the web page for the
			// device now at this position, using the model name as title and the buy address as
			// url.
			holder.lackText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = PageIntents.createIntent("app_web");
					it.putExtra("title", device.getModelName());
					it.putExtra("url", device.getBuyAddress());
					startActivity(it);
				}
			});
			return view;
		}

		private void loadImage(ImageView img, String modelFileId) {
			// Shows the model image for modelFileId, with scene_device_bg as the placeholder.
			ImageLoader.showImageOrPlaceholder(img, modelFileId, R.drawable.scene_device_bg);
		}

	}

	/**
	 * 场景添加的时候，用户设备的简单对象
	 */
	private class DeviceViewHolder {
		// 设备图标
		private ImageView icon;
		// 设备名称
		private TextView nameText;
	}

	/**
	 * 场景添加的时候，用户设备适配器
	 */
	private class DeviceAdapter extends BaseAdapter {
		/**
		 * Shares userDevices by reference, as RecommendDeviceAdapter shares its list.
		 */
		private Context context;
		private ArrayList<Device> devices;

		public DeviceAdapter(Context context, ArrayList<Device> items) {
			this.context = context;
			this.devices = items;
		}

		@Override
		public int getCount() {
			return devices != null ? devices.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			DeviceViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, arg2, false);
				holder = new DeviceViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.item_image_iv);
				holder.nameText = (TextView) view.findViewById(R.id.item_left_tv1);
				view.setTag(holder);
			} else {
				holder = (DeviceViewHolder) view.getTag();
			}
			final Device device = devices.get(position);
			// The icon comes from AvatarCache keyed by the device's model id, and the bitmap
			// returned is set directly.
			Bitmap b = AvatarCache.getBitmap(device.getModelId(), true);
			holder.icon.setImageBitmap(b);
			holder.nameText.setText(device.getName());
			return view;
		}
	}

	/**
	 * 常用菜单Item
	 */
	private class MenuItem2 {
		// 图标
		public int iconRes;
		// 标题
		public String title;
	}

	/**
	 * 常用菜单的简单对象
	 */
	private class MenuViewHolder {
		private ImageView icon;
		private TextView title;
	}

	/**
	 * 场景添加的时候，常用菜单适配器
	 */
	private class MenuAdapter extends BaseAdapter {
		/**
		 * Row source for the fixed menu; holds menuItems by reference.
		 */
		private Context context;
		private ArrayList<MenuItem2> items;

		public MenuAdapter(Context context, ArrayList<MenuItem2> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			MenuViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, arg2, false);
				holder = new MenuViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.item_image_iv);
				holder.title = (TextView) view.findViewById(R.id.item_left_tv1);
				view.setTag(holder);
			} else {
				holder = (MenuViewHolder) view.getTag();
			}
			// Icon and title come straight from the MenuItem2 built in processLogic.
			final MenuItem2 item = items.get(position);
			holder.icon.setImageResource(item.iconRes);
			holder.title.setText(item.title);
			return view;
		}
	}

	/**
	 * 显示PM2.5的对话框
	 */
	private void showPm25Dialog() {
		// Two wheels: the first picks one of two comparison strings, the second a PM2.5 value.
		// Confirm closes this dialog and hands both choices to showCityDialog, which builds the
		// condition.
		final Dialog dialog = new Dialog(SmartSceneConditionOrActionActivity.this, R.style.all_dialog);
		dialog.setContentView(R.layout.dialog_scene_pm);
		TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel);
		TextView confirmBtn = (TextView) dialog.findViewById(R.id.confirm);
		// 两个滚轮控件
		final NumberPicker numberPicker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
		// Descendant focus is blocked on both wheels, so their inner views cannot take focus.
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// 运算符
		String[] optTitles = new String[2];
		optTitles[0] = getResources().getString(R.string.smart_scene_opt_1);
		optTitles[1] = getResources().getString(R.string.smart_scene_opt_2);
		numberPicker1.setDisplayedValues(optTitles);
		numberPicker1.setValue(0);
		numberPicker1.setMinValue(0);
		numberPicker1.setMaxValue(optTitles.length - 1);
		// PM25值
		String[] values = new String[200];
		// Builds 200 labels in steps of 5: index 0 is 5ug/m³, index 1 is 10ug/m³, and so on up to
		// index 199 at 1000ug/m³.
		for (int i = 0; i < values.length; i++) {
			values[i] = (i + 1) * 5 + "ug/m³";
		}
		numberPicker2.setDisplayedValues(values);
		numberPicker2.setValue(0);
		numberPicker2.setMinValue(0);
		numberPicker2.setMaxValue(values.length - 1);

		// 取消
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Wheel indexes are turned back into values. optTypeId is the index plus 1 (so 1
				// or 2), and the value is (index + 1) * 5 as text; for example, index 7 gives
				// "40", without the unit.
				showCityDialog(false, 1 + numberPicker1.getValue(), "" + (1 + numberPicker2.getValue()) * 5);
			}
		});
		// Places the dialog at the bottom of the screen at full width with no vertical offset; the
		// other two dialogs use the same window setup.
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.y = 0;
		window.setAttributes(params);
		dialog.show();
	}

	/**
	 * 显示城市的对话框
	 * 
	 * @param isInfo
	 *            true天气，false PM2.5
	 * @param optTypeId
	 *            PM2.5的时候使用，运算符
	 * @param value
	 *            PM2.5值或者是天气类型
	 */
	private void showCityDialog(final boolean isInfo, final int optTypeId, final String value) {
		// Second step for both PM2.5 and weather conditions. Both wheels are filled from the
		// cached SceneData; missing data is requested from the server and filled in by the
		// callback registered below.
		final Dialog dialog = new Dialog(SmartSceneConditionOrActionActivity.this, R.style.all_dialog);
		dialog.setContentView(R.layout.dialog_scene_city);
		TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel);
		TextView confirmBtn = (TextView) dialog.findViewById(R.id.confirm);
		// 两个滚轮控件
		final NumberPicker numberPicker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 无数据
		final String[] noData = new String[] { "暂无数据" };
		// 加载城市的数据
		if (SceneData.provinces == null || SceneData.provinces.size() == 0) {
			// With no provinces cached, the provinces are requested if online and both wheels show
			// the placeholder; the 10050 callback fills them in later.
			if (!NetworkUtil.isNetworkAvailable(SmartSceneConditionOrActionActivity.this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			} else {
				ServerRequests.getProvinces(1);
			}
			// 滚轮信息全部置为无数据
			numberPicker1.setDisplayedValues(noData);
			numberPicker1.setMinValue(0);
			numberPicker1.setMaxValue(0);
			numberPicker1.setValue(0);
			numberPicker2.setDisplayedValues(noData);
			numberPicker2.setMinValue(0);
			numberPicker2.setMaxValue(0);
			numberPicker2.setValue(0);
		} else {
			// 有省份数据
			int len = SceneData.provinces.size();
			// Names are copied in SceneData.provinces order, so a wheel index is also an index
			// into that list.
			provinceNames = new String[len];
			for (int i = 0; i < provinceNames.length; i++) {
				provinceNames[i] = SceneData.provinces.get(i).getProvinceName();
			}
			// 第一个滚轮重新填充数据
			numberPicker1.setDisplayedValues(provinceNames);
			numberPicker1.setMinValue(0);
			// Only the first province's cities are prepared at start, because the wheel starts at
			// index 0.
			numberPicker1.setMaxValue(provinceNames.length - 1);
			numberPicker1.setValue(0);
			// 判断第1个省下面是否有城市数据
			if (SceneData.citiesByProvince.containsKey(SceneData.provinces.get(0).getProvinceId())) {
				// 有城市数据
				List<City> cityList = SceneData.citiesByProvince.get(SceneData.provinces.get(0).getProvinceId());
				// A missing citiesByProvince key means that province's cities are not loaded yet:
				// the else branch shows the placeholder and requests them with getCities.
				cityNames = new String[cityList.size()];
				for (int i = 0; i < cityNames.length; i++) {
					cityNames[i] = cityList.get(i).getCityName();
				}
				// 第2个滚轮重新填充数据
				numberPicker2.setDisplayedValues(cityNames);
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(cityNames.length - 1);
				numberPicker2.setValue(0);
			} else {
				// 没有城市数据
				numberPicker2.setDisplayedValues(noData);
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(0);
				numberPicker2.setValue(0);
				if (!NetworkUtil.isNetworkAvailable(SmartSceneConditionOrActionActivity.this)) {
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				} else {
					ServerRequests.getCities(SceneData.provinces.get(0).getProvinceId());
				}
			}
		}

		// 取消
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm is refused while the city wheel shows the placeholder. The test compares
				// against this dialog's noData array by reference, not by text.
				if (numberPicker2.getDisplayedValues() == noData) {
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else {
					// 删除默认条件
					boolean defaultDelete = false;
					// 判断列表里面只有一个默认条件，那么我们清空列表，重新添加条件
					if (SmartSceneAddActivity.conditions.size() != 0 && SmartSceneAddActivity.conditions.get(SmartSceneAddActivity.conditions.size() - 1).getType() == 0) {
						// When the last condition has type 0, as created by menu row 0, the whole
						// list is dropped. The new condition is then appended at order 0 whatever
						// selectedPosition is.
						SmartSceneAddActivity.conditions.clear();
						defaultDelete = true;
					}

					SmartSceneCondition smartSceneCondition = new SmartSceneCondition();
					// Weather conditions get type 3 and the weather text as value. PM2.5
					// conditions get type 2, the operator id and the numeric value. optTypeId is
					// ignored for weather.
					if (isInfo) {
						// 天气
						smartSceneCondition.setType(3);
						smartSceneCondition.setValue(value);
					} else {
						// PM2.5
						smartSceneCondition.setType(2);
						smartSceneCondition.setOptTypeId(optTypeId);
						smartSceneCondition.setValue(value);
					}
					// The city is resolved from the wheel indexes in four steps: province index,
					// then province id, then city list, then city index. With no city list, or
					// with a city index past its end, only a debug log is written and the dialog
					// stays open.
					List<City> cities = SceneData.citiesByProvince.get(SceneData.provinces.get(numberPicker1.getValue()).getProvinceId());
					if (cities == null || cities.size() == 0) {
						Logger.d(TAG, "1=====数据出错");
					} else if (numberPicker2.getValue() >= cities.size()) {
						Logger.d(TAG, "2=====数据出错");
					} else {
						City city = cities.get(numberPicker2.getValue());
						smartSceneCondition.setProvinceId(city.getProvinceId());
						smartSceneCondition.setCityId(city.getCityId());
						// After a default-condition clear, or with no selected position, the
						// condition is appended with an order number equal to the list size.
						// Otherwise the entry at selectedPosition is removed and the new one is
						// inserted at the same index with that order number. For example, [A, B]
						// with selectedPosition 1 replaces B and stays two long.
						if (defaultDelete) {
							smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditions.size());
							SmartSceneAddActivity.conditions.add(smartSceneCondition);
						} else if (selectedPosition == -1) {
							smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditions.size());
							SmartSceneAddActivity.conditions.add(smartSceneCondition);
						} else {
							SmartSceneAddActivity.conditions.remove(selectedPosition);
							smartSceneCondition.setOrderNo(selectedPosition);
							SmartSceneAddActivity.conditions.add(selectedPosition, smartSceneCondition);
						}
						// Only a condition that found its city posts 10049 and closes the dialog.
						HandlerRegistry.sendMsg(10049, 1);
						dialog.dismiss();
					}
				}
			}
		});
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.y = 0;
		window.setAttributes(params);
		dialog.show();

		// 省份滚轮停止后刷新城市滚轮
		numberPicker1.setOnValueChangedFinishListener(new NumberPicker.OnValueChangeFinishListener() {
			// When the province wheel stops, the city wheel is rebuilt for the province at the
			// index passed as oldVal. If that province's cities are not loaded, the wheel shows
			// the placeholder while they are requested.
			@Override
			public void onValueChangeFinish(NumberPicker p, int oldVal) {
				// 判断这个省下面是否有城市数据
				if (SceneData.citiesByProvince.containsKey(SceneData.provinces.get(oldVal).getProvinceId())) {
					// 有城市数据
					List<City> cityList = SceneData.citiesByProvince.get(SceneData.provinces.get(oldVal).getProvinceId());
					cityNames = new String[cityList.size()];
					for (int i = 0; i < cityNames.length; i++) {
						cityNames[i] = cityList.get(i).getCityName();
					}
					// 第2个滚轮重新填充数据
					numberPicker2.setDisplayedValues(cityNames);
					numberPicker2.setMinValue(0);
					numberPicker2.setMaxValue(cityNames.length - 1);
					numberPicker2.setValue(0);
				} else {
					// 没有城市数据
					numberPicker2.setDisplayedValues(noData);
					numberPicker2.setMinValue(0);
					numberPicker2.setMaxValue(0);
					numberPicker2.setValue(0);
					if (!NetworkUtil.isNetworkAvailable(context)) {
						CommonUtils.showShortToast(R.string.tip_network_unavailable);
					} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
						CommonUtils.showShortToast(R.string.tip_server_unconnect);
					} else {
						ServerRequests.getCities(SceneData.provinces.get(oldVal).getProvinceId());
					}
				}
			}
		});

		// 注册消息回调
		final HandlerRegistry registry = new HandlerRegistry(new Handler.Callback() {
			// Handles replies to the requests above. It is added through addSelf below and removed
			// in the dismiss listener, which ties it to this dialog's life.
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// Once provinces arrive, the province wheel is rebuilt and reset to 0 and the
				// first province's cities are requested, matching the start state of the cached
				// path.
				case 10050:
					// 省份请求成功
					int len = SceneData.provinces.size();
					provinceNames = new String[len];
					for (int i = 0; i < provinceNames.length; i++) {
						provinceNames[i] = SceneData.provinces.get(i).getProvinceName();
					}
					// 第一个滚轮重新填充数据
					numberPicker1.setDisplayedValues(provinceNames);
					numberPicker1.setMinValue(0);
					numberPicker1.setMaxValue(provinceNames.length - 1);
					numberPicker1.setValue(0);
					// 请求第一个省份的城市数据
					if (!NetworkUtil.isNetworkAvailable(context)) {
						CommonUtils.showShortToast(R.string.tip_network_unavailable);
					} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
						CommonUtils.showShortToast(R.string.tip_server_unconnect);
					} else {
						ServerRequests.getCities(SceneData.provinces.get(0).getProvinceId());
					}
					break;
				// The payload is the id of the province the cities belong to. The city wheel is
				// refreshed only while that province is still selected, so a late reply for a
				// province the user has scrolled past leaves the wheel alone.
				case 10052:
					// 城市请求成功
					int provinceId = (Integer) msg.obj;
					// 判断第1个滚轮下面是不是这个省
					if (SceneData.provinces.get(numberPicker1.getValue()).getProvinceId() == provinceId) {
						// 判断这个省下面是否有城市数据
						if (SceneData.citiesByProvince.containsKey(SceneData.provinces.get(numberPicker1.getValue()).getProvinceId())) {
							// 有城市数据
							List<City> cityList = SceneData.citiesByProvince.get(SceneData.provinces.get(numberPicker1.getValue()).getProvinceId());
							cityNames = new String[cityList.size()];
							for (int i = 0; i < cityNames.length; i++) {
								cityNames[i] = cityList.get(i).getCityName();
							}
							// 第2个滚轮重新填充数据
							numberPicker2.setDisplayedValues(cityNames);
							numberPicker2.setMinValue(0);
							numberPicker2.setMaxValue(cityNames.length - 1);
							numberPicker2.setValue(0);
						} else {
							// 没有城市数据
							numberPicker2.setDisplayedValues(noData);
							numberPicker2.setMinValue(0);
							numberPicker2.setMaxValue(0);
							numberPicker2.setValue(0);
						}
					}
					break;
				// A failed city request puts the placeholder back, which also keeps confirm
				// refused.
				case 10053:
					// 城市请求失败
					numberPicker2.setDisplayedValues(noData);
					numberPicker2.setMinValue(0);
					numberPicker2.setMaxValue(0);
					numberPicker2.setValue(0);
					break;
				default:
					break;
				}
				// Returns true for every message code, including those it does not handle.
				return true;
			}
		});
		// Each dialog gets its own registry entry, and any dismissal of the dialog removes it
		// through the listener below.
		registry.addSelf(registry);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				registry.removeSelf(registry);
			}
		});
	}

	/**
	 * 显示天气的对话框
	 */
	private void showInfoDialog() {
		// Weather step: reuses the PM2.5 layout with the second wheel hidden. Confirm passes the
		// chosen weather text on to showCityDialog.
		final Dialog dialog = new Dialog(SmartSceneConditionOrActionActivity.this, R.style.all_dialog);
		dialog.setContentView(R.layout.dialog_scene_pm);
		TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel);
		TextView confirmBtn = (TextView) dialog.findViewById(R.id.confirm);
		// 两个滚轮控件
		final NumberPicker numberPicker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker2.setVisibility(View.GONE);

		// 无数据
		final String[] noData = new String[] { "暂无数据" };
		// 填充天气的信息
		if (SceneData.weathers == null || SceneData.weathers.size() == 0) {
			// 网络请求天气的信息
			ServerRequests.getWeathers();
			// 滚轮信息全部置为无数据
			numberPicker1.setDisplayedValues(noData);
			// With no cached weather data, getWeathers is sent without the network and server
			// checks used elsewhere, and the wheel shows the placeholder until the 10054 callback
			// fills it.
			numberPicker1.setMinValue(0);
			numberPicker1.setMaxValue(0);
			numberPicker1.setValue(0);
		} else {
			// 有天气数据
			int len = SceneData.weathers.size();
			// Labels are copied in SceneData.weathers order; the label text itself, not its index,
			// becomes the condition value.
			infoNames = new String[len];
			for (int i = 0; i < infoNames.length; i++) {
				infoNames[i] = SceneData.weathers.get(i).getInfo();
			}
			// 第一个滚轮重新填充数据
			numberPicker1.setDisplayedValues(infoNames);
			numberPicker1.setMinValue(0);
			numberPicker1.setMaxValue(infoNames.length - 1);
			numberPicker1.setValue(0);
		}

		// 取消
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// infoNames is assigned only when a weather list is built, so it is null until the
				// first one has been built; while it is null, confirm only closes the dialog.
				if (infoNames == null) {
					dialog.dismiss();
				} else {
					dialog.dismiss();
					// Passes isInfo true and optTypeId 0, because weather conditions carry no
					// operator.
					showCityDialog(true, 0, infoNames[numberPicker1.getValue()]);
				}
			}
		});
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.y = 0;
		window.setAttributes(params);
		dialog.show();

		// 注册消息回调
		final HandlerRegistry registry = new HandlerRegistry(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// Weather reply: the wheel is rebuilt from SceneData.weathers and reset to the
				// first entry.
				case 10054:
					// 天气请求成功
					int len = SceneData.weathers.size();
					infoNames = new String[len];
					for (int i = 0; i < infoNames.length; i++) {
						infoNames[i] = SceneData.weathers.get(i).getInfo();
					}
					// 第一个滚轮重新填充数据
					numberPicker1.setDisplayedValues(infoNames);
					numberPicker1.setMinValue(0);
					numberPicker1.setMaxValue(infoNames.length - 1);
					numberPicker1.setValue(0);
					break;
				default:
					break;
				}
				return true;
			}
		});
		// Added and removed over the dialog's life in the same way as in showCityDialog.
		registry.addSelf(registry);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				registry.removeSelf(registry);
			}
		});
	}
}
