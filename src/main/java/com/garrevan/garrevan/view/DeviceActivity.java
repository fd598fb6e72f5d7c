/*
 * Shows the control page for one device, looked up by the deviceId intent extra, and reacts to
 * app-wide numeric messages routed into handleMsg. processLogic finds the device and shows the
 * loading layout. The first window focus then builds the device view inside containerLayout,
 * initialises it with any cached status, and tints the status bar from the view's background.
 * Messages open related pages, show rename, delete and host-transfer dialogs, toggle the offline
 * banner, and close the page through exit(), whose delayed teardown releases shared view state and
 * clears AppGlobals.deviceId.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.core.CommonDialog.EditDialog;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.garrevan.adapter.DeviceStateHandler;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.EnumData;

import java.util.List;

public class DeviceActivity extends BaseContainer {
	private static final String TAG = DeviceActivity.class.getSimpleName();
	//container layout
	private FrameLayout containerLayout = null;
	//offline status layout
	private View offlineStatusLayout;
	//loading layout
	private View loadingLayout;
	/**
	 * Holds whichever rename, delete or host-transfer dialog was shown last; the confirm callbacks
	 * read it back, so it is reassigned before each show.
	 */
	private CommonDialog actionDialog;
	protected BaseDevice device = null;
	/**
	 * Built lazily on the first window focus; while it stays null, onWindowFocusChanged tries the
	 * build again on the next focus gain.
	 */
	private DeviceView deviceView = null;
	/**
	 * Counts user-list requests for the delete flow. It starts at 1, and failed results send the
	 * request again while it is 3 or less, so at most three retries (1→2→3→4) happen before the
	 * error toast. Only handleUserListResult changes it, and nothing resets it while the activity
	 * lives.
	 */
	private int queryRetryCount = 1;
	private ShareManager shareManager;
	/**
	 * Set when the delete menu action runs and cleared once a user-list result is acted on, so
	 * user-list messages that arrive with no pending delete request are ignored.
	 */
	private boolean awaitingUserList = false;
	
	/**
	 * Creation timestamp; exit() compares against it to keep the page alive for at least one
	 * second.
	 */
	private long createTime = System.currentTimeMillis();
	
	/**
	 * 1021 runs onExitForceMessage only, so exit() is called once.
	 */
	@Override
	protected void handleMsg(Message msg) {
		// msg.obj carries a payload that depends on the case: a device id string, a message id, a
		// tip string or a user list.
		switch (msg.what) {
			case 1021:
				onExitForceMessage(msg);
				break;
			case 1001:
				onExitMessage(msg);
				break;			
			case 1011:
				onUpdateMessage(msg);
				break;
			case 1010:
				onRefreshMessage(msg);
				break;
			case 1007:
				dismissLoadingIfNeeded(msg);
				break;
			case 3003:
				onDeviceUnbound(msg, true);
				break;
				
			// Opens the about page only when a device is loaded; msg.obj, when present, is passed
			// through as the attr extra.
			case 2039:
				if(device != null) {
					Intent aboutIntent = PageIntents.createIntent("app_device_about");
					if(msg.obj != null) {
						aboutIntent.putExtra("attr", msg.obj.toString());
					}
					aboutIntent.putExtra("deviceId", device.getDeviceId());
					this.startActivity(aboutIntent);
				}
				break;
				
			case 2035:
				showRenameDialog(device);
				break;
				
			case 2036:				
				// Devices with a custom pid go straight to the delete confirmation. Others first
				// fetch the user list, so handleUserListResult can choose between delete and host
				// transfer. The pending flag is set in both branches.
				if (device.hasCustomPid()) {
					showDeleteDialog(device);
				} else {
					ServerRequests.getDeviceUsers(device.getDeviceId());
				}
				awaitingUserList = true;
				break;
				
			case 2037:
				openRebindGuide(device);
				break;
				
			case 2056:
				handleUserListResult(msg, true);
				break;
			case 2057:
				handleUserListResult(msg, false);
				break;
				
			case 2011:
				dismissDialogOnResult(msg, true);
				break;
			case 2012:
				dismissDialogOnResult(msg, false);
				break;
				
			case 9001:
				showOfflineStatusIfNeeded(msg);
				break;
				
			case 2005:
				hideOfflineStatus(msg);
				break;
			case 2006:
				showOfflineStatus(msg);
				break;
				
			case 9032:
				handleDialogResult(msg, true);
				break;
			case 9033:
				handleDialogResult(msg, false);
				break;
				
			case 2033:
				// msg.obj is cast to String and used as the device id that filters the message
				// list.
				Intent msgIntent = PageIntents.createIntent("app_msg_list");
				msgIntent.putExtra("msgType", "typeDevice");
				msgIntent.putExtra("deviceId", (String)msg.obj);
				startActivity(msgIntent);
				break;
				
			case 2032:
				Intent shareIntent = PageIntents.createIntent("app_share_device");
				shareIntent.putExtra("deviceId", (String)msg.obj);
				startActivity(shareIntent);
				break;
				
			case 2034:
				// A new ShareManager is built for each request and kept in the field so exit() can
				// close its web view.
				shareManager = new ShareManager(this);	
				shareManager.initPlatforms();
				setupShare(shareManager);
				shareManager.showShareBoard();
				break;
				
			case 2062:
				openDeviceTypeMatch(msg);
				break;
				
			case 2055:
				// Opens the device users page, keyed by the did extra rather than deviceId.
				Intent iii = PageIntents.createIntent("app_device_users");
				iii.putExtra("did", device.getDeviceId());
				startActivity(iii);
				break;
					
			case 9017:
				onDeviceRemoved(msg);
				break;
			
			case 9018:
				onDeviceStatusChanged(msg);
				break;
				
			default:
				break;
		}
	}
	
	protected void handleDialogResult(Message msg, boolean succ) {
		// Both outcomes close the dialog; only a failure that carries a tip string in msg.obj also
		// shows a toast.
		if(succ) {
			closeDialog();
		} else {
			closeDialog();
			String tipStr = (String)msg.obj;
			if(tipStr != null) {
				CommonUtils.showShortToast(tipStr);
			}
		}
	}
	
	protected void hideOfflineStatus(Message msg) {
		// msg.obj is the id of the device the event refers to; events for other devices are
		// ignored.
		if(msg.obj != null && device != null && device.getDeviceId().equals(msg.obj)) {
			offlineStatusLayout.setVisibility(View.GONE);
		}
	}
	
	protected void showOfflineStatus(Message msg) {
		if(msg.obj != null && device != null && device.getDeviceId().equals(msg.obj)) {
			// The banner appears only when the device is offline on both LAN and cloud, so an
			// event while either link is up leaves it unchanged.
			if(!device.isLanOnline() && !device.isOnline()) {
				offlineStatusLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void handleUserListResult(Message msg, boolean succ) {
		if(succ) {
			Logger.info(TAG, "get user list success");
			// A result is used only while a delete request is pending, and the flag is cleared
			// first so a duplicate result does nothing.
			if(msg.obj != null && awaitingUserList) {
				awaitingUserList = false;
				@SuppressWarnings("unchecked")
				List<User> users = (List<User>)msg.obj;
				Logger.info(TAG, "检查当前用户是否设备的主人");
				if (AvatarCache.isEmpty(users) && users.size() != 1) {
					if (users.size() > 1) {
						// The full user list is passed on so the transfer dialog can offer the
						// non-host users.
						showTransferHostDialog(device, users);
					}
				} else {
					showDeleteDialog(device);
				}
			}
		} else {
			Logger.info(TAG, "get user list error:" + msg.obj);
			if(msg.obj != null && awaitingUserList) {
				// Gives up when the device id is unavailable or the retry budget is spent: it
				// clears the pending flag and shows msg.obj as the error text. Otherwise it sends
				// the same request again.
				if(device == null || device.getDeviceId() == null || queryRetryCount > 3) {
					awaitingUserList = false;
					CommonUtils.showShortToast((String)msg.obj);
				} else {
					queryRetryCount++;
					ServerRequests.getDeviceUsers(device.getDeviceId());
				}
			}
		}
	}
	
	protected void onDeviceRemoved(Message msg) {
		if(msg.obj instanceof String) {
			// msg.obj is a message id; the stored Msg supplies the affected device and the reason.
			Msg msgObj = MsgUtil.findMsgById((String)msg.obj);
			if(msgObj != null && device.getDeviceId().equals(msgObj.getDeviceId())) {//设备删除
				if("unbind".equals(msgObj.getOfficialId()) || "reset".equals(msgObj.getOfficialId())) {//如果设备被主人设备解绑
					Logger.info(TAG, "device has been deleted by host, finish");	
					// finish() is called directly, so this path skips the one-second minimum and
					// the delayed teardown in exit().
					finish();
				}
			}
		}
	}
	
	protected void onDeviceStatusChanged(Message msg) {
		if(msg.obj instanceof String) {
			Msg msgObj = MsgUtil.findMsgById((String)msg.obj);
			if(msgObj != null && device.getDeviceId().equals(msgObj.getDeviceId())) {
				// Only messages about this page's device refresh its device type.
				DeviceViewHelper.updateDeviceType(device.getDeviceId());
			}
		}
	}
	
	protected void openDeviceTypeMatch(Message message) {
		if(device != null) {
			Intent intent = PageIntents.createIntent("app_device_type_match");	
			// SINGLE_TOP reuses the match page when it is already on top instead of stacking
			// another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("deviceId", device.getDeviceId());
			startActivity(intent);
		}
	}
	
	protected void showOfflineStatusIfNeeded(Message message) {
		if(device != null && !device.isLanOnline() && !device.isOnline()) {
			offlineStatusLayout.setVisibility(View.VISIBLE);
		}
	}
	
	protected void dismissDialogOnResult(Message msg, boolean succ) {
		closeDialog();
	}
	
	protected void onDeviceUnbound(Message msg, boolean succ) {
		// msg.obj is the id of the unbound device; only an unbind of the device shown here closes
		// the page.
		if(device != null && device.getDeviceId().equals(msg.obj)) {
			exit();
		}
	}
	
	/**
	 * 退出消息
	 * @param msg
	 */
	protected void onExitMessage(Message msg) {
		exit();
	}
	
	protected void onExitForceMessage(Message msg) {
		exit();
	}
	
	/**
	 * 刷新消息
	 * @param msg
	 */
	protected void onRefreshMessage(Message msg) {
		dismissLoadingIfNeeded(msg);
	}
	
	/**
	 * 更新云窗
	 * @param msg
	 */
	protected void onUpdateMessage(Message msg) {
		dismissLoadingIfNeeded(msg);
	}
	
	protected void dismissLoadingIfNeeded(Message msg) {
		// The dialog is closed only while AppGlobals.isPaused is set; otherwise these messages do
		// nothing here.
		if(AppGlobals.isPaused) {
			closeDialog();
		}
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device);	
	}
	
	@Override
	protected void findViewById() {
		super.findViewById();
		containerLayout = (FrameLayout) findViewById(R.id.container_frame_layout);
		offlineStatusLayout = findViewById(R.id.offline_status_layout);
		loadingLayout = findViewById(R.id.loading_layout);
	}
	
	@Override
	protected void processLogic() throws Exception {
		// The deviceId extra must name a device known to DeviceManager2; otherwise the page
		// finishes immediately.
		String deviceId = getIntent().getStringExtra("deviceId");		
		device = DeviceManager2.getInstance().findDeviceById(deviceId);
		if(device == null) {
			Logger.debug(TAG, "未找到设备");
			finish();
		} else {
			// Until the first window focus builds the device view, the loading layout shows and
			// the status bar uses the default half-transparent color.
			offlineStatusLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
		}
	}
	
	/**
	 * Picks the status bar color from the first background found under the device view's root. It
	 * falls back to half_transparent whenever the view, its root or a color starting with '#' is
	 * missing.
	 */
	private void applyStatusBarColor() {
		if(deviceView != null && deviceView.getMainContainer() != null) {
			BaseView view = deviceView.getMainContainer().getRoot();
			if(view != null) {
				String color = findBackgroundColor(view);
				if(color != null && color.startsWith("#")) {
					if(color.contains(",")) {//渐变色
						// For a gradient such as "#FFFFFF,#000000", only the first stop is used.
						color = color.split(",")[0];
					}
					// A 7-character "#RRGGBB" value is parsed after the '#'. Any other length
					// skips three characters, so "#AARRGGBB" drops its alpha. For example,
					// "#FFFFFF" gives 0xFFFFFF, which is above 0xFFFFC8, so dark status bar icons
					// are used; "#FFFFC8" itself keeps the light ones.
					if(color.length() == 7) {
						int intColor = Integer.valueOf(color.substring(1), 16);
						if(intColor > 0xFFFFC8) {
							mImmersionBar.statusBarDarkFont(true);
						}
					} else {
						int intColor = Integer.valueOf(color.substring(3), 16);
						if(intColor > 0xFFFFC8) {
							mImmersionBar.statusBarDarkFont(true);
						}
					}
					Logger.info(TAG, "设备页面沉浸式状态栏颜色：" + color);
					mImmersionBar.fitsSystemWindows(true).statusBarColor(color).init();
				} else {
					mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
				}
			} else {
				mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
			}
		} else {
			mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
		}
	}
	
	/**
	 * Walks down the chain of first children and returns the first non-null getBkImg value, or
	 * null when it reaches a node with no children.
	 */
	private String findBackgroundColor(BaseView v) {
		if(v != null && v.getBkImg() != null) {
			return v.getBkImg();
		} else if(v.getChildren() != null && v.getChildren().size() > 0) {
			return findBackgroundColor(v.getChildren().get(0));
		} else {
			return null;
		}
	}
	
	private void setupShare(ShareManager shareManager) {
		if(device != null) {
			// The default text advertises the download page; devices whose category key is one of
			// the two listed here share the buy URL instead.
			String productModel = ProductCatalog.getInstance().getCategoryKey(device.getModelId());
			String name = device.getName();
			String shareUrl = ThirdPartyAppConfig.pageDownloadUrl;
			String text = getString(R.string.share_content_device, name, getResources().getString(R.string.download), shareUrl);
			if(productModel != null && (productModel.equals("300SCT007P01") || productModel.equals("300SCT007P04"))) {
				shareUrl = getResources().getString(R.string.buy_url);
				text = getString(R.string.share_content_device, name, getResources().getString(R.string.buy), shareUrl);
			}
			Logger.info(TAG, "device share content:" + text);
			shareManager.setShareText(text);
			shareManager.setShareTitle(getString(R.string.share_device_category, name));
			shareManager.setShareUrl(shareUrl);
			shareManager.setShareImageRes(R.drawable.ic_launcher_rectangular);
		}
	}
	
	private void showRenameDialog(final BaseDevice device) {
		actionDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT_INPUT);
		actionDialog.setTitle(getString(R.string.menu_edit));
		actionDialog.setContent(device.getName());
		((EditDialog)actionDialog).setMaxLength(40);
		CommonUtils.restrictInput(((EditDialog)actionDialog).getEditView(), 0);
		actionDialog.show();
		actionDialog.setConfirmButton(null, new ClickCallback() {
			
			@Override
			public void onAction() {
				String nickname = ((EditDialog)actionDialog).getEditView().getText().toString();
				if(AvatarCache.isEmpty(nickname) && (!AvatarCache.isEmpty(nickname) || !nickname.equals(device.getName()))) {
					CommonUtils.showShortToast(R.string.same_name_tip);
					actionDialog.setDismissOnConfirm(false);
					return;
				}
				// The rename is sent to the server and the dialog is allowed to close; the earlier
				// branch keeps the dialog open after showing the same-name tip.
				ServerRequests.renameDevice(device.getDeviceId(), nickname);
				actionDialog.setDismissOnConfirm(true);
			}
		});
	}
	
	private void showDeleteDialog(final BaseDevice device) {
		actionDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		actionDialog.setTitle(R.string.menu_del);
		actionDialog.setContent(getString(R.string.tip_del, device.getName()));
		actionDialog.show();
		
		actionDialog.setConfirmButton(null, new ClickCallback() {
					
			@Override
			public void onAction() {
				// Without a network connection, only a toast is shown and no unbind request is
				// sent.
				if(!NetworkUtil.isNetworkConnected(DeviceActivity.this)) {// 判断网络是否通畅
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
					return;
				}
				ServerRequests.unbindLocalDevice(device);
			}
		});
	}
	
	private void showTransferHostDialog(final BaseDevice device, final List<User> users) {
		actionDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		actionDialog.setTitle(R.string.menu_del);
		actionDialog.setContent(getString(R.string.host_delete_warn));
		actionDialog.show();
		
		// The cancel button, labelled go_tranfer, starts the transfer; picking a user then asks
		// for a final confirmation.
		actionDialog.setCancelButton(R.string.go_tranfer, new ClickCallback() {
					
			@Override
			public void onAction() {			
				//选择具体移交对象
				final String[] names = new String[users.size() - 1];
				final String[] userIds = new String[users.size() - 1];
				int index = 0;
				for(User u : users) {
					if(u.getHost() == 0) {
						names[index] = u.getNickname();
						userIds[index] = u.getUid();
						index++;
					}
				}
				// The inherited dialog field is reused for the list and then for the confirmation,
				// replacing each earlier dialog.
				dialog = EngineFactory.createEngine(DeviceActivity.this, EngineFactory.TYPE_LIST);
				dialog.setTitle(R.string.title_transfer_host_to);
				dialog.setItems(names);
				dialog.show();
				dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						dialog.dismiss();
						dialog = EngineFactory.createEngine(DeviceActivity.this, EngineFactory.TYPE_EDIT);
						dialog.setContent(getString(R.string.tip_tranfer_warn, names[position]));
						dialog.hideTitle();
						dialog.show();
						
						dialog.setConfirmButton(null, new ClickCallback() {
									
							@Override
							public void onAction() {
								if(!NetworkUtil.isNetworkConnected(DeviceActivity.this)) {// 判断网络是否通畅
									CommonUtils.showShortToast(R.string.tip_network_unavailable);
									return;
								}		
								// The chosen position indexes both arrays, which were filled in
								// the same order, so the uid matches the nickname shown.
								ServerRequests.unbindDevice(device.getDeviceId(), EnumData.UnbindType.HOST_UNBIND, userIds[position]);
							}
						});
					}
				});			
			}
		});
	}
	
	public void openRebindGuide(BaseDevice device) {
		Intent intent = PageIntents.createIntent("app_add_guide");
		// Opens the add guide in rebind mode, passing this device's id and model.
		intent.putExtra("bindDevice", "rebind");
		intent.putExtra("deviceId", device.getDeviceId());
		intent.putExtra("device_model", device.getModelId());
		intent.putExtra("oper_type", 3);
		startActivity(intent);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// The device view is built only once a device is loaded and the window has focus. Posting
    	// to a Handler runs the build after the current focus callback returns.
    	if(hasFocus && deviceView == null && device != null) {
    		new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Pending devices are not registered as the current device, and they also
						// skip the status queries and version check below.
						if(!device.isPending()) {
							AppGlobals.deviceId = device.getDeviceId();
						}
						deviceView = ViewManager.loadDeviceView(device);
						if(deviceView != null) {
							ScrollView scrollView = null;
							RelativeLayout rootView = new RelativeLayout(context);
							// With a smart bar, the device view sits in a scroll view with no
							// scroll bar; otherwise the root fills the container directly. Adding
							// at index 0 makes it the container's first child, so later children
							// draw over it.
							if(ViewManager.hasSmartBar()) {
								scrollView = new ScrollView(context);
								containerLayout.addView(scrollView, 0);
								ViewGroup.LayoutParams params = scrollView.getLayoutParams();
								params.width = ViewGroup.LayoutParams.MATCH_PARENT;
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
								scrollView.addView(rootView);
								scrollView.setVerticalScrollBarEnabled(false);
							} else {
								containerLayout.addView(rootView, 0);
								ViewGroup.LayoutParams params = rootView.getLayoutParams();
								params.width = ViewGroup.LayoutParams.MATCH_PARENT;
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
							}
							rootView.addView(deviceView.getMainView());
							
							// A hidden semi-transparent black overlay (ARGB 0x77000000) covers the
							// device view and is registered with ViewGlobal as its root view.
							View loadingView = new View(context);
							loadingView.setBackgroundColor(0x77000000);
							rootView.addView(loadingView);
							
							ViewGlobal.getInstance().setRootView(loadingView);
							loadingView.setVisibility(View.GONE);
							deviceView.showMain();
						}
						if(device != null && !device.isPending()) {
							// A new status query is sent only for an online device whose cached
							// status is missing or whose last query failed.
							if((device.isOnline() || device.isLanOnline()) && (device.getStatus() == null || device.isQueryFailed())) {
								MachtalkSDK.getMessageManager().queryDeviceStatus(device.getDeviceId());
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
						Logger.debug("dev", "XML格式错误");
					}
					loadingLayout.setVisibility(View.GONE);
					if(device != null && device.getDeviceId() != null) {
						if(!device.isPending()) {
							// Version checks, like status queries, are skipped for pending
							// devices.
							ServerRequests.checkDeviceVersion(device.getDeviceId());	
						}					
						if(device.isLanOnline() || device.isOnline()) {
							offlineStatusLayout.setVisibility(View.GONE);
						} else {
							offlineStatusLayout.setVisibility(View.VISIBLE);
						}
					}
					
					// When a status is cached, the view is initialised 10 ms later and that status
					// is replayed into it. After a 150 ms pause on the main thread, a new query is
					// sent if the view reports needRequery and the device is not pending.
					if(device != null && device.getStatus() != null) {
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(deviceView != null && deviceView.getMainContainer() != null) {
									deviceView.getMainContainer().trigger("init", (String) null);
									try {
										DeviceStateHandler.handleQueryResult(device.getDeviceId(), device.getStatus().toString());
										Thread.sleep(150);
										if(deviceView.needRequery() && !device.isPending()) {
											Logger.info(TAG, "由于存在未更新的定时器，需要重新查询");
											MachtalkSDK.getMessageManager().queryDeviceStatus(device.getDeviceId());
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}							
							}
						}, 10);
					}
					// Runs last so the status bar color comes from the newly attached view, or
					// uses the default when none was built.
					applyStatusBarColor();
				}
			});
    	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this activity as the shared view context each time it returns to the front.
		ViewGlobal.appContext = this;
		// The foreground flag makes runInFront fire only on the switch from background.
		if(!CloudWindowApp.isForeground) {
			CloudWindowApp.isForeground = true;
			MachtalkSDK.getMessageManager().runInFront();
		}
		if(CloudWindowApp.needDevStatusQuery) {
			MachtalkSDK.getMessageManager().queryAllDevStatus();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared and the SDK told to record its running status only when the whole
		// app has left the foreground, so moving to another page of the app changes nothing.
		if(!CommonUtils.isAppForeground(this)) {
			CloudWindowApp.isForeground = false;
			MachtalkSDK.getMessageManager().recordRunningStatus(true);
		}
	}
	
	
	/**
	 * 退出当前界面
	 */
	@Override
	public void exit() {
		// A page less than one second old blocks the calling thread for a full second before
		// closing. For example, exit at 300 ms sleeps 1000 ms and closes at about 1300 ms.
		if(System.currentTimeMillis() - createTime < 1000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		closeDialog();
		finish();
		// Teardown runs 150 ms after finish(). It sends close to the view, releases ViewGlobal's
		// controller and dialog, and resets the device value to "0" for non-pending devices. It
		// then clears the current device id so no later page treats this device as open.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(deviceView != null) {
					deviceView.trigger("close", null);
				}
				Logger.debug(TAG, "主容器正常销毁");
				ViewGlobal.getInstance().releaseController();
				ViewGlobal.getInstance().dismissDialog();
				if(device != null && !device.isPending()) {
					DeviceViewHelper.updateDeviceValue(device.getDeviceId(), "0");
				}
				if (containerLayout != null) {
					containerLayout.removeAllViews();
				}
				if(device != null) {
					device.setHost(false);
				}
				if(deviceView != null) {
					deviceView.setMainContainer(null);
				}
				if(shareManager != null) {
					shareManager.closeWebView();
				}
				AppGlobals.deviceId = null;
			}
		}, 150);
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	@Override
	public void onAttachedToWindow() {
	    // The navigation bar is hidden before the superclass attach handling runs.
	    ViewManager.hideNavigationBar(getWindow().getDecorView());

	    super.onAttachedToWindow();
	}
	
}
