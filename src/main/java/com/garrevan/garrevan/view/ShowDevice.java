/*
 * Hosts a device's control page in a WebView and links it to the app's device messages.
 * processLogic finds the device from the "deviceId" intent extra and asks for its status or
 * version when these are missing. It then hides the WebView behind a loading layout and loads the
 * page, which is shown once onPageFinished sees an index.html URL. After that, handleMsg routes
 * numbered messages: some push JSON to page functions through executeJsCallback, some open other
 * pages or dialogs, and some close the screen. The menuDialog field holds the edit, delete or
 * transfer dialog opened last, and userListPending ties a delete request to the user-list reply.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudJsInterface;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.VersionCache;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.core.CommonDialog.EditDialog;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.message.device.DeviceInfoReportMessage;
import com.ixritec.machtalk.util.EnumData;

import java.util.List;

import org.json.JSONObject;

/**
 * Show device widget/h5 page
 */
public class ShowDevice extends BaseContainer {

	private final static String TAG = ShowDevice.class.getSimpleName();
	/**
	 * Set from the layout in findViewById; handleMsg returns early while it is null, and onDestroy
	 * detaches and destroys it.
	 */
	protected ProgressWebView webView;
	/**
	 * Each of the three dialog builders reassigns this, so a confirm callback reads whichever
	 * dialog was created last.
	 */
	private CommonDialog menuDialog;	
	/**
	 * Stays null when no device matches the intent id, in which case loadWebView closes the screen
	 * before loading any page.
	 */
	protected BaseDevice device = null;
	/**
	 * Counts user-list fetches after failures. Case 2057 retries while it is 3 or less, so from 1
	 * it goes 2, 3, 4 and at most three retries run.
	 */
	private int retryCount = 1;
	/**
	 * Set when the delete menu message is handled, so a user-list reply opens a dialog only when
	 * this screen asked for one; cleared on the first reply or when retries run out.
	 */
	private boolean userListPending = false;
	private View loadingLayout;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.show_device);
	}

	@Override
	protected void findViewById() {
		webView = (ProgressWebView) findViewById(R.id.web_device);
		loadingLayout = findViewById(R.id.loading_layout);
	}

	@Override
	protected void processLogic() throws Exception {
		// If no device has this id, device stays null and loadWebView exits the screen.
		String deviceId = getIntent().getStringExtra("deviceId");
		device = DeviceManager2.getInstance().findDeviceById(deviceId);
		if(null != device){
			// Status is queried only for a device reachable over the cloud or LAN that has no
			// status yet or whose last query failed.
			if((device.isOnline() || device.isLanOnline())
					&& (device.getStatus() == null || device.isQueryFailed())){
				MachtalkSDK.getMessageManager().queryDeviceStatus(device.getDeviceId());
			}
			// A version check is requested only when the cache holds no version for this device.
			if(VersionCache.getInstance().getVersion(device.getDeviceId()) == null)
				ServerRequests.checkDeviceVersion(device.getDeviceId());
		}
		// The page stays hidden behind the loading layout until onPageFinished sees the entry
		// page's URL.
		webView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);		
		loadWebView(deviceId);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void loadWebView(String deviceId){	
		// Builds an indeterminate spinner with the app's progress drawable, which ProgressWebView
		// shows as its load indicator.
		ProgressBar progressView = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressView.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.progress));
		progressView.requestLayout();
		webView.setProgressView(progressView);
		// Returning false from shouldOverrideUrlLoading lets the WebView load each link itself
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
			@Override  
            public void onPageFinished(WebView view, String url) {
				// Only pages from the two local page roots get the status sync, and the loading
				// layout is swapped for the page only when the URL ends in index.html, the entry
				// page loaded below.
				if(null != device && (url.startsWith("file:///mnt/sdcard/garrevan/cloudWindow")
						|| url.startsWith("file:///android_asset/"))){
					WebViewHelper.syncDeviceStatus(device, webView);
					if(url.endsWith("index.html")){
						loadingLayout.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
					}
				}
			}  
		});	
		WebSettings webSet = webView.getSettings();
		webSet.setAppCacheEnabled(true);
		webSet.setBlockNetworkImage(false);
		webSet.setBuiltInZoomControls(false);	
		webSet.setSupportZoom(true);
		webSet.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes each load read fresh content, even though the app cache is enabled
		// above.
		webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Remote debugging of page content is turned on only for debuggable builds on API 19 or
		// later, where this static setter exists.
		if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			ProgressWebView.setWebContentsDebuggingEnabled(true);
		}
		webView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				//屏蔽长按事件
				return true;
			}
		});
		
		// The settings above are applied first, but with no device the screen closes without
		// registering the bridge or loading a page.
		if(null == device){
			exit();
			return;
		}
		// The page reaches native code through the JavaScript object named cloud, which is bound
		// to this device id and this activity.
		webView.addJavascriptInterface(new CloudJsInterface(deviceId, this),"cloud");
		// A pending device loads its page from the app assets, and other devices load it from
		// external storage; both paths are keyed by the model key.
		if(device.isPending())
			webView.loadUrl("file:///android_asset/"+device.getModelKey()+"/index.html");
		else
			webView.loadUrl("file:///mnt/sdcard/garrevan/cloudWindow/"+device.getModelKey()+"/index.html");
	}	
	
	/**
	 * Runs a named page function with one string argument by loading a javascript: URL; if the
	 * page lacks the function, it logs instead of throwing. A null data is appended as the text
	 * null, so the page receives 'null'.
	 */
	private void executeJsCallback(String functionName, String data) {
		// keep the data inside the single-quoted JS string literal
		if(data != null){
			// Backslashes are escaped first so the escapes added after them are not doubled; for
			// example it's becomes it\'s, giving post('it\'s') inside the guard.
			data = data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
		StringBuilder jsBuilder = new StringBuilder();
		jsBuilder.append("javascript:");
		jsBuilder.append("if(typeof ");
		jsBuilder.append(functionName);
		jsBuilder.append(" == 'function') { ");
		jsBuilder.append(functionName);
		jsBuilder.append("('");
		jsBuilder.append(data);
		jsBuilder.append("'");
		jsBuilder.append(")");
		jsBuilder.append(" } else { console.log('function: ");
		jsBuilder.append(functionName);
		jsBuilder.append(" not defined') }");
		if(null != webView){
			webView.loadUrl(jsBuilder.toString());
		}
	}
	
	/**
	 * Fills in the share text, title, URL and image for the current device, and the caller then
	 * shows the board; with no device, nothing is set.
	 */
	private void showShareDialog(final ShareManager shareManager){
		if(device != null){
			String modelKey = ProductCatalog.getInstance().getCategoryKey(device.getModelId());
			String name = device.getName();
			String url = ThirdPartyAppConfig.pageDownloadUrl;
			String content = this.getString(R.string.share_content_device, name, getResources().getString(R.string.download), url);
			// For these two category keys, the share points to the buy URL with the buy wording
			// instead of the download page.
			if(modelKey != null && (modelKey.equals("300SCT007P01") 
					|| modelKey.equals("300SCT007P04"))){
				url = getResources().getString(R.string.buy_url);
				content = this.getString(R.string.share_content_device, name, getResources().getString(R.string.buy), url);
			}		
			Logger.info(TAG , "device share content:"+content);
			shareManager.setShareText(content);		
			shareManager.setShareTitle(this.getString(R.string.share_device_category, name));
			shareManager.setShareUrl(url);
			shareManager.setShareImageRes(R.drawable.ic_launcher_rectangular);
		}		
	}
	
	/**
	 * Opens a text dialog filled with the current name and capped at 40 characters; confirming
	 * sends the rename request.
	 */
	private void showEditNameDialog(final BaseDevice device){
		menuDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT_INPUT);
		menuDialog.setTitle(this.getString(R.string.menu_edit));
		menuDialog.setContent(device.getName());
		((EditDialog)menuDialog).setMaxLength(40);
		CommonUtils.restrictInput(((EditDialog)menuDialog).getEditView(), 0);
		menuDialog.show();
		menuDialog.setConfirmButton(null, new ClickCallback() {
			@Override
			public void onAction() {
				String newName = ((EditDialog)menuDialog).getEditView().getText().toString();
				if(AvatarCache.nameExists(newName) && 
						(!AvatarCache.nameExists(newName) || !newName.equals(device.getName()))){ //Do not show the tip if the device name is not changed.
					CommonUtils.showShortToast(R.string.same_name_tip);
					// Keeping the dialog open after the duplicate-name toast lets the user edit
					// the name again.
					menuDialog.setDismissOnConfirm(false);
					return;
				}
				ServerRequests.renameDevice(device.getDeviceId(), newName);
				menuDialog.setDismissOnConfirm(true);
			}
		});
	}
	
	/**
	 * Asks for confirmation before unbinding; with no network, a toast is shown and no unbind
	 * request is sent.
	 */
	private void showDeleteDialog(final BaseDevice device){				
		menuDialog= EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		menuDialog.setTitle(R.string.menu_del);
		menuDialog.setContent(getString(R.string.tip_del, device.getName()));
		menuDialog.show();
		menuDialog.setConfirmButton(null, new ClickCallback() {
			@Override
			public void onAction() {
				if(!NetworkUtil.isNetworkAvailable(ShowDevice.this)){
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
					return;
				}
				ServerRequests.unbindLocalDevice(device);
			}
		});
	}
	
	/**
	 * Used when the device has several users. The cancel button, relabelled to transfer, lists the
	 * non-host users; picking one asks again, then unbinds as host with that user's uid passed
	 * along.
	 */
	private void showTransferHostDialog(final BaseDevice device, final List<User> users){
		menuDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		menuDialog.setTitle(R.string.menu_del);
		menuDialog.setContent(getString(R.string.host_delete_warn));
		menuDialog.show();
		menuDialog.setCancelButton(R.string.go_tranfer, new ClickCallback() {
			@Override
			public void onAction() {
				int count = users.size();
				// Both arrays hold one slot fewer than the user count, which assumes exactly one
				// host; names and uids share indexes, so the clicked position maps to the chosen
				// uid.
				final String[] names = new String[count-1];
				final String[] uids = new String[count-1];				
				int index = 0;
				for(User user : users){
					if(user.getHost() == 0){						
						names[index] = user.getNickname();
						uids[index] = user.getUid();
						index++;
					}
				}
				// The inherited dialog field is reused for the list and then for the confirmation,
				// replacing it at each step.
				dialog = EngineFactory.createEngine(ShowDevice.this, EngineFactory.TYPE_LIST);
				dialog.setTitle(R.string.title_transfer_host_to);
				dialog.setItems(names);
				dialog.show();
				dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						dialog.dismiss();
						dialog = EngineFactory.createEngine(ShowDevice.this, EngineFactory.TYPE_EDIT);
						dialog.setContent(getString(R.string.tip_tranfer_warn, names[position]));
						dialog.hideTitle();
						dialog.show();						
						dialog.setConfirmButton(null, new ClickCallback() {
							@Override
							public void onAction() {
								if(!NetworkUtil.isNetworkAvailable(ShowDevice.this)){
									CommonUtils.showShortToast(R.string.tip_network_unavailable);
									return;
								}
								ServerRequests.unbindDevice(device.getDeviceId(), EnumData.UnbindType.HOST_UNBIND, uids[position]);
							}
						});
				    }
				});
				
			}
		});
	}
	
	/**
	 * Starts the add-device guide in rebind mode for this device, passing its id, its model id and
	 * operation type 3.
	 */
	public void openRebindGuide(BaseDevice device) {
		Intent intent = PageIntents.createIntent("app_add_guide");
		intent.putExtra("bindDevice", "rebind");
		intent.putExtra("deviceId", device.getDeviceId());
		intent.putExtra("device_model", device.getModelId());
		intent.putExtra("oper_type", 3);
		startActivity(intent);
	}

	/**
	 * Cases that push data to the page first check the device id carried in the message, so only
	 * this device's updates reach it.
	 */
	@Override
	protected void handleMsg(Message msg) {
		if(webView == null){
			Logger.error(TAG, "初始化webview出错，无法显示设备详情");
			return;
		}
		switch (msg.what) {
		case 9001:
			// The page is marked offline only when the device is reachable neither over LAN nor
			// over the cloud.
			if(device != null && !device.isLanOnline() && !device.isOnline() && webView != null){
				webView.loadUrl("javascript:offline()");
			}
			break;
		case 2005:
			if(msg.obj != null && device != null && device.getDeviceId().equals(msg.obj)){
				WebViewHelper.syncDeviceStatus(device, webView);
			}
			break;
		case 2006:
			if(msg.obj != null && device != null && device.getDeviceId().equals(msg.obj)){
				WebViewHelper.syncDeviceStatus(device, webView);			
			}
			break;
		case 1001:
		case 1021:
		case 3003:
			exit();
			break;
		case 2060:
			exit();
			break;
		case 1007:
		case 1010:
		case 1011:
			// For these codes, dialogs are closed only while the app is paused.
			if(AppGlobals.isPaused){
				closeDialog();
			}
			break;
		case 2011:
			executeJsCallback("updateDeviceName", device.getName());
			break;
		case 2032:
			if(null != device){
				// The network is checked before the server link, so when both are down only the
				// network toast shows; the same guard is used for share, rename and delete.
				if(!NetworkUtil.isNetworkAvailable(this) || !MachtalkSDK.getMessageManager().isServerConnected()){
					if(!NetworkUtil.isNetworkAvailable(this)){						
						CommonUtils.showShortToast(R.string.tip_network_unavailable);
					}else if(!MachtalkSDK.getMessageManager().isServerConnected()){						
						CommonUtils.showShortToast(R.string.tip_server_unconnect);
					}
					break;
				}
				Intent shareIntent = PageIntents.createIntent("app_share_device");
				shareIntent.putExtra("deviceId", (String)msg.obj);
				startActivity(shareIntent);
			}
			break;
		case 2034:
			if(!NetworkUtil.isNetworkAvailable(this) || !MachtalkSDK.getMessageManager().isServerConnected()){
				if(!NetworkUtil.isNetworkAvailable(this)){						
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				}else if(!MachtalkSDK.getMessageManager().isServerConnected()){						
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				}
				break;
			}
			ShareManager shareManager = new ShareManager(this);
			shareManager.initPlatforms();
			showShareDialog(shareManager);
			shareManager.showShareBoard();
			break;
		case 2035:
			if(!NetworkUtil.isNetworkAvailable(this) || !MachtalkSDK.getMessageManager().isServerConnected()){
				if(!NetworkUtil.isNetworkAvailable(this)){						
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				}else if(!MachtalkSDK.getMessageManager().isServerConnected()){
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				}
				break;
			}
			showEditNameDialog(device);
			break;
		case 2036:
			if(!NetworkUtil.isNetworkAvailable(this) || !MachtalkSDK.getMessageManager().isServerConnected()){
				if(!NetworkUtil.isNetworkAvailable(this)){						
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				}else if(!MachtalkSDK.getMessageManager().isServerConnected()){
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				}
				break;
			}
			// Devices with a custom pid go straight to the delete dialog; others first fetch the
			// user list, and the reply in case 2056 or 2057 decides what happens next.
			if(device.hasCustomPid()){
				showDeleteDialog(device);
			}else{
				ServerRequests.getDeviceUsers(device.getDeviceId());
			}
			userListPending = true;
			break;
		case 2056:
			Logger.info(TAG , "get user list success");
			if(msg.obj != null && userListPending){
				userListPending = false;
				
				//检查当前用户是否设备的主人
				Logger.info(TAG , "检查当前用户是否设备的主人");
				List<User> users = (List) msg.obj;
				// A list that AvatarCache.isNotEmpty rejects, or one with a single user, leaves no
				// one to transfer to and leads to plain delete; more users lead to the transfer
				// dialog.
				if(!AvatarCache.isNotEmpty(users) || users.size() == 1){
					showDeleteDialog(device);
				}else if(users.size() > 1){
					showTransferHostDialog(device, users);
				}
			}
			break;
		case 2057:
			Logger.info(TAG , "get user list error:"+msg.obj);
			// A failed fetch is retried while the count allows; after that, the pending flag is
			// cleared so a late reply opens nothing.
			if(device!= null && device.getDeviceId() != null && retryCount <= 3 ){
				retryCount++;
				ServerRequests.getDeviceUsers(device.getDeviceId());
			}else{
				userListPending = false;
			}
			break;
		case 2061:
			String status = (String)msg.obj;
			if(null != status){
				try{
					JSONObject jb = new JSONObject(status);
					// The device id comes from sid when present and from from otherwise; on a
					// match, the raw JSON goes unchanged to the page's post function.
					String did = "";
					if(jb.has("sid")){
						did = jb.optString("sid");
					}else{
						did = jb.optString("from");
					}
					if(device.getDeviceId().equals(did)){						
						executeJsCallback("post",status);
					}
				}catch (Exception e) {
					e.printStackTrace();
					Logger.error(TAG, "DEVICE_STATUS_CHANGE error:"+e.getMessage());
				}
			}
			break;
		case 2064:
			DeviceInfoReportMessage infoReportMessage = (DeviceInfoReportMessage)msg.obj;
			String p = infoReportMessage.getProduct();
			String key =infoReportMessage.getKey();
			String result = infoReportMessage.getResult();
			// Built by string joining; for example, product P, key K and result R give
			// {"as":{"1004":"P","1005":"K","1006":"R"}}.
			String json = "{\"as\":{\"1004\":\"" + p + "\",\"1005\":\"" + key + "\",\"1006\":\"" + result + "\"}}";
			executeJsCallback("post",json);
			break;
		case 2082:
			String fault = (String)msg.obj;
			Logger.info(TAG, "h5 fault="+fault);
			if(null != fault){
				try{
					JSONObject jb = new JSONObject(fault);
					String did = "";
					if(jb.has("sid")){
						did = jb.optString("sid");
					}else{
						did = jb.optString("from");
					}
					if(device.getDeviceId().equals(did)){
						executeJsCallback("fault",fault);
					}
				}catch (Exception e) {
					e.printStackTrace();
					Logger.error(TAG, "DEVICE_FAULT_CHANGE error:"+e.getMessage());
				}
			}
			break;
		case 2081:
			String menuStatus = (String)msg.obj;
			if(null != menuStatus){
				try{
					JSONObject jb = new JSONObject(menuStatus);					
					// Here only from identifies the device, and it is removed before the rest goes
					// to menuPost.
					String did = jb.optString("from");
					if(device.getDeviceId().equals(did)){
						jb.remove("from");
						executeJsCallback("menuPost",jb.toString());
					}
				}catch (Exception e) {
					e.printStackTrace();
					Logger.error(TAG, "DEVICE_MENU_STATUS_CHANGE error:"+e.getMessage());
				}
			}
			break;
		case 2033:
			Intent intent = PageIntents.createIntent("app_msg_list");
			intent.putExtra("msgType", "typeDevice");
			intent.putExtra("deviceId", (String)msg.obj);
			startActivity(intent);
			break;
		case 2037:
			openRebindGuide(device);
			break;
		case 2089:
			String msgm = (String)msg.obj;
			// An empty or null text falls back to the stock virtual-device toast.
			if(TextUtils.isEmpty(msgm)){
				CommonUtils.showShortToast(R.string.virtual_device_no_opera);
			}else{
				CommonUtils.showShortToast(msgm);
			}
			
			break;
		case 2039:
			if(null != device){				
				Intent intent1 = PageIntents.createIntent("app_device_about");
				// The attr extra is added only when the message carries an object, using its text.
				if(null != msg.obj){
					intent1.putExtra("attr", msg.obj.toString());
				}
				intent1.putExtra("deviceId", device.getDeviceId());
				startActivity(intent1);
			}
			break;
		case 9032:
			closeDialog();
			break;
		case 2055:		
			Intent intent1 = PageIntents.createIntent("app_device_users");
			intent1.putExtra("did", device.getDeviceId());
			startActivity(intent1);
			break;
		case 9018:
			updateUnreadMsgCount(msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the shared app context each time it returns to the
		// foreground.
		ViewGlobal.appContext = this;			
		
		// Resumes the WebView here and pauses it in onPause, so the page's timers do not keep
		// running while the screen is hidden.
		WebViewHelper.resumeWebView(webView);
	}
	
	@Override
	public void exit() {
		closeDialog();
		this.finish();
	}
	
	@Override
	public void onBackPressed(){
		// Back first walks through the page history; only at its start does it close the screen.
		if(webView != null && webView.canGoBack()){
			webView.goBack();
		}else
			this.exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cache and history are cleared, and the view is detached from its parent before it is
		// destroyed.
		if(webView != null){
			webView.clearCache(true);
			webView.clearHistory();
			
			ViewGroup parent = (ViewGroup) webView.getParent();
	         if(parent != null)
	        	 parent.removeView(webView);

	        webView.removeAllViews();	            
	        webView.destroy();
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		WebViewHelper.pauseWebView(webView);
	}
	
	@Override
	protected void initImmersionBar() {
		// The layout fits system windows with a half-transparent status bar colour, so content
		// stays below the status bar.
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
	}
	
	/**
	 * Update unread msg count of the device.
	 */
	private void updateUnreadMsgCount(Message msg) {
		// Only string message ids are handled. The count of unread device messages for the
		// logged-in user is pushed only when the message belongs to this device.
		if(msg.obj instanceof String){
			Msg m = MsgUtil.findMsgById((String)msg.obj);
			if(null != m && device.getDeviceId().equals(m.getDeviceId())){
				int count = DBUtil.getInstance().countUnreadMsg(
						m.getDeviceId(), "typeDevice", AppGlobals.loginUser.getUid());
				executeJsCallback("updateUnreadMsgCount", String.valueOf(count));				
			}
		}
	}
}
