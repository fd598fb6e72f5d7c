/*
 * Hosts the mall tab. loadMallHome fetches the mall URL and client id, showing a loading view and,
 * on failure, a retry view. When both values are present, initYouzanSdk initialises the SDK,
 * inflates the browser layout into rootLayout, subscribes to auth, state and share events, syncs a
 * token and loads the URL. tryLazyLoad fetches a login token and keeps it in the token field.
 * loadInitToken fetches an initial token, used when the user can't log in or the page needs no
 * login, and syncs it without storing it. Messages from dispatchMessage trigger a login retry or a
 * logout, and the browser follows the fragment's pause, resume and destroy calls.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.basic.YouzanBasicSDKAdapter;
import com.youzan.androidsdk.basic.YouzanBrowser;
import com.youzan.androidsdk.event.AbsAuthEvent;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.event.AbsStateEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.bean.YouZanMallHomeInfo;
import com.garrevan.bean.YouZanTokenInfo;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.ApiClient;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.http.HttpCallback;

import org.json.JSONObject;

public class YouzanFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private static final String TAG = YouzanFragment.class.getSimpleName();

	private LinearLayout rootLayout;

	private TextView titleView;

	private ImageView backImage;

	private View topBar;

	private View exceptionLayout;
	private View loadFailView;
	private View loadingView;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Stays null until the mall home info loads, so every later use checks for null first.
	 */
	private YouzanBrowser browser;

	/**
	 * Set by a successful tryLazyLoad and cleared by logoutYouzan. If present, it is synced again
	 * whenever initYouzanSdk runs.
	 */
	private YouzanToken token;

	private int titleColor;


	@Override
	protected View createView(LayoutInflater inflater) {
		// Destroys a browser left from an earlier view before the new layout is inflated.
		if (browser != null) {
			browser.destroy();
			browser = null;
		}

		return inflater.inflate(R.layout.fragment_youzan_mall, null);
	}

	@Override
	protected void initViews(View view) {
		rootLayout = view.findViewById(R.id.youzan_mall_root);
		titleView = view.findViewById(R.id.title);
		backImage = view.findViewById(R.id.back_img);
		topBar = view.findViewById(R.id.top);

		titleColor = getResources().getColor(R.color.c5);

		exceptionLayout = view.findViewById(R.id.exception_layout);
		loadFailView = view.findViewById(R.id.loading_fail);
		loadingView = view.findViewById(R.id.loading_progress);

	}

	@Override
	protected void initData() {
		backImage.setOnClickListener(this);
		loadFailView.setOnClickListener(this);
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	@SuppressLint({"SetJavaScriptEnabled"})
	@Override
	protected void onViewInitialized() {
		ImmersionBar.setTitleBar(activity, topBar);
		titleView.setText(R.string.tab_mall);
		backImage.setVisibility(View.GONE);
		topBar.setBackgroundResource(R.color.white);
		titleView.setTextColor(titleColor);
		// The mall request starts only after the views are found and styled, because loadMallHome
		// changes their visibility.
		loadMallHome();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// This branch does nothing.
		if (id == R.id.back_img) {
			// the back button is hidden on this tab
		} else if (id == R.id.loading_fail) {
			loadMallHome();
		}
	}

	/**
	 * Runs only after handleMallHome has confirmed that the URL and client id are not null.
	 */
	private void initYouzanSdk(YouZanMallHomeInfo info) {
		// init youzan sdk first
		YouzanSDK.init(getActivity().getApplicationContext(), info.getClientId(), new YouzanBasicSDKAdapter());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				 ViewGroup.LayoutParams.MATCH_PARENT);

		LayoutInflater inflater =  LayoutInflater.from(getActivity());

		// 总布局
		View view = inflater.inflate(R.layout.youzan_mall_browser_layout,null);
		view.setLayoutParams(params);
		rootLayout.addView(view);

////////////////show youzanbrowser step1///////////////////

		swipeRefreshLayout = view.findViewById(R.id.swipe);
		browser = view.findViewById(R.id.view);

		swipeRefreshLayout.setOnRefreshListener(this);
		browser.setOnKeyListener(new BackKeyListener());
		swipeRefreshLayout.setColorSchemeResources(R.color.theme_color_blue);
		// Pull-to-refresh stays off until the first state event turns it on.
		swipeRefreshLayout.setEnabled(false);

		// Switches from the loading or error views to the browser.
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		exceptionLayout.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		loadFailView.setVisibility(View.GONE);

////////////////show youzanbrowser step2///////////////////

		browser.setWebViewClient(new YouzanWebViewClient());

		// When login is needed and the server is connected, a login token is requested. With no
		// connection and no stored password, the login screen opens with request code 1. With no
		// connection and a stored password, nothing happens here, and message 1007 (login) later
		// calls tryLazyLoad.
		browser.subscribe(new AbsAuthEvent() {
			@Override
			public void call(Context context, boolean needLogin) {
				Logger.d("YouzanFragment", "needLogin:" + needLogin);
				if (needLogin) {
					if (MachtalkSDK.getMessageManager().isServerConnected()) {
						tryLazyLoad(); // 开始登录商城
					}else if (!UserSession.hasPassword()) {
							Intent loginIntent = PageIntents.createIntent("app_login");
							startActivityForResult(loginIntent, 1);
					}
				} else {
					loadInitToken();
				}
			}
		});

		browser.subscribe(new AbsStateEvent() {
			@Override
			public void call(Context context) {
				titleView.setText(browser.getTitle());
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
			}
		});

		browser.subscribe(new AbsShareEvent(){
			@Override
			public void call(Context context, GoodsShareModel model) {
				// Description and link are joined with a space between them.
				String shareText = model.getDesc() + " " + model.getLink();
				Intent sIntent = new Intent();
				sIntent.setAction(Intent.ACTION_SEND);
				sIntent.putExtra(Intent.EXTRA_TEXT,shareText);
				sIntent.putExtra(Intent.EXTRA_SUBJECT, model.getTitle());
				sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sIntent.setType("text/plain");
				startActivity(sIntent);
			}
		});

		// A user who can't log in gets an init token. Otherwise a stored token is synced, or, if
		// the server is connected, a new login is requested. With neither, the auth event or
		// message 1007 does the login later.
		if(!AppGlobals.loginUser.canLogin()) {
			loadInitToken();
		}else{
			if(token != null) {
				// init browser
				browser.sync(token);
			}
			else if(MachtalkSDK.getMessageManager().isServerConnected()) {
				tryLazyLoad();
			}
		}

		// The URL is loaded after the event subscriptions and the token sync calls are made.
		browser.loadUrl(info.getUrl());
	}

	@Override
	public void onRefresh() {
		// Does nothing before the mall home has loaded and created the browser.
		if (browser != null) {
			browser.reload();
		}
	}

	class YouzanWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.info(TAG, "OnPageFinished url: " + url);

			// The refresh spinner stops on both the page-finished and state-event paths.
			if(swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	class BackKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts only on the key-down of back. It returns pageGoBack's result, so back is
			// consumed only when the browser handles it; otherwise false lets the activity handle
			// it.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (browser != null) {
						return browser.pageGoBack();
					}
				}
			}
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the login screen started by the auth event, and cancelling it sends
		// the browser back a page. Any other code with RESULT_OK is passed to receiveFile.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Logger.d("YouzanFragment", "onActivityResult login RESULT_CANCELED");
				if (browser != null) {
					browser.pageGoBack();
				}
			}
		} else {
			//文件上传
			if (resultCode == Activity.RESULT_OK && browser != null) {
				browser.receiveFile(requestCode, intent);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (browser != null) {
			browser.onPause();
		}
	}

	@Override
	public void onResume() {
		// The browser is resumed before the fragment's own onResume.
		if (browser != null) {
			browser.onResume();
		}
		super.onResume();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Nulled after destroy so that pending callbacks and listeners hit their null checks.
		if (browser != null) {
			browser.destroy();
			browser = null;
		}
		super.onDestroy();
	}

	@Override
	public void dispatchMessage(Message msg) {
		// 1007 (login) retries the mall login and 1001 (logout, kick-out) logs out of the mall.
		// Other messages are ignored.
		switch (msg.what) {
		case 1007:
			tryLazyLoad();
			break;
		case 1001:
			logoutYouzan();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns early without an activity or browser, so a login message that arrives before the
	 * mall loads does nothing. Failures are only logged.
	 */
	protected void tryLazyLoad() {
		Logger.info(TAG, "开始登录商城.");
		if(getActivity() == null || browser == null) {
			return;
		}

		ApiClient.shopLogin(new HttpCallback<YouZanTokenInfo>(){
			@Override
			public void onSuccess(YouZanTokenInfo result) {
				YouZanTokenInfo info = result;
				handleLoginToken(info);
			}
			@Override
			public void onFailed(String error) {
				Logger.d(TAG, "getLoginToken YouZanTokenInfo onFailed:" + error);
			}
			
			private void handleLoginToken(YouZanTokenInfo info) {
				Logger.d(TAG, "getLoginToken YouZanTokenInfo onSuccess");
				if (info != null) {
					try {
						// Rebuilds a JSONObject from the string form of toJsonObject() and builds
						// the SDK token from it. Any parse error is caught and logged.
						JSONObject json=new JSONObject(info.toJsonObject().toString());
						token = new YouzanToken(json);
						if(browser != null){
							browser.sync(token);
						}
					} catch (Exception e) {
						Logger.d(TAG,e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Clears the stored token first so that a later initYouzanSdk won't sync it. The SDK's
	 * userLogout runs whether the server logout succeeds or fails.
	 */
	protected void logoutYouzan() {
		Logger.info(TAG, "退出商城.");
		token = null;
		ApiClient.logout(new HttpCallback<Integer>(){
			@Override
			public void onSuccess(Integer result) {
				Integer logout = result;
				handleLogout(logout);
			}
			@Override
			public void onFailed(String error) {
				Logger.e(TAG, "onLogout onFailed:" + error);
				try {
					// Exceptions, including a null getActivity() on a detached fragment, are
					// caught and logged.
					YouzanSDK.userLogout(getActivity().getApplicationContext());
				}catch (Exception e) {
					Logger.d(TAG, "YouzanSDK userLogout error:" + e.getMessage());
				}

			}

			private void handleLogout(Integer logout) {
				Logger.e(TAG, "onLogout onSuccess a");
				try {
					YouzanSDK.userLogout(getActivity().getApplicationContext());
				} catch (Exception e) {
					Logger.d(TAG,"YouzanSDK userLogout error:" + e.getMessage());
				}

			}
		});
	}
	
	/**
	 * Same guard as tryLazyLoad: without an activity or browser, no request is made.
	 */
	private void loadInitToken() {
		if(getActivity() == null || browser == null) {
			return;
		}
		
		ApiClient.initShopToken(new HttpCallback<YouZanTokenInfo>(){
			@Override
			public void onSuccess(YouZanTokenInfo result) {
				YouZanTokenInfo info = result;
				handleInitToken(info);
			}
			@Override
			public void onFailed(String error) {
				Logger.d(TAG, "getInitToken YouZanTokenInfo onFailed:" + error);
			}

			private void handleInitToken(YouZanTokenInfo info) {
				Logger.d(TAG, "getInitToken YouZanTokenInfo onSuccess");
				if (info != null) {
					try {
						YouzanToken initToken;
						JSONObject json=new JSONObject(info.toJsonObject().toString());
						// This token is synced but not stored in the token field, so a later
						// initYouzanSdk won't reuse it.
						initToken = new YouzanToken(json);
						if(browser != null) {
							browser.sync(initToken);
						}
					} catch (Exception e) {
						Logger.d(TAG,e.getMessage());
					}
				}
			}
		});
	}

	private void loadMallHome() {
		// Stopping first resets any animation already running, for example when retrying from the
		// fail view.
		LoadingAnimator.stopLoading(loadingView);
		LoadingAnimator.startLoading(loadingView);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setVisibility(View.GONE);
		}

		exceptionLayout.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		loadFailView.setVisibility(View.GONE);

		ApiClient.getShopUrl(new HttpCallback<YouZanMallHomeInfo>(){
			@Override
			public void onSuccess(YouZanMallHomeInfo result) {
				handleMallHome(result);
			}
			@Override
			public void onFailed(String error) {
				onMallHomeLoaded(false,null);
				Logger.d(TAG, "getMallHomeUrl onFailed:" + error);
			}
			private void handleMallHome(YouZanMallHomeInfo info) {
				Logger.d(TAG, "getMallHomeUrl onSuccess");
				if (info != null) {
					try {
						// A missing URL or client id counts as a failed load, as does a null
						// result or an exception.
						if((info.getUrl() ==null) || (info.getClientId() ==null)) {
							onMallHomeLoaded(false,null);
						}else{
							onMallHomeLoaded(true,info);
						}
					} catch (Exception e) {
						onMallHomeLoaded(false,null);
						Logger.d(TAG,e.getMessage());
					}
				} else {
					onMallHomeLoaded(false,null);
				}
			}	
		});

	}
	
	/**
	 * Stops the loading animation in both cases, then either builds the browser or shows the fail
	 * view, whose click retries loadMallHome.
	 */
	private void onMallHomeLoaded(boolean success, YouZanMallHomeInfo info) {
		LoadingAnimator.stopLoading(loadingView);
		if(success) {
			initYouzanSdk(info);
		}else {
			if(swipeRefreshLayout != null) {
				swipeRefreshLayout.setVisibility(View.GONE);
			}
			exceptionLayout.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			loadFailView.setVisibility(View.VISIBLE);
		}
	}
}
