/*
 * Shows an upgrade prompt that can appear over the lock screen for the UpdateMessage passed in the
 * moduleInfo extra, and on confirmation sends that same message back through MachtalkSDK.
 * loadViewLayout reads the extra and sets cancelMode, findViewById uses cancelMode to show or hide
 * the "later" button, and processLogic opens the "cloudwindow" preferences editor that onClick and
 * onKeyDown later write to. Choosing "later", or pressing Back when the prompt is cancelable,
 * records the current time under "moduleCheck". A progress report (code 9009) from the same device
 * closes the prompt.
 */
package com.garrevan.garrevan.view;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

public class ModuleView extends BaseActivity implements View.OnClickListener {
	
	public static final int MODE_CANCELABLE = 1;
	public static final int MODE_FORCED = 2;
	protected TextView titleText;
	protected TextView summaryText;
	protected TextView tipText;
	protected TextView confirmBtn;
	protected TextView cancelBtn;
	protected TextView subtitleText;
	protected TextView infoText;
	protected ListView moduleList;
	
	/**
	 * Created in processLogic; onClick and onKeyDown use it, so they rely on processLogic having
	 * run.
	 */
	private SharedPreferences.Editor prefsEditor;
	private UpdateMessage updateMessage;
	/**
	 * Stays 0 when no UpdateMessage was passed, and then neither mode branch in findViewById
	 * matches.
	 */
	private int cancelMode;
	
	@Override
    protected void dispatchMessage(Message msg) {
		switch (msg.what) {
    	case 9009:
    		onUpdateProgress(msg);
    		break;
    	}
    }
	
	protected void onUpdateProgress(Message msg) {
		UpdateProgressMessage message = (UpdateProgressMessage) msg.obj;
		// Closes only when the progress report comes from the same device that this prompt's
		// update message came from.
		if (updateMessage != null && message != null && updateMessage.getFrom().equals(message.getFrom())) {
			finish();
		}
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.module_dialog);
		// The flags let the window show over the keyguard and turn the screen on.
		// FLAG_KEEP_SCREEN_ON is cleared on the next line, so the screen is not held on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The extra must be an UpdateMessage. processLogic dereferences updateMessage without a
		// null check, so the prompt expects this extra to be present.
		updateMessage = (UpdateMessage) this.getIntent().getSerializableExtra("moduleInfo");
		if (updateMessage != null) {
			// Only a cancel value of exactly 1 allows dismissing; any other value makes the prompt
			// forced and hides the "later" button.
			if (updateMessage.getCancel() == 1) {
				cancelMode = MODE_CANCELABLE;
			} else {
				cancelMode = MODE_FORCED;
			}
		}
	}

	@Override
	protected void findViewById() {
		titleText = (TextView) findViewById(R.id.title);
		summaryText = (TextView) findViewById(R.id.content1);
		tipText = (TextView) findViewById(R.id.content2);
		infoText = (TextView) findViewById(R.id.content3);
		cancelBtn = (TextView) findViewById(R.id.cancle);
		confirmBtn = (TextView) findViewById(R.id.confirm);
		
		cancelBtn.setText(CommonUtils.getString(R.string.update_later));
		confirmBtn.setText(CommonUtils.getString(R.string.update_now));
		if(cancelMode == MODE_CANCELABLE) {
			cancelBtn.setVisibility(View.VISIBLE);
		} else if(cancelMode == MODE_FORCED) {
			cancelBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setListener() {
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	@Override
	protected void processLogic() {
		
		SharedPreferences prefs=getSharedPreferences("cloudwindow",MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		titleText.setText(CommonUtils.getString(R.string.module_new_upgrade));
		
		String latestVerion = null;
		// An empty version leaves latestVerion null, which the string concatenation below renders
		// as the text null after the version label.
		if(!TextUtils.isEmpty(updateMessage.getNewVersion())){
			latestVerion = updateMessage.getNewVersion();
		}
		StringBuilder content = new StringBuilder();
		if(!TextUtils.isEmpty(updateMessage.getInfo())){
			content.append(updateMessage.getInfo());
		}
		String summary = updateMessage.getName() + "\n" + CommonUtils.getString(R.string.module_latest_version) + latestVerion;
		String tip = CommonUtils.getString(R.string.module_update_content);
		summaryText.setText(summary);
		tipText.setText(tip);
		infoText.setText(content.toString());
	}
	

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.cancle){
			// commit writes the timestamp synchronously before the prompt closes.
			prefsEditor.putLong("moduleCheck", System.currentTimeMillis());
			prefsEditor.commit();
			finish();
		} else if(id == R.id.confirm) {
			// A failed network or server check shows a toast and closes the prompt. A known
			// offline device also closes it, while a device missing from DeviceManager2 still gets
			// the confirmation dialog.
			if(NetworkUtil.isNetworkAvailable(this) && MachtalkSDK.getMessageManager().isServerConnected()){
				if(updateMessage != null){
					BaseDevice d = DeviceManager2.getInstance().findDeviceById(updateMessage.getFrom());
					if (d != null && !d.isOnline()) {
						CommonUtils.showShortToast(R.string.device_offline_send_error);
						finish();
						return;
					}
					showUpgradeConfirm();
				}
			} else if(!NetworkUtil.isNetworkAvailable(this)){
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
				finish();
			} else if(!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
				finish();
			}
		}
	}
	
	private void showUpgradeConfirm(){
		// dialog is not declared here and comes from BaseActivity; any earlier instance is
		// dismissed so only one is shown.
		if(dialog != null){
			dialog.dismiss();
		}
		dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		dialog.setTitle(R.string.module_upgrade_tip);
		dialog.setContent(getString(R.string.dialog_upgrade_warning));
		dialog.show();
		dialog.setConfirmButton(context.getString(R.string.confirm), new CommonDialog.ClickCallback(){
			@Override
			public void onAction() {
				// check network and server connection again before sending
				if(NetworkUtil.isNetworkAvailable(AppGlobals.appContext) && MachtalkSDK.getMessageManager().isServerConnected()){
					if(updateMessage != null){
						BaseDevice d = DeviceManager2.getInstance().findDeviceById(updateMessage.getFrom());
						if (d == null || d.isOnline()) {
							MachtalkSDK.getMessageManager().sendMsg(updateMessage);
						} else {
							CommonUtils.showShortToast(R.string.device_offline_send_error);
						}
					}
				} else if(!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)){
					CommonUtils.showShortToast(R.string.tip_network_unavailable);
				} else if(!MachtalkSDK.getMessageManager().isServerConnected()){
					CommonUtils.showShortToast(R.string.tip_server_unconnect);
				}
				// The prompt closes after every confirm outcome, including a toast without any
				// message being sent.
				finish();
			}
		});
		dialog.setCancelButton(context.getString(R.string.cancel), new CommonDialog.ClickCallback(){
			@Override
			public void onAction() {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// In forced mode Back is consumed and ignored, so only confirming or a progress report
			// closes the prompt.
			if (cancelMode != MODE_FORCED) {
				prefsEditor.putLong("moduleCheck", System.currentTimeMillis());
				prefsEditor.commit();
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
