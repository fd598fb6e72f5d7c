/*
 * Base activity that runs a fixed setup order and joins the message broadcast. onCreate can go
 * fullscreen, records this activity in RootActivity.context and AppGlobals.appContext, and
 * registers its handler with HandlerRegistry. It then calls the hooks loadViewLayout,
 * findViewById, setListener and processLogic, with ButterKnife binding and the immersion bar
 * between them. Broadcast messages reach the handler field, which finishes the activity for some
 * codes and forwards the rest to handleRootMsg. onDestroy closes the dialog, unregisters the
 * handler and releases the immersion bar.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.R;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Logger;
import com.ixritec.machtalk.bean.BasePacket;

import org.json.JSONObject;

public class RootActivity extends FragmentActivity {
	protected static String TAG = RootActivity.class.getSimpleName();
	protected Bundle savedInstanceState;
	/**
	 * Static, so each activity writes it in onCreate and it holds the most recently created one.
	 */
	protected static Context context = null;
	public LayoutInflater inflater;
	
	/**
	 * Holds the dialog from the last showDialog call; closeDialog and onDestroy act only on this
	 * one.
	 */
	protected CommonDialog dialog = null;
	protected CommonDialog infoDialog = null;
	
	public CommonDialog getDialog() {
		return dialog;
	}
	
	public void showDialog(String title) {
		dialog = EngineFactory.getEngine(this);
		dialog.setTitle(title);
		dialog.show();
	}
	/**
	 * The timeout is applied before show; it has effect only if the dialog has its countdown on,
	 * as ProcessDialog does.
	 */
	public void showDialog(String title, int timeoutSeconds, boolean cancelable) {
		dialog = EngineFactory.getEngine(this);
		dialog.setTitle(title);
		dialog.setTimeoutSeconds(timeoutSeconds);
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	public void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.BRAND.equalsIgnoreCase("meizu")) {
			// 魅族手机使用无切换动画的主题
			setTheme(R.style.AppThemeActivityChangeNoAnimation);
		}
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before any content is set, which is why this block runs
		// before initView calls loadViewLayout.
		if(AppGlobals.isUpdating) {
	        // 全屏并隐藏导航栏
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
	        attrs.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
	
	        getWindow().setAttributes(attrs);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}

		this.savedInstanceState = savedInstanceState;
        RootActivity.context = this;
		AppGlobals.appContext = this;
		inflater = LayoutInflater.from(this);
		// The handler field already exists here because it is built in a field initializer when
		// the activity is constructed.
		addSelf();
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reassigned here as well, so the global points at the activity in front after the user
		// returns from another one.
		AppGlobals.appContext = this;
	}
	
	private void initView() {
		loadViewLayout();
		if(isSupportImmersion()){
			initImmersionBar();
		}
		// Binding needs the content view, so it follows loadViewLayout; the hooks after it can use
		// the bound fields.
		ButterKnife.bind(this);
		findViewById();
		setListener();
        // An exception from processLogic is logged and swallowed, so onCreate still completes.
        try {
        	processLogic();
        } catch (Exception e) {
        	e.printStackTrace();
            Logger.d(TAG, "processLogic()出现了异常 "+e.getMessage());
        }
	}

	protected ImmersionBar mImmersionBar;

	//初始化沉浸式
	protected void initImmersionBar() {
		mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
	}

	/**
	 * Receives every broadcast the handler field does not consume itself: any code other than
	 * 1001, 1021 and 2078, plus 9009 when the packet is not from this device.
	 */
	protected void handleRootMsg(Message msg) {
		
	}
	protected void loadViewLayout() {
		
	}
	protected void findViewById() {
		
	}
	protected void setListener() {
		
	}
	protected void processLogic() throws Exception {
		
	}

	protected void addSelf() {
		handler.addSelf(handler);
	}

	/**
	 * Called from onDestroy so that broadcasts stop reaching a finished activity; pending messages
	 * are cleared first.
	 */
	protected void removeSelf() {
		handler.removeCallbacksAndMessages(null);
		handler.removeSelf(handler);
	}


	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before super.onDestroy, while the activity window still exists.
		closeDialog();
        super.onDestroy();
		removeSelf();
		if (mImmersionBar != null){
			mImmersionBar.destroy();
		}
	}
	
	private void hideKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive() &&
				getCurrentFocus() != null &&
				getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Subclasses return false to skip ImmersionBar setup; mImmersionBar then stays null and
	 * onDestroy skips it.
	 */
	protected boolean isSupportImmersion() {
		return true;
	}
	public void exit() {
		finish();
	}
	
	/**
	 * 显示错误信息
	 * @param rsp 返回对象, 可能为 json 或者字符串消息
	 */
	protected void showErrorMsg(Object rsp) {
		// Types other than String and JSONObject are ignored. For JSON, a missing "code" passes
		// null to the lookup, and nothing is shown when the lookup returns null. Any exception is
		// printed, not thrown.
		try {
			if(rsp != null) {
				String tip = null;
				if (rsp instanceof String) {
					tip = (String)rsp;	
				} else if (rsp instanceof JSONObject) {
					JSONObject result = (JSONObject)rsp;
					String code = result.optString("code", null);
					tip = ErrorCodeManager.getInstance().getMessage(code);
				}
				
				if(tip != null) {
					Logger.log(TAG, "showErrorMsg");
					CommonUtils.showShortToast(tip);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析消息
	 */
	protected HandlerRegistry handler = new HandlerRegistry(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			// Codes 1001 and 1021 always close the dialog and finish; 9009 does so only when the
			// packet's sender equals AppGlobals.deviceId. Every branch returns true, so
			// Handler.handleMessage itself never runs.
			if(msg.what == 1001 || msg.what == 1021) {
				closeDialog();
				exit();
				return true;
			} else if(msg.what == 9009) {
				BasePacket from = (BasePacket)msg.obj;
				if(from != null && AppGlobals.deviceId != null && AppGlobals.deviceId.equals(from.getFrom())) {
					closeDialog();
					exit();
					return true;
				}
			} else if (msg.what == 2078) {
				// 定时任务移除提示只显示一次
				if(!IRDeviceGlobal.timerTipShown){
					// The flag is static and shared by all activities, so the toast appears once
					// across screens, and the message is consumed whether or not it is shown.
					IRDeviceGlobal.timerTipShown = true;
					if(msg.obj instanceof String){
						String deviceTypeStr = (String) msg.obj;
						if(deviceTypeStr != null){
							CommonUtils.showShortToast(CommonUtils.getString(R.string.ir_tip_remove_timer_tasks,deviceTypeStr ));
						}
					}
				}
				return true;
			}
			handleRootMsg(msg);
			return true;
		}

	});
	
}
