/*
 * Shows who is bound to one device: the host in a header and every other user in a list, with
 * menus to unbind a user or hand the host role to them. processLogic reads the device id from the
 * intent and requests the user list, and every server reply comes back through dispatchMessage by
 * message code. The handlers update the shared users list, which the adapter holds by the same
 * reference, and then call refreshView to pick the loading, failed or normal layout. Row clicks
 * record selectedPosition, and the unbind and transfer results later act on that index.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.EnumData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUsersActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 日志打印TAG
	 */
	private static final String TAG = DeviceUsersActivity.class
			.getSimpleName();

	/**
	 * Header view that opens the host help page when tapped.
	 */
	private View hostFlagView;
	private View headPhoto;
	private TextView hostName; // 主容器号
	private ListView userList;
	private ImageView failImage; // 失败后显示的图片
	private View normalLayout; // 正常的布局对象
	private View loadingFailView;
	private View loadingProgress;
	private View exceptionLayout; // 异常状态(如无数据)
	private View cannotVisitView;// 提示无权限查看其他设备
	private String deviceId;
	private UserListAdapter adapter;
	/**
	 * Non-host users; null until the first successful fetch, and refreshView treats null as
	 * "nothing loaded yet".
	 */
	private List<User> users;
	/**
	 * Host taken out of the fetched list; after a transfer it is put back into the list in the new
	 * host's place.
	 */
	private User hostUser;
	// 标志获取绑定用户列表中
	private boolean loading = false;
	/**
	 * Set only by a retry from the failure view, so a failed first fetch shows the failure layout
	 * without a toast, while a failed retry also shows the server's message.
	 */
	private boolean loadFailed = false;
	/**
	 * Maps an avatar's cache name to the view waiting for it, so a finished download (code 1031)
	 * can be drawn into the right view.
	 */
	private Map<String, View> avatarViews = new HashMap<String, View>();
	/**
	 * Row index whose menu was opened last; the unbind and transfer handlers use it to find the
	 * affected user.
	 */
	private int selectedPosition;

	@Override
	protected void dispatchMessage(Message msg) {
		// Codes come in pairs of success and failure for the same request, routed to one handler
		// with a boolean flag.
		switch (msg.what) {
		case 1031:
			// msg.obj holds the cache name the avatar was registered under; if no view waits for
			// it, the image is ignored.
			View imageView = avatarViews.get((String) msg.obj);
			if (imageView != null) {
				CommonUtils.setBackgroundCompat(imageView,
						ImageFileHelper.loadCachedDrawable(null,
								(String) msg.obj));
			}
			break;
		case 2056:
			handleUserList(msg, true);
			break;
		case 2057:
			handleUserList(msg, false);
			break;
		case 2058:
			handleTransferResult(msg, true);
			break;
		case 2059:
			handleTransferResult(msg, false);
			break;
		case 3030:
			handleUnbindResult(msg, true);
			break;
		case 3031:
			handleUnbindResult(msg, false);
			break;
		case 9017:
			onDeviceEvent(msg);
			break;
		case 9018:// 设备被删除或重置，返回设备列表页面
			onDeviceEvent(msg);
			break;
		case 1007:
		case 1010:
		case 1011:
			// These codes close the dialog only while AppGlobals.isPaused is true; otherwise they
			// are ignored.
			if (AppGlobals.isPaused) {// 在当前页面时不处理这些消息
				closeDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * msg.obj is a message id that is looked up through MsgUtil; events without a stored message,
	 * or before deviceId is known, are ignored.
	 */
	protected void onDeviceEvent(Message msg) {
		if (msg.obj instanceof String) {
			Msg msgObj = MsgUtil.findMsgById((String) msg.obj);
			if (msgObj != null && deviceId != null) {
				String officialID = msgObj.getOfficialId();
				// A bind or transfer may change who is in the list or who is host, so the whole
				// list is fetched again.
				if ("bind".equals(officialID) || "transfer".equals(officialID)) {
					Logger.info(TAG,
							"device users changed, request device list again");
					ServerRequests.getDeviceUsers(deviceId);
				} else if ("reset".equals(officialID)
						|| "unbind".equals(officialID)) {
					// A reset or unbind of some other device is ignored; only this device closes
					// the page.
					if (deviceId.equals(msgObj.getDeviceId())) {
						Logger.info(TAG,
								"device has been deleted by host, finish");
						finish();
					}
				}
			}
		}
	}

	/**
	 * On success msg.obj is taken as the full user list, host included; a null result leaves the
	 * previous view state unchanged.
	 */
	protected void handleUserList(Message msg, boolean success) {
		if (success) {
			if (msg.obj != null) {
				users = (List<User>) msg.obj;
				// The list is shown when AvatarCache.isEmpty returns true; otherwise it is hidden
				// and the no-permission notice is shown instead.
				if (AvatarCache.isEmpty(users)) {
					userList.setVisibility(View.VISIBLE);
					//已撤销主容器不能查看其他客户端 提示语影藏
					cannotVisitView.setVisibility(View.GONE);
				} else {
					userList.setVisibility(View.GONE);
					cannotVisitView.setVisibility(View.VISIBLE);
				}
				for (User user : users) {
					// A host value of 1 marks the host; only the first such user is used.
					if (user.getHost() == 1) {
						hostUser = user;
						String photo = user.getAvatar();
						// 设置头像
						if (!TextUtils.isEmpty(photo)) {
							// The cache name is the text between the last slash and the last dot,
							// so "img/p123.jpg" gives "p123". With no dot, lastIndexOf2 is -1 and
							// is below lastIndexOf1, so the default icon is used; a dot before the
							// last slash gives the same result.
							int lastIndexOf1 = photo.lastIndexOf("/") + 1;
							int lastIndexOf2 = photo.lastIndexOf(".");
							if (lastIndexOf1 >= lastIndexOf2) {
								CommonUtils
										.setBackgroundCompat(
												headPhoto,
												getResources()
														.getDrawable(
																R.drawable.me_ic_login));
							} else {
								int lastIndexOf = photo.lastIndexOf("/") + 1;
								String name = photo.substring(lastIndexOf,
										photo.lastIndexOf("."));
								// Not cached yet: the view is registered under the name and the
								// download is started, and case 1031 draws it when the download
								// ends.
								if (!ImageFileHelper.hasFile(name)) {
									avatarViews.put(name, headPhoto);
									ServerRequests.downloadAvatar(photo);
								} else {
									CommonUtils.setBackgroundCompat(
											headPhoto,
											ImageFileHelper.loadCachedDrawable(
													null, name));
								}
							}
						} else {
							CommonUtils.setBackgroundCompat(headPhoto,
									getResources().getDrawable(
											R.drawable.me_ic_login));
						}
						String nickname = user.getNickname();
						if (TextUtils.isEmpty(nickname)) {
							nickname = user.getTelephone();
						}
						hostName.setText(nickname);
						// The host is removed so only other users appear as rows; the break right
						// after it keeps the for-each loop from advancing over the changed list.
						users.remove(user);
						break;
					}
				}
				// The adapter is made once and later only refreshed; true makes the operation
				// buttons visible.
				if (adapter == null) {
					adapter = new UserListAdapter(users);
					userList.setAdapter(adapter);
				} else {
					adapter.updateUsers(users, true);
				}
				loading = false;
				refreshView();
			}
		} else {
			Logger.info(TAG, "get user list error:" + msg.obj);
			loading = false;
			refreshView();
			if (loadFailed) {
				CommonUtils.showShortToast((String) msg.obj);
			}
		}
	}

	/**
	 * Removes the row at selectedPosition, so that index must still point at the user who was
	 * confirmed in the unbind dialog.
	 */
	protected void handleUnbindResult(Message msg, boolean success) {
		if (success) {
			CommonUtils.showShortToast(this,
					R.string.tip_unbind_client_success);
			if (users != null) {
				users.remove(selectedPosition);
				adapter.updateUsers(users, true);
			}
		} else {
			closeDialog();
			String desc = (String) msg.obj;
			if (desc != null) {
				CommonUtils.showShortToast(desc);
			}
		}
	}

	/**
	 * On success this device marks itself as no longer host, shows the chosen user as host and
	 * puts the former host into that user's row.
	 */
	protected void handleTransferResult(Message msg, boolean success) {
		if (success) {
			closeDialog();
			CommonUtils.showShortToast(R.string.tip_transfer_success);
			BaseDevice device = DeviceManager2.getInstance().findDeviceById(
					deviceId);
			if (device != null) {
				device.setHost(false);
				User newHost = users.get(selectedPosition);
				if (newHost != null) {
					showHostUser(newHost);
					// Example: rows [A, B, C], B selected, former host H. Inserting gives [A, H,
					// B, C], then the uid loop removes B, leaving [A, H, C].
					users.add(selectedPosition, hostUser);
					for (int i = 0; i < users.size(); i++) {
						if (users.get(i).getUid().equals(newHost.getUid())) {
							users.remove(i);
							break;
						}
					}
					// false hides every row's operation button, because this device has just
					// stopped being the host.
					adapter.updateUsers(users, false);
				}
			}
		} else {
			closeDialog();
			String desc = (String) msg.obj;
			if (desc != null) {
				CommonUtils.showShortToast(desc);
			}
		}
	}

	/**
	 * Unlike the list code, this takes the text after the last slash up to a later dot, or to the
	 * end when there is none ("img/p7" gives "p7"), and it draws only from the cache, with no
	 * download.
	 */
	private void showHostUser(User host) {
		hostName.setText(host.getNickname());
		String avatar = host.getAvatar();
		if (!TextUtils.isEmpty(avatar)) {
			int dot = avatar.lastIndexOf(".");
			String lastStr = avatar.substring(avatar.lastIndexOf("/") + 1,
					dot > avatar.lastIndexOf("/") ? dot : avatar.length());
			CommonUtils.setBackgroundCompat(headPhoto,
					ImageFileHelper.loadCachedDrawable(null, lastStr));
		} else {
			CommonUtils.setBackgroundCompat(headPhoto,
					getResources().getDrawable(R.drawable.me_ic_login));
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_users);
	}

	@Override
	protected void processLogic() throws Exception {
		// 设置标题名称
		titleView.setText(R.string.title_device_users);
		failImage.setImageResource(R.drawable.icon_face_data);
		// Id of the device whose users are listed; with no "did" extra no request is sent.
		deviceId = getIntent().getStringExtra("did");
		if (deviceId != null) {
			loadFailed = false;
			ServerRequests.getDeviceUsers(deviceId);
		}
		// Set after the request so refreshView shows the spinner until a reply arrives.
		loading = true;
		refreshView();
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		hostFlagView = findViewById(R.id.host_flag);
		headPhoto = findViewById(R.id.head_photo);
		hostName = (TextView) findViewById(R.id.host_name);
		userList = (ListView) findViewById(R.id.user_list);
		cannotVisitView = findViewById(R.id.txt_cannot_visit_others);
		normalLayout = findViewById(R.id.normal_layout);
		loadingFailView = findViewById(R.id.loading_fail);
		loadingProgress = findViewById(R.id.loading_progress);
		exceptionLayout = findViewById(R.id.exception_layout);
		failImage = (ImageView) findViewById(R.id.fail_img);
	}

	@Override
	protected void setListener() {
		hostFlagView.setOnClickListener(this);
		loadingFailView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores this page in the shared ViewGlobal context each time it comes to the front.
		ViewGlobal.appContext = this;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.host_flag) {
			Intent intent = PageIntents.createIntent("app_host_help");
			context.startActivity(intent);
		} else if (id == R.id.loading_fail) {
			if (deviceId != null) {
				loadFailed = true;
				loading = true;
				ServerRequests.getDeviceUsers(deviceId);
			}
			refreshView();
		}
	}
	
	@Override
	protected void onDestroy() {
		Logger.debug(TAG,"主容器正常销毁");
		// Releases the shared controller and any open shared dialog before the activity is torn
		// down.
		ViewGlobal.getInstance().releaseController();
		ViewGlobal.getInstance().dismissDialog();
		super.onDestroy();
	}
	
	/**
	 * Lists the non-host users and holds the same List instance as the activity, so edits made by
	 * the handlers show up after updateUsers.
	 */
	private class UserListAdapter extends BaseAdapter {

		class ViewHolder {
			public TextView nameView;
			public ImageView operFlagView;
			public View avatarView;
		}

		private List<User> users;
		/**
		 * Visibility of every row's operation button; it is switched only through updateUsers.
		 */
		private boolean showOperFlag = true;
		private Handler handler = new Handler();

		public UserListAdapter(List<User> users) {
			this.users = users;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id because rows have no stable numeric key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// Builds the row and caches its child views in a ViewHolder tag only for new rows;
			// recycled rows reuse the tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.user_list_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.user_name);
				viewHolder.operFlagView = (ImageView) convertView
						.findViewById(R.id.oper_flag);
				viewHolder.avatarView = convertView
						.findViewById(R.id.head_photo);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			User user = users.get(position);
			// Shows the nickname, falling back to the phone number when the nickname is empty.
			String name = user.getTelephone();
			final String userId = user.getUid();
			String nickname = user.getNickname();
			if (!TextUtils.isEmpty(nickname)) {
				name = nickname;
			}
			
			viewHolder.nameView.setText(name);
			final String fName = name;
			viewHolder.operFlagView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Records the row before opening the menu; the unbind and transfer handlers
					// later read this index.
					selectedPosition = position;
					showOperMenu(userId, fName, viewHolder.operFlagView);					
				} 
			});
			if (showOperFlag) {
				viewHolder.operFlagView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row layout unchanged while the button is
				// hidden.
				viewHolder.operFlagView.setVisibility(View.INVISIBLE);
			}

			// A recycled row may still be registered for another user's avatar; removing that
			// entry stops a late download from drawing the wrong face into this row.
			avatarViews.values().remove(viewHolder.avatarView);
			String avatar = user.getAvatar();
			if (!TextUtils.isEmpty(avatar)) {
				// Same cache-name rule as the host header: "img/p123.jpg" gives "p123", and a path
				// without a usable dot gets the default icon.
				int lastIndexOf1 = avatar.lastIndexOf("/") + 1;
				int lastIndexOf2 = avatar.lastIndexOf(".");
				if (lastIndexOf1 >= lastIndexOf2) {
					CommonUtils.setBackgroundCompat(
							viewHolder.avatarView,
							getResources().getDrawable(
									R.drawable.me_ic_login));
				} else {
					int lastIndexOf = avatar.lastIndexOf("/") + 1;
					String id = avatar.substring(lastIndexOf,
							avatar.lastIndexOf("."));
					if (!ImageFileHelper.hasFile(id)) {
						avatarViews.put(id, viewHolder.avatarView);
						ServerRequests.downloadAvatar(avatar);
					} else {
						CommonUtils.setBackgroundCompat(
								viewHolder.avatarView, ImageFileHelper
										.loadCachedDrawable(null, id));
					}
				}
			} else {
				CommonUtils.setBackgroundCompat(viewHolder.avatarView,
						getResources().getDrawable(R.drawable.me_ic_login));
			}

			return convertView;
		}

		public void updateUsers(List<User> users, boolean showOperFlag) {
			this.users = users;
			this.showOperFlag = showOperFlag;
			notifyDataSetChanged();
		}

		private void postDrawable(final View view, final Drawable result) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					CommonUtils.setBackgroundCompat(view, result);
				}
			});
		}

	}

	@SuppressLint("NewApi")
	private void showOperMenu(final String userId, final String userName, View view) {
		// Network and server connection are both checked before the menu opens, so no request is
		// started while offline.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
			return;
		}
		if (!MachtalkSDK.getMessageManager()
				.isServerConnected()) {
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
			return;
		}
		PopupMenu pop = null;
		// The PopupMenu constructor that takes a gravity exists only from API 19; older systems
		// use the two-argument form.
		if (Build.VERSION.SDK_INT < 19) {
			pop = new PopupMenu(this, view);
		} else {
			pop = new PopupMenu(this, view, Gravity.BOTTOM);
		}
		pop.inflate(R.menu.host_oper_menu);
		pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.cmd_transfer_host) {
					showTransferDialog(userId, userName);
				} else if (itemId == R.id.cmd_unbind_user) {
					showUnbindDialog(userId, userName);
				}
				return true;
			}
		});
		pop.show();

	}

	private void showUnbindDialog(final String userId, String userName) {
		// Assigns the inherited dialog field, so closeDialog in the result handlers closes this
		// dialog.
		dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		dialog.setTitle(R.string.cmd_unbind_user);
		dialog.setContent(getString(R.string.tip_delete_client, userName));
		dialog.setConfirmButton(null, new ClickCallback() {

			@Override
			public void onAction() {
				ServerRequests.unbindDevice(deviceId,
						EnumData.UnbindType.HOST_UNBIND_CLIENT, userId);
			}
		});
		dialog.show();
	}

	private void showTransferDialog(final String userId, String userName) {
		dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		dialog.setTitle(R.string.cmd_transfer_host);
		dialog.setContent(getString(R.string.tip_transfer_host, userName));
		dialog.setConfirmButton(null, new ClickCallback() {

			@Override
			public void onAction() {
				// After sending, the dialog is replaced with a progress message that
				// handleTransferResult closes.
				ServerRequests.transferHost(deviceId, userId);
				dialog = EngineFactory.getEngine(DeviceUsersActivity.this);
				dialog.setContent(getString(R.string.transfering));
				dialog.show();
			}
		});
		dialog.show();
	}

	/**
	 * The animation is stopped first so it is never started twice; it restarts only while no list
	 * exists and a load is running.
	 */
	private void refreshView() {
		LoadingAnimator.stopLoading(loadingProgress);
		if (users == null) {
			if (loading) {
				LoadingAnimator.startLoading(loadingProgress);
				loadingProgress.setVisibility(View.VISIBLE);
				loadingFailView.setVisibility(View.GONE);
			} else {
				loadingProgress.setVisibility(View.GONE);
				loadingFailView.setVisibility(View.VISIBLE);
			}
			exceptionLayout.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.GONE);
		} else {
			exceptionLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.VISIBLE);
		}
	}
	
}
