/*
 * Displays one stored message passed as the msgInfo extra and marks it as read. Device messages
 * show plain text. Official messages show either plain text, a URL loaded in the WebView, or HTML
 * fetched by ServerRequests. That fetch answers through dispatchMessage with code 9030 carrying an
 * OfficialDetail or 9031 carrying an error string. After the content is shown, processLogic
 * updates the ISREAD column, sends 9018 for device messages, and cancels the system notification
 * whose id matches the message id.
 */
package com.garrevan.garrevan.view;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.bean.export.OfficialDetail;

/**消息详情
 * class name：MsgDetailActivity
 */
public class MsgDetailActivity extends BaseActivity {
	public final static String LOG_TAG = MsgDetailActivity.class.getSimpleName();
	
	private TextView titleText, timeText, contentText;
	private WebView contentWeb;
	
	@Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
	        case 9030:
				handleDetailResult(msg, true);
	        	break;
	        case 9031:
	        	handleDetailResult(msg, false);
	        	break;
    	}
    }
    
    /**
     * For 9030 a null object is ignored; for 9031 the object must be a String, and a null error
     * shows no toast.
     */
    protected void handleDetailResult(Message msg, boolean isDetail) {
    	if(isDetail){
			if (msg.obj != null) {
				OfficialDetail detail = (OfficialDetail) msg.obj;
				showOfficialDetail(detail);
			}
		}else{
    		String error = (String) msg.obj;
    		if (error != null) {
    			CommonUtils.showShortToast(error);
    		}
    	}
    }

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_msg_detail);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		this.contentText = (TextView) this.findViewById(R.id.content_txt);
		this.contentText.setMovementMethod(new ScrollingMovementMethod());
		
		this.titleText = (TextView) this.findViewById(R.id.title_txt);
		this.timeText = (TextView) this.findViewById(R.id.time_txt);
		
		contentWeb = (WebView) findViewById(R.id.content_web);
	}

	@Override
	protected void setListener() {
		contentWeb.getSettings().setDefaultTextEncodingName("UTF-8");
		// Colour 0 is fully transparent, so the activity background shows behind the page.
		contentWeb.setBackgroundColor(0);
		// Returning true after loadUrl keeps followed links inside this WebView instead of handing
		// them to another app.
		contentWeb.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		
		this.titleView.setText(R.string.title_msg_list_detail);
		
		final Msg msgVo = (Msg) this.getIntent().getSerializableExtra("msgInfo");
		// A message without a type, or a missing extra, shows the no-message tip. A typed message
		// whose level is null matches neither branch, so nothing is written.
		if (msgVo != null && msgVo.getType() != null) {
			if ("typeDevice".equals(msgVo.getType()) && msgVo.getLevel() != null) { // 设备消息
				//下面只是用来在头部显示信息
				String time = "";
				if (msgVo.getRecvTime() != null) {
					// A value containing T has each T replaced by a space. Any other value is
					// parsed as a long timestamp and shown as HH:mm, and a non-numeric value makes
					// Long.parseLong throw.
					if (msgVo.getRecvTime().contains("T")) {
						time = msgVo.getRecvTime().replace("T", " ");
					} else {
						time = CommonUtils.formatTimestamp(Long.parseLong(msgVo.getRecvTime()), "HH:mm");
					}
				}
				// Notify-type levels (including "5" and "6") use the title and the fault level
				// uses the description; any other level leaves the title view unchanged.
				if ("levelNotify".equals(msgVo.getLevel()) || "5".equals(msgVo.getLevel()) || "6".equals(msgVo.getLevel())) {
					titleText.setText(msgVo.getTitle());
				} else if ("levelFault".equals(msgVo.getLevel())) {
					titleText.setText(msgVo.getDescription());
				}			
				timeText.setText(time);
				contentWeb.setVisibility(View.GONE);
				contentText.setVisibility(View.VISIBLE);
				contentText.setText(msgVo.getContent());
			} else if ("typeOfficial".equals(msgVo.getType()) && msgVo.getLevel() != null) { // 官方消息
				titleText.setText(msgVo.getTitle());
				String time = "";
				if (msgVo.getRecvTime() != null) {
					if (msgVo.getRecvTime().contains("T")) {
						time = msgVo.getRecvTime().replace("T", " ");
					} else {
						time = CommonUtils.formatTimestamp(Long.parseLong(msgVo.getRecvTime()), "HH:mm");
					}
				}
				timeText.setText(time);
				// 加载详情接口
				if ("levelOfficialNormal".equals(msgVo.getLevel())) {
					Logger.log(LOG_TAG, "----LEVEL_NORMAL----:" + msgVo.getOfficialId());
					contentWeb.setVisibility(View.VISIBLE);
					contentText.setVisibility(View.GONE);
					// new Handler() binds to the current thread's looper, so the detail request
					// runs after processLogic returns; its result arrives later as 9030 or 9031.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							ServerRequests.getOfficialMessageDetail(msgVo.getOfficialId());
						}
					});
				} 
				// 加载url
				else if ("levelOfficialUrl".equals(msgVo.getLevel())) {
					Logger.log(LOG_TAG, "----LEVEL_URL----" + msgVo.getContent());
					contentText.setVisibility(View.GONE);
					contentWeb.setVisibility(View.VISIBLE);
					contentWeb.loadUrl(msgVo.getContent());
				} 
				// 只加载内容
				else if("levelOfficialReply".equals(msgVo.getLevel())) {
					Logger.log(LOG_TAG, "----LEVEL_REPLY----" + msgVo.getContent());
					contentText.setVisibility(View.VISIBLE);
					contentWeb.setVisibility(View.GONE);
					contentText.setText(msgVo.getContent());
				} else {
					// Official messages of any other level show text only when the content is
					// non-empty, and otherwise keep the layout's default visibility.
					if (!TextUtils.isEmpty(msgVo.getContent())) {
						contentWeb.setVisibility(View.GONE);
						contentText.setVisibility(View.VISIBLE);
						contentText.setText(msgVo.getContent());
					}
				}
			}
		} else {
			contentWeb.setVisibility(View.GONE);
			contentText.setVisibility(View.VISIBLE);
			contentText.setText(R.string.tip_no_msg);
		}
		
		// A missing message stops here, so nothing is marked read and no notification is
		// cancelled.
		if (msgVo == null) {
			return;
		}
		
		MsgUtil.updateMsg(msgVo.getId(), new String[]{"ISREAD"}, new String[]{"1"});
		
		if ("typeDevice".equals(msgVo.getType()) && msgVo.getDeviceId() != null) {
			HandlerRegistry.sendMsg(9018, msgVo.getId());
		}
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message id doubles as the notification id.
		manager.cancel(Integer.valueOf(msgVo.getId()).intValue());
	}
	
    @Override
	public void back(View view) {
		this.finish();
	}
    
	private void showOfficialDetail(OfficialDetail detail) {
		this.titleText.setText(detail.getTitle());
		// "&amp;" is removed first, so escaped entities lose their ampersand before the rest is
		// replaced; for example "&amp;lt;b&amp;gt;" becomes "lt;bgt;" and then "<b>".
		String content = detail.getContent().replaceAll("&amp;", "").replaceAll("quot;", "\"").replaceAll("lt;", "<").replaceAll("gt;", ">");
		// A null base URL loads the HTML with no origin for relative links.
		contentWeb.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}
    
    @Override 
    public void onResume() {
        super.onResume();
        WebViewHelper.resumeWebView(contentWeb);
    }

    @Override 
    public void onPause() {
        super.onPause();
        contentWeb.clearFocus();
        // Focus is cleared before pausing the WebView through WebViewHelper, and onResume restores
        // it.
        WebViewHelper.pauseWebView(contentWeb);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (contentWeb != null) {
	    	// The null check covers a destroy that happens before findViewById has assigned the
	    	// WebView.
	    	contentWeb.destroy();
    	}
    }
}
