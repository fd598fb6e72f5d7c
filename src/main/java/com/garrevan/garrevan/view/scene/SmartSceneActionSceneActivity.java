/*
 * Lets the user pick one smart scene from a paged server list and turns the pick into a
 * SmartSceneAction inside the static SmartSceneAddActivity.actions list. processLogic reads the
 * intent extras and builds sceneList and its adapter. The refresh and load-more callbacks check
 * the network and server connection, then call loadScenes. The list and fail layout change only in
 * dispatchMessage: message 10060 carries a page and 10061 a failure. A tap either opens an on/off
 * dialog (type 1 action) or builds a type 2 action at once. In both cases it posts message 10049
 * and finishes.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 两联动中选择场景
 *
 */
public class SmartSceneActionSceneActivity extends BaseActivity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
	/**
	 * Tag for the adapter's Logger calls when a condition or action has no known icon type.
	 */
	private static String logTag = SmartSceneActionSceneActivity.class.getSimpleName();

	private View failLayout;
	private ImageView failImage;
	private TextView failTitle;
	private TextView failContent;
	private PullToRefreshLayout refreshLayout;
	private ListView sceneListView;
	private TextView titleView7;
	private SceneListAdapter adapter;
	private ArrayList<SmartScene> sceneList;
	/**
	 * Page to ask for next: onRefresh resets it to 1, and dispatchMessage moves it on only after a
	 * non-empty page arrives.
	 */
	private int pageIndex = 1;//初始化要添加到联动列表的页数 默认第1页
	/**
	 * Set from the "total" entry of each 10060 reply; onLoadMore compares it with sceneList.size()
	 * to stop asking.
	 */
	private int total;//选择场景的列表中查询出的场景总长度
	private int pageSize = 10;// 每页请求数量
	/**
	 * Stays -1 (add a new action) unless the intent sends "position", which is then the index in
	 * SmartSceneAddActivity.actions to overwrite.
	 */
	private int editPosition = -1;//编辑动作组传过来的修改的那条动作的下标
	/**
	 * Read from the "isSwitchOrExecute" extra; it is passed to the server query and also decides
	 * what a tap on a row does.
	 */
	private boolean isSwitch = true;//从添加联动类型那里传过来的是开关联动(true)还是执行联动

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 10049:
			if (msg.obj instanceof Integer) {
				((Integer) msg.obj).intValue();
			}
			break;
		// The reply is a Map whose "total" is unboxed to int, so a missing "total" would throw
		// NullPointerException here.
		case 10060:
			Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
			total = (Integer) resultMap.get("total");
			// A first page replaces the list rather than adding to it, so a pull-to-refresh never
			// shows rows twice.
			if (pageIndex == 1) {
				sceneList.clear();
			}
			List<SmartScene> listNew = (List<SmartScene>) resultMap.get("result");
			if (listNew == null || listNew.size() == 0) {
				if (pageIndex == 1) {
					//第一次请求数据就为空提示
					refreshLayout.refreshFinish(1);
					failLayout.setVisibility(View.VISIBLE);
					sceneListView.setVisibility(View.GONE);
					failImage.setImageResource(R.drawable.icon_face_scene);
					failTitle.setText(R.string.smart_scene_add_hint);
					failContent.setVisibility(View.GONE);
					refreshLayout.setCanPullUp(false);
				} else {
					//判断非第一次请求返回无数据所有数据已经拉取
					refreshLayout.setCanPullUp(true);
					refreshLayout.loadMoreFinish(2);
				}
			} else {
				//返回了数据
				refreshLayout.setCanPullUp(true);
				if (pageIndex == 1) refreshLayout.refreshFinish(0);
				else refreshLayout.loadMoreFinish(0);
				// Moved on only when rows arrived; e.g. a first page of 10 leaves pageIndex 2 and
				// sceneList at 10, and the next load-more asks for page 2.
				pageIndex++;
				// pageIndex 2 means the first page has just loaded, so the list takes the fail
				// layout's place only once.
				if (pageIndex == 2) {
					failLayout.setVisibility(View.GONE);
					sceneListView.setVisibility(View.VISIBLE);
				}
				sceneList.addAll(listNew);
			}
			adapter.notifyDataSetChanged();
			// Run after each adapter change, here and in the failure branch, so the list view's
			// size follows the rows.
			ActivityInitializer.updateListViewHeight(sceneListView);
			break;
		// The failure message may carry a String in obj, which is shown as a toast at the end.
		case 10061:
			if (pageIndex == 1) refreshLayout.refreshFinish(1);
			else refreshLayout.loadMoreFinish(1);
			// A failed first page empties the list and shows the fail layout with failContent
			// visible; onClick allows a retry only in that state.
			if (pageIndex == 1) {
				failLayout.setVisibility(View.VISIBLE);
				sceneListView.setVisibility(View.GONE);
				sceneList.clear();
				adapter.notifyDataSetChanged();
				ActivityInitializer.updateListViewHeight(sceneListView);
				failImage.setImageResource(R.drawable.icon_face_data);
				failTitle.setText(R.string.load_data_fail);
				failContent.setVisibility(View.VISIBLE);
				refreshLayout.setCanPullUp(false);//第一次加载失败 禁止上拉加载
			} else {
				//非第一次加载失败只还原状态
				refreshLayout.setCanPullUp(true);//在有数据的情况下失败 可以再上拉加载
			}
			if (msg.obj != null) CommonUtils.showShortToast((String) msg.obj);
			break;
		}
		super.dispatchMessage(msg);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_action_scene);
	}

	@Override
	protected void findViewById() {
		titleView7 = (TextView) findViewById(R.id.title);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_refresh_layout);
		sceneListView = (ListView) findViewById(R.id.scene_list_view);
		failLayout = findViewById(R.id.fail_layout);
		// The three fail views are looked up inside failLayout, not in the whole content view.
		failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
		failTitle = (TextView) failLayout.findViewById(R.id.tv_loading_fail_title);
		failContent = (TextView) failLayout.findViewById(R.id.tv_loading_fail_content);
	}

	@Override
	protected void setListener() {
		failLayout.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);
		// Rows index sceneList directly, so position must match the list the adapter is showing.
		sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Switch mode asks on or off through a dialog first; execute mode builds the
				// action at once.
				if (isSwitch) {
					showSwitchMenu(position);
				} else {
					//区分是添加还是编辑联动动作组中的联动
                    if(editPosition==-1){
                        //添加到列表中去
                        SmartSceneAction action=new SmartSceneAction();
                        action.setType(2);//联动场景类型为2
                        action.setRid(sceneList.get(position).getRid());
                        action.setSceneName(sceneList.get(position).getName());
                        //如果前面一条动作数据为延时类型那么延时的时间值也依附到场景联动动作上去
                        if(SmartSceneAddActivity.actions.size()-1>-1&&SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size()-1).getType()==0){
                            action.setDelay(SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size()-1).getDelay());
                        }
                        SmartSceneAddActivity.actions.add(action);
                    }else{
                        //编辑动作组中这条联动,数据更新
                        SmartSceneAction action=SmartSceneAddActivity.actions.get(editPosition);
                        action.setType(2);//联动场景类型为2
                        action.setRid(sceneList.get(position).getRid());
                        action.setSceneName(sceneList.get(position).getName());
                    }
                    //通知联动添加界面更新
                    HandlerRegistry.sendMsg(10049,Integer.valueOf(2));
                    //返回联动添加界面
                    finish();
				}
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		titleView7.setText(R.string.smart_scene_action_scene_title);
		// The defaults equal the field starting values, so a missing extra keeps add mode and
		// switch mode.
		editPosition=getIntent().getIntExtra("position",editPosition);
		isSwitch=getIntent().getBooleanExtra("isSwitchOrExecute",isSwitch);
		failLayout.setVisibility(View.GONE);
		failImage.setImageResource(R.drawable.icon_face_data);
		// The adapter keeps this same list object, so changing sceneList and calling
		// notifyDataSetChanged is enough to redraw.
		sceneList = new ArrayList<>();
		adapter = new SceneListAdapter(this, sceneList);
		sceneListView.setAdapter(adapter);
		// Load-more stays off until dispatchMessage has dealt with a page.
		refreshLayout.setCanPullUp(false);//刚进入禁止上拉加载
		refreshLayout.autoRefresh();//进入传递自动加载第一页数据
	}

	@Override
	public void onClick(View v) {
		// The check on failContent makes the tap work only for the load-failure layout, not for
		// the empty-list hint, which hides failContent.
		if (v.getId() == R.id.fail_layout && failContent.getVisibility() == View.VISIBLE) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
				return;
			}
			if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
				return;
			}
			loadScenes();
		}
	}

	/**
	 * 显示开关的弹出菜单
	 */
	private void showSwitchMenu(final int position) {
		// Builds a list dialog from R.array.switch_menu; the row picked arrives as which in the
		// listener below.
		final CommonDialog dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_LIST);
		dialog.setTitle(R.string.switch_title);
		dialog.setItems(getResources().getStringArray(R.array.switch_menu));
		dialog.show();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// The dialog is closed before the action is built, since the activity finishes
				// right after.
				dialog.dismiss();
				//区分是添加还是编辑联动动作组中的联动
				if(editPosition==-1){
					//添加到列表中去
					SmartSceneAction action=new SmartSceneAction();
					action.setType(1);//联动类型为1开关类型
					action.setRid(sceneList.get(position).getRid());
					action.setSceneStatus(1-which);//0是开,所以用1-0就是1用1-1就是0
					action.setSceneName(sceneList.get(position).getName());
					//如果前面一条动作数据为延时类型那么延时的时间值也依附到场景联动动作上去
					if(SmartSceneAddActivity.actions.size()-1>-1&&SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size()-1).getType()==0){
						action.setDelay(SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size()-1).getDelay());
					}
					SmartSceneAddActivity.actions.add(action);
				}else{
					//编辑动作组中这条联动,数据更新
					SmartSceneAction action=SmartSceneAddActivity.actions.get(editPosition);
					action.setType(1);//联动类型为1开关类型
					action.setRid(sceneList.get(position).getRid());
					action.setSceneStatus(1-which);//0是开,所以用1-0就是1用1-1就是0
					action.setSceneName(sceneList.get(position).getName());
				}
				//通知联动添加界面更新
				HandlerRegistry.sendMsg(10049,Integer.valueOf(2));
				//返回联动添加界面
				finish();
			}
		});
	}

	/**
	 * Both checks show the failure layout and a toast instead of asking the server.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout view) {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			showRefreshFailure();
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
			return;
		}
		if (!MachtalkSDK.getMessageManager().isServerConnected()) {
			showRefreshFailure();
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
			return;
		}
		// Reset before loading so that dispatchMessage treats the reply as the first page and
		// clears the old rows.
		pageIndex = 1;
		loadScenes();
	}

	/**
	 * Hides the list but keeps sceneList as it is, and ends the refresh with the same code used
	 * for a failed first page.
	 */
	private void showRefreshFailure() {
		sceneListView.setVisibility(View.GONE);
		failLayout.setVisibility(View.VISIBLE);
		failImage.setImageResource(R.drawable.icon_face_data);
		failTitle.setText(R.string.load_data_fail);
		failContent.setVisibility(View.VISIBLE);
		refreshLayout.refreshFinish(1);
	}

	/**
	 * 查询场景列表
	 */
	private void loadScenes() {
		ServerRequests.getSmartScenesByOrder(isSwitch,pageIndex,pageSize);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout view) {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			showLoadMoreFailure();
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
			return;
		}

		if (!MachtalkSDK.getMessageManager().isServerConnected()) {
			showLoadMoreFailure();
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
			return;
		}
		//如果用户已经上拉加载全部数据那么提示所有数据已经加载完成
		if(total==sceneList.size()){
			view.loadMoreFinish(2);
			return;
		}
		loadScenes();
	}
	
	/**
	 * Unlike showRefreshFailure, this keeps the rows already loaded visible and only ends the
	 * load-more.
	 */
	private void showLoadMoreFailure() {
		sceneListView.setVisibility(View.VISIBLE);
		failLayout.setVisibility(View.GONE);
		failImage.setImageResource(R.drawable.icon_face_data);
		failTitle.setText(R.string.load_data_fail);
		failContent.setVisibility(View.VISIBLE);
		refreshLayout.loadMoreFinish(1);
	}

	/**
	 * Draws each scene as its name, an icon for its first condition, and up to three action icons
	 * plus a "more" icon.
	 */
	private class SceneListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<SmartScene> scenes;
		/**
		 * Inset in pixels used only for device or group images; other icon types reset it to 0
		 * because row views are reused.
		 */
		private int padding = 12;

		public SceneListAdapter(Context context, ArrayList<SmartScene> scenes) {
			this.context = context;
			this.scenes = scenes;
		}

		@Override
		public int getCount() {
			return scenes != null ? scenes.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its ViewHolder when one is passed in, so the child views
			// are looked up only once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_action_scene, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.item_scene_list_title_tv);
				holder.conditionIcon = (ImageView) convertView.findViewById(R.id.item_scene_list_condition_iv);
				holder.result1Icon = (ImageView) convertView.findViewById(R.id.item_scene_list_result1_iv);
				holder.result2Icon = (ImageView) convertView.findViewById(R.id.item_scene_list_result2_iv);
				holder.result3Icon = (ImageView) convertView.findViewById(R.id.item_scene_list_result3_iv);
				holder.moreIcon = (ImageView) convertView.findViewById(R.id.item_scene_list_more_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SmartScene scene = scenes.get(position);
			holder.titleView.setText(scene.getName());
			setConditionIcon(holder.conditionIcon, scene.getSceneFroms());
			setResultIcons(holder.result1Icon, holder.result2Icon, holder.result3Icon, holder.moreIcon, scene
					.getSceneTos());
			return convertView;
		}

		private class ViewHolder {
			private TextView titleView;
			private ImageView conditionIcon;
			private ImageView result1Icon;
			private ImageView result2Icon;
			private ImageView result3Icon;
			private ImageView moreIcon;
		}

		/**
		 * Uses only the first condition, so a scene with several conditions shows just one icon.
		 * Padding is cleared first in case a reused view still has the type 4 inset.
		 */
		private void setConditionIcon(ImageView conditionIcon, List<SmartSceneCondition> froms) {
			conditionIcon.setPadding(0, 0, 0, 0);
			//场景的条件是空的
			if (froms == null || froms.size() == 0) {
				conditionIcon.setImageResource(R.drawable.scene_device_bg);
				Logger.d(logTag, "======判断得到的如果条件要展示的图片有误1");
				return;
			}
			//获取到第一个条件的Type
			if (froms.get(0).getType() == 0) {
				conditionIcon.setImageResource(R.drawable.scene_manual);
			} else if (froms.get(0).getType() == 1) {
				conditionIcon.setImageResource(R.drawable.scene_timing);
			} else if (froms.get(0).getType() == 2) {
				conditionIcon.setImageResource(R.drawable.scene_pm);
			} else if (froms.get(0).getType() == 3) {
				conditionIcon.setImageResource(R.drawable.scene_weather);
			} else if (froms.get(0).getType() == 4) {
				// The device ID comes before the group ID; if a device ID is set but no device or
				// cached bitmap is found, the group ID is not tried and the file ID is loaded
				// instead.
				conditionIcon.setPadding(padding, padding, padding, padding);
				if (froms.get(0).getDeviceId() != null) {
					BaseDevice device = DeviceManager2.getInstance().findDeviceById(froms.get(0).getDeviceId());
					if (device != null) {
						Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), true);
						if (bitmap != null) {
							conditionIcon.setImageBitmap(bitmap);
							return;
						}
					}
				} else if (froms.get(0).getGid() != null) {
					Bitmap bitmap = AvatarCache.getBitmap(froms.get(0).getGid(), true);
					if (bitmap != null) {
						conditionIcon.setImageBitmap(bitmap);
						return;
					}
				}
				loadIcon(conditionIcon, froms.get(0).getFileId());
			} else {
				conditionIcon.setImageResource(R.drawable.scene_device_bg);
				Logger.d(logTag, "======判断得到的如果条件要展示的图片有误2");
			}
		}

		/**
		 * result4Icon is the "more" marker. Every icon is hidden and its padding cleared first, so
		 * a reused row never keeps icons from an earlier scene.
		 */
		private void setResultIcons(ImageView result1Icon, ImageView result2Icon,
				ImageView result3Icon, ImageView result4Icon,
				List<SmartSceneAction> tos) {
			ImageView[] icons = new ImageView[] { result1Icon, result2Icon, result3Icon };
			for (int i = 0; i < icons.length; i++) {
				icons[i].setPadding(0, 0, 0, 0);
			}
			for (int i = 0; i < icons.length; i++) {
				icons[i].setVisibility(View.GONE);
			}
			result4Icon.setVisibility(View.GONE);
			//空的
			if (tos == null || tos.size() == 0) {
				return;
			}
			// Capped at three; e.g. 5 actions show the first three icons plus the more icon, and 2
			// actions show two icons only.
			int showCount = tos.size();
			if (showCount > 3) {
				showCount = 3;
				result4Icon.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < showCount; i++) {
				icons[i].setVisibility(View.VISIBLE);
				if (tos.get(i).getType() == 1) {
					icons[i].setImageResource(R.drawable.scene_switch_linkage);
				} else if (tos.get(i).getType() == 2) {
					icons[i].setImageResource(R.drawable.scene_execute_linkage);
				} else if (tos.get(i).getType() == 3) {
					icons[i].setImageResource(R.drawable.scene_phone);
				} else if (tos.get(i).getType() == 4) {
					icons[i].setPadding(padding, padding, padding, padding);
					if (tos.get(i).getDeviceId() != null) {
						BaseDevice device = DeviceManager2.getInstance().findDeviceById(tos.get(i).getDeviceId());
						if (device != null) {
							Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), true);
							if (bitmap != null) {
								icons[i].setImageBitmap(bitmap);
								continue;
							}
						}
					} else if (tos.get(i).getGid() != null) {
						Bitmap bitmap = AvatarCache.getBitmap(tos.get(i).getGid(), true);
						if (bitmap != null) {
							icons[i].setImageBitmap(bitmap);
							continue;
						}
					}
					//如果其他情况都不满足那么优先读取云对象进行加载
					loadIcon(icons[i], tos.get(i).getFileId());
				} else {
					icons[i].setImageResource(R.drawable.scene_device_bg);
					Logger.d(logTag, "======判断得到的那么结果要展示的图片有误");
				}
			}
		}

		/**
		 * Loads the image for objectId into icon, using scene_device_bg as the placeholder image.
		 */
		private void loadIcon(ImageView icon, String objectId) {
			ImageLoader.showImageOrPlaceholder(icon, objectId, R.drawable.scene_device_bg);
		}
	}

}
