/*
 * Hosts a ProgressWebView that opens a local help page, a configured URL, or a search page built
 * from searchPre and text. show() configures the settings, binds a MenuJsInterface under the names
 * nativeJs and menuJs, and picks the page to load; for a configured URL it also installs
 * WebKeyListener for the back key. Page script calls back through MenuJsInterface, which hands
 * menu loading, updates and commands to the shared MenuController. It also records the divId that
 * the back key later sends to the page. The menu-loaded flag in MenuController links the two:
 * while it is set, the back key does not navigate.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.R;
import com.garrevan.view.container.MenuController;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.UiHelper;
import com.garrevan.view.util.ViewGlobal;

import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class WebView extends BaseView {
	/**
	 * Returned unchanged by getAddress and shared by every instance.
	 */
	public static String mAddressJson = CommonUtils.buildJsonString(new String[] { "code" }, new Object[] { "0" });
	private static final String TAG = WebView.class.getSimpleName();
	private ProgressBar progressbar;
	private String searchPre;
	private String url;
	/**
	 * An expression evaluated into the device id passed to MenuController.updateMenu.
	 */
	private String did;
	/**
	 * Set by the page through postDivId and cleared once the back key has sent it to mobileBack.
	 */
	private String divId = null;
	/** 帮助手册文件名 */
	private String fileName;



	public WebView(final Context context) {
		// The context must be an Activity. The widgets are built on its UI thread, right away when
		// already on it and otherwise later, so view may still be null just after construction.
		super(context);
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
				progressbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				        ViewGroup.LayoutParams.WRAP_CONTENT));
				progressbar.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.progress));
				progressbar.requestLayout();
				view = new ProgressWebView(context, null, progressbar);
			}
		});
	}

	@Override
	public void setText(String text, boolean isInit) {
		super.setText(text, isInit);
		// searchPre is re-evaluated on each call so the prefix follows current variable values; a
		// null result adds nothing.
		String pre = ExpressionUtils.replaceVariables(xmlContainer, searchPre);
		((android.webkit.WebView) view).loadUrl(url + (pre == null ? "" : pre) +text);
	}

	@Override
	public void show() {
		super.show();
		final android.webkit.WebView moreView = ((android.webkit.WebView) view);
		moreView.getSettings().setUseWideViewPort(false);
		moreView.getSettings().setJavaScriptEnabled(true);
		// setDomStorageEnabled(true) below overrides this, and that later value is the one that
		// takes effect.
		moreView.getSettings().setDomStorageEnabled(false);

		moreView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		moreView.getSettings().setLoadWithOverviewMode(true);
		// The same bridge class is exposed under two names.
		moreView.addJavascriptInterface(new MenuJsInterface(), "nativeJs");
		moreView.addJavascriptInterface(new MenuJsInterface(), "menuJs");

		moreView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		moreView.getSettings().setDomStorageEnabled(true);
		moreView.getSettings().setGeolocationEnabled(true);
		moreView.requestFocus();
		String urls = ExpressionUtils.replaceVariables(xmlContainer, url);
		
		// A help file name takes precedence over both url and search.
		if(fileName != null) {
			BaseDevice device = xmlContainer.getPageInfo();
			// Without page info nothing is loaded.
			if(device != null) {
				moreView.loadUrl("file://" +
						 Constant.cloudWindowUrl + "/" + device.getModelKey() + "/help/" + fileName);
			}
		} else {
			if (TextUtils.isEmpty(urls)) { //当url为空的时候，使用百度搜索
				if (text == null) { //text为空时给空字符串
					text = "";
				}
				String pre = ExpressionUtils.replaceVariables(xmlContainer, searchPre);//表达到更新，获取最新的表达式值
				moreView.removeJavascriptInterface("nativeJs"); // the outside search page gets no bridge
				moreView.removeJavascriptInterface("menuJs");
				moreView.loadUrl("http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=0/s?tn_1=middle&tn_2=middle&ct_2=%E6%90%9CWap&word=" + (pre == null ? "" : pre) + text); //加载需要显示的网页
			} else {
				Logger.i(TAG, "url=" + urls);
				moreView.loadUrl(urls); //加载需要显示的网页
				// Back-key handling is attached only for a configured URL, not for help or search
				// pages.
				moreView.setOnKeyListener(new WebKeyListener(moreView));
			}
		}
	}


	/**
	 * On the back key, first lets the page close an open div through mobileBack, then steps back
	 * in history unless a cloud menu is loaded.
	 */
	private class WebKeyListener implements View.OnKeyListener {
		private android.webkit.WebView web;

		public WebKeyListener(android.webkit.WebView webview) {
			this.web = webview;
		}

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {//只处理按键按下
				if ((keyCode == KeyEvent.KEYCODE_BACK) && web != null && divId != null) {
					// divId is cleared so the next back press falls through to history.
					web.loadUrl("javascript:mobileBack('" + divId + "')");
					divId = null;
					return true;
				} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				        && web.canGoBack()
				        && divId == null) {
					// While a menu is loaded the key is consumed without navigating.
					if (MenuController.getInstance().isMenuLoaded()) {
						Logger.i(TAG, "云菜谱菜单已下发，禁止back返回");
						return true;
					} else {
						web.goBack(); //goBack()表示返回WebView的上一页面
					}
					return true;
				}
			}
			// Other keys and key-up events fall through to the default handling.
			return false;
		}
	}

	/**
	 * Methods exposed to page script. The WebView calls them on a background thread, so UI work
	 * must be posted to the UI thread, as closeMenuWeb does.
	 */
	private class MenuJsInterface {

		/**
		 * 
		 * @param divId
		 * @param focusId 菜单获取焦点项 
		 * @param preSelId 加载完成后选中项 
		 * @return 返回true,禁止默认下发云菜谱菜单；返回false,默认下发云菜谱菜单
		 */
		@JavascriptInterface
		public boolean loadMenu(String divId, String focusId, String preSelId) {
			Logger.i(TAG, "cloud menu:loadMenu");
			// Returns true only for model "dqrzuh" when dvid "7" has value "1", which skips
			// MenuController.loadMenu; with no page info it returns false without loading.
			boolean result = false;
			BaseDevice device = xmlContainer.getPageInfo();
			if(device != null) {
				if("dqrzuh".equals(device.getModelId())) {
					DvidInfo dvidInfo = UiHelper.findDvidInfo(xmlContainer, "7");
					if(dvidInfo != null && dvidInfo.getValue().equals("1")) {
						result = true;
					} else {
						MenuController.getInstance().loadMenu(divId, (android.webkit.WebView) view, focusId,preSelId);
					}
				} else {
					MenuController.getInstance().loadMenu(divId, (android.webkit.WebView) view, focusId,preSelId);
				}
			}
			return result;
		}

		@JavascriptInterface
		public void transmitMenuCmd(String json) {
			Logger.i(TAG, "cloud menu:transmitMenuCmd");
			// Without did the JSON is dropped and only logged.
			if (did!= null) 
			{
				String mId = ExpressionUtils.replaceVariables(xmlContainer, did);//表达到更新，获取最新的表达式值
				MenuController.getInstance().updateMenu(json,mId);
			}else {
				Logger.d(TAG, "device id is null, menu can not execute");
			}
		}

		/**
		 * 执行菜单中的命令
		 * @param divId 父菜单或ico的ID
		 * @param btnId 子按键的ID
		 * @param desp 子按键的说明
		 * @param cmdStr 菜单对应的命令串
		 */
		@JavascriptInterface
		public void execMenuCmd(String divId, String btnId, String desp, String cmdStr) {
			Logger.d(TAG, "cloud menu:execMenuCmd");
			BaseDevice device = xmlContainer.getPageInfo();
			if (did != null && device != null) {
				MenuController.getInstance().saveMenu(
						device.getDeviceId(), device.getModelId(),divId,cmdStr);
			} else {
				Logger.d(TAG, "device id is null, menu can not execute");
			}
			// Runs even when nothing was saved, which re-enables back navigation in
			// WebKeyListener.
			MenuController.getInstance().setMenuLoaded(false);
		}

		/**
		 * 关闭菜谱页面
		 */
		@JavascriptInterface
		public void closeMenuWeb() {
			((RootActivity)ViewGlobal.appContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((RootActivity)ViewGlobal.appContext).exit();
					MenuController.getInstance().setMenuLoaded(false);
				}
			});
		}

		/**
		 * 简单Toast提示
		 * @param text
		 * @param time 0 Toast.LENGTH_SHORT,1 Toast.LENGTH_LONG 
		 */
		@JavascriptInterface
		public void showToast(String text, int time) {
			// 0 shows a short toast and 1 a long one; other values show nothing.
			switch (time) {
			case 0:
				CommonUtils.showShortToast(text);
				break;
			case 1:
				CommonUtils.showLongToast(text);
				break;

			default:
				break;
			}
		}

		@JavascriptInterface
		public String getJson() {
			// ts is the current time in milliseconds. key is digestHex of the API key followed by
			// ts, with 32 as its second argument, so the page gets a value tied to that moment.
			String ts = String.valueOf(new Date().getTime());
			return CommonUtils.buildJsonString(new String[] { "uid", "ts", "key" }, new Object[] { AppGlobals.loginUser.getUid(), ts,
			        CommonUtils.digestHex(AppGlobals.loginUser.getAPIkey() + ts, 32) });
		}

		@JavascriptInterface
		public String getAddress() {
			return mAddressJson;
		}

		/**
		 * 记录当前div的id
		 */
		@JavascriptInterface
		public void postDivId(String divId) {
			// Qualified with WebView.this because the parameter shadows the field.
			WebView.this.divId = divId;
		}

	}
}
