/*
 * Shows a pending module upgrade for one device and, once the user confirms, sends an
 * UpdateMessage through the MachtalkSDK message manager. The intent extra moduleInfo is either an
 * UpdateMessage, which supplies the sender, new version and info text, or a device id String, for
 * which the version and text come from VersionCache. processLogic writes into the views stored by
 * findViewById, so findViewById must run first. The update button checks network, server
 * connection and device state, then opens a confirmation dialog whose confirm callback repeats
 * those checks before sendUpdateMessage. Incoming codes 9009 and 9017 close the screen on a
 * progress report or a matching unbind or reset message.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.cache.VersionCache;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceRecord;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class ModuleUpdateActivity extends BaseActivity implements View.OnClickListener{
	
	private Button updateBtn;
	private TextView nameText;	
	private ImageView iconImage;
	private TextView versionText;
	private TextView timeText;
	private TextView contentText;
	private TextView titleText;
	
	// Holds the raw intent extra; sendUpdateMessage reuses it directly when it is an
	// UpdateMessage.
	private Object moduleInfo;
	private BaseDevice device;
	// Set to 1 once processLogic has filled the views; onKeyDown ignores Back only while this is 2
	// and exitAllowed is false.
	private int loadState;
	private boolean exitAllowed = false;
	// Taken from the UpdateMessage, or from the cached record's alias for a String extra; it stays
	// null when neither is available.
	private String newVersion = null;
	private CommonDialog upgradeDialog;
	
	@Override
	protected void dispatchMessage(Message msg) {
		switch(msg.what){
    	case 9009:
    		onUpdateProgress(msg);
    		break;
    	case 9017:
    		onDeviceRemoved(msg);
    		break;
    	}
	}
	
	protected void onUpdateProgress(Message msg) {		
		// The sender is matched against the global AppGlobals.deviceId, not the device field; when
		// that global is null nothing matches and the screen stays open.
		String deviceId = ((UpdateProgressMessage) msg.obj).getFrom();
		if(AppGlobals.deviceId != null && AppGlobals.deviceId.equals(deviceId)){
			finish();
		}
	}
	
	/**
	 * Finishes when the shown device has been unbound or reset.
	 */
	protected void onDeviceRemoved(Message msg){
		// msg.obj is a stored message id; any other object type is ignored.
		if(msg.obj instanceof String){
			Msg msgInfo = MsgUtil.findMsgById((String) msg.obj);
			// All conditions must hold: a known device, a stored message with the same device id,
			// and an official id of exactly "unbind" or "reset".
			if (device != null && msgInfo != null && device.getDeviceId().equals(msgInfo.getDeviceId()) 
				 && ("unbind".equals(msgInfo.getOfficialId()) || "reset".equals(msgInfo.getOfficialId()))) {
				Logger.log(TAG,"device has been deleted,finish");
				finish();
			}
		}
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_module_upgrade);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		updateBtn = (Button) this.findViewById(R.id.update_btn);
		this.nameText = (TextView) this.findViewById(R.id.name_txt);
		this.iconImage = (ImageView) this.findViewById(R.id.lable_img);		
		this.versionText = (TextView) this.findViewById(R.id.version_txt);
		
		this.timeText = (TextView) this.findViewById(R.id.time_txt);
		this.contentText = (TextView) this.findViewById(R.id.content_txt);
		this.titleText = (TextView) this.findViewById(R.id.title_txt);
	}

	@Override
	protected void setListener() {
		this.updateBtn.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		
		this.titleView.setText(R.string.title_activity_module);
		
		// The extra must be either an UpdateMessage or a String, because the else branch casts it
		// to String. When it is null, the views keep their layout defaults and loadState stays 0.
		moduleInfo = this.getIntent().getSerializableExtra("moduleInfo");
		
		if (moduleInfo != null) {
			String info = null;
			if (moduleInfo instanceof UpdateMessage) {
				UpdateMessage message = (UpdateMessage) moduleInfo;
				device = DeviceManager2.getInstance().findDeviceById(message.getFrom());
				newVersion = message.getNewVersion();
				info = message.getInfo();
			} else {
				// For a String extra the cached DeviceRecord reuses its fields: the alias becomes
				// the displayed version and the token becomes the info text.
				DeviceRecord dr = VersionCache.getInstance().getVersion((String) moduleInfo);
				if (dr != null) {
					newVersion = dr.getAlias();
					info = dr.getToken();
				}
				device = DeviceManager2.getInstance().findDeviceById((String) moduleInfo);
			}
			if (device != null) {
				Drawable iconDrawable = AvatarCache.getDeviceIcon(device.getModelId(), true);
				if (iconDrawable != null) {
					iconImage.setImageDrawable(iconDrawable);
				}
				nameText.setText(device.getName());
			}
			versionText.setText(newVersion);
			
			// 格式化年-月-日
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String upgradeTime = dateFormat.format(new Date());
			timeText.setText(upgradeTime);
			
			StringBuilder content = new StringBuilder();
			// An empty or null info text leaves the content view blank rather than showing "null".
			if(!TextUtils.isEmpty(info)){
				content.append(info);
			}
			contentText.setText(content.toString());
			loadState = 1;
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.update_btn) {	
			// The checks run in order: network, then server connection, then device state. A
			// device that cannot be found passes, and only a known offline device is stopped
			// before the dialog.
			if(NetworkUtil.isNetworkAvailable(this)) {
				if (MachtalkSDK.getMessageManager().isServerConnected()) {
					if (device != null && !device.isOnline()) {
						CommonUtils.showShortToast(R.string.device_offline_send_error);
						return;
					}
					showUpgradeConfirm();
				} else if(!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else {
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				}
			} else {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			}
		}
	}
	
	private void showUpgradeConfirm(){
		// Dismissing the previous dialog keeps repeated button taps from stacking several
		// confirmation dialogs.
		if(upgradeDialog != null){
			upgradeDialog.dismiss();
		}
		upgradeDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		upgradeDialog.setTitle(R.string.module_upgrade_tip);
		upgradeDialog.setContent(getString(R.string.dialog_upgrade_warning));
		upgradeDialog.show();
		upgradeDialog.setConfirmButton(context.getString(R.string.confirm), new CommonDialog.ClickCallback(){
			@Override
			public void onAction() {
				// check network and server connection again before sending
				if(NetworkUtil.isNetworkAvailable(AppGlobals.appContext) && MachtalkSDK.getMessageManager().isServerConnected()){
					if (device == null || device.isOnline()) {
						sendUpdateMessage();
					} else {
						CommonUtils.showShortToast(R.string.device_offline_send_error);
					}
				} else if(!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)){
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else if(!MachtalkSDK.getMessageManager().isServerConnected()){
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				}
			}
		});
		upgradeDialog.setCancelButton(context.getString(R.string.cancel), new CommonDialog.ClickCallback(){
			@Override
			public void onAction() {
				upgradeDialog.dismiss();
			}
		});
	}
	
	/**
	 * send update message to device
	 */
	private void sendUpdateMessage(){
		// A message received from the intent is sent back unchanged. Otherwise one is built for
		// the found device, with OTA type 1 when the cached record has an endpoint and 0 when it
		// does not. With neither a message nor a device, nothing is sent.
		UpdateMessage message = null;
		if(moduleInfo instanceof UpdateMessage){
			message = (UpdateMessage) moduleInfo;
		} else if(device != null) {
			message = new UpdateMessage();
			message.setFrom(device.getDeviceId());
			DeviceRecord deviceRecord = VersionCache.getInstance().getVersion(device.getDeviceId());
			if(deviceRecord != null && deviceRecord.getEndpoint() != null){
				message.setOtaType(1);
			}else{
				message.setOtaType(0);
			}
		}
		if(message != null){
			MachtalkSDK.getMessageManager().sendMsg(message);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A Back key-down is always consumed (returns true), even when the screen stays open.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (loadState != 2 || exitAllowed) {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
