/*
 * An activity that shows one named page from a device's XmlViewContainer. processLogic reads
 * pageName and deviceId from the intent and finishes if no container is found. Otherwise it moves
 * the page view into the frame layout, wrapped in a ScrollView when both the page and this
 * activity allow scrolling, then shows it, fires "init" and colors the status bar from the first
 * background found. onResume and onPause show or close the float menu and resume or pause the
 * container's WebView. exit finishes the activity, and 150 ms later fires "close", closes the view
 * and clears the frame and the WebView.
 */
package com.garrevan.view.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.view.R;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.ViewGlobal;

/**
 * 页面类pageView
 */
public class PageView extends BaseContainer {

    protected static String TAG = PageView.class.getSimpleName();

    private BaseView view = null;
    private String pageName;
    private String deviceId = null;
    /**
     * Messages naming this pid are handled the same as messages naming deviceId.
     */
    private String devicePid; // 子设备id
    private FrameLayout frameLayout = null;
    private FloatMenuView menu;
    /**
     * The ScrollView wrap in processLogic needs this to parse as true.
     */
    private String scroll = "false"; // 是否可滚动
    /**
     * Reset when the layout loads; exit uses it to hold back pages that have been open for under
     * one second.
     */
    private long time = System.currentTimeMillis();

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // For what 9017, msg.obj is treated as a message id and looked up through MsgUtil. A
            // non-String obj leaves cmd null, so nothing happens.
            case 9017:
                Msg cmd = null;
                if (msg.obj instanceof String) {
                    cmd = MsgUtil.findMsgById((String) msg.obj);
                }
                if (deviceId != null && cmd != null) {
                    if (deviceId.equals(cmd.getDeviceId())
                            || (devicePid != null && devicePid.equals(cmd.getDeviceId()))) {
                        // Only the "unbind" and "reset" official ids close the page.
                        if ("unbind".equals(cmd.getOfficialId())
                                || "reset".equals(cmd.getOfficialId())) { // 删除设备或重置
                            Logger.info(TAG, "device has been deleted by host, finish");
                            exit();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.page);
        time = System.currentTimeMillis();
    }

    /**
     * 处理具体的操作
     */
    @Override
    protected void processLogic() throws Exception {

        frameLayout = (FrameLayout) findViewById(R.id.page_frame_layout);

        Intent intent = getIntent();
        pageName = intent.getStringExtra("pageName");
        deviceId = intent.getStringExtra("deviceId");

        XmlViewContainer container = ViewManager.getContainer(deviceId, true);
        // With no container for deviceId, the activity finishes before any view is attached.
        if (container == null) {
            Logger.d(TAG, "Invalid deviceId = " + deviceId);
            finish();
            return;
        }
        device = container.getPageInfo();
        if (null != device) {
        	// 子设备的页面
        	devicePid = device.getPid();
        }
        // 根据页面名称，查询子组件
        view = container.findView(pageName);
        // Casts the page view to LinearView. The wrap happens only when the page's scroll is not
        // "false" and this activity's scroll parses as true.
        if (null != view && !((LinearView) view).getScroll().equals("false") && Boolean.parseBoolean(this.scroll)) {
            ScrollView sv = new ScrollView(context);
            frameLayout.addView(sv, 0);

            // fill the parent width and height
            ViewGroup.LayoutParams lp = sv.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            sv.setVerticalScrollBarEnabled(false);

            if (null != view) {
                // The view is detached from any earlier parent first, because an Android View can
                // have only one parent.
                ViewGroup parent = (ViewGroup) view.getView().getParent();
                if (null != parent) {
                    parent.removeView(view.getView());
                }
                sv.addView(view.getView());
                // 展示页面
                view.show();
            }
        } else {
            if (null != view) {
                ViewGroup parent = (ViewGroup) view.getView().getParent();
                if (null != parent) {
                    parent.removeView(view.getView());
                }
                frameLayout.addView(view.getView());
                view.show();
            }
        }
        // 添加浮动菜单
        menu = (FloatMenuView) container.findView(pageName + "FloatMenu");

        // "init" fires only after the page view has been shown.
        container.trigger("init", pageName);
        // 设置状态栏字体
        setImmersionBar();
    }
    
    private void setImmersionBar() {
    	String bkImg = null;
    	if(view != null)
    		bkImg = findFirstBkImg(view);
        // Only a "#" background is used, and a comma list keeps its first color. For example,
        // "#FFFFFF" has length 7 and parses to 0xFFFFFF, which exceeds 0xFFFFC8, so the status bar
        // gets dark font. Longer strings skip three characters, so "#80FFFFFF" parses "FFFFFF".
        if(bkImg != null && bkImg.startsWith("#")) {
        	if(bkImg.contains(","))
        		bkImg = bkImg.split(",")[0];
        	int color;
        	if(bkImg.length() == 7) {
        		color = Integer.valueOf(bkImg.substring(1), 16);
        		if(color > 0xFFFFC8) {
        			mImmersionBar.statusBarDarkFont(true);
        		}
        	} else {
        		color = Integer.valueOf(bkImg.substring(3), 16);
        		if(color > 0xFFFFC8) {
        			mImmersionBar.statusBarDarkFont(true);
        		}
        	}
            Logger.info(TAG, "page页面沉浸式状态栏颜色：" + bkImg);
            mImmersionBar.fitsSystemWindows(true).statusBarColor(bkImg).init();
        } else {
        	mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
        }
    }
    
    /**
     * Follows only first children depth-first: it returns the view's own bkImg, otherwise searches
     * its first child, and returns null at a leaf.
     */
    private String findFirstBkImg(BaseView view) {
    	if(view != null && view.getBkImg() != null) {
    		return view.getBkImg();
    	} else if(view.getChildren() != null && view.getChildren().size() > 0) {
    		return findFirstBkImg(view.getChildren().get(0));
    	} else {
    		return null;
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared app context at this activity while it is in the foreground.
        ViewGlobal.appContext = this;
        if (menu != null)
            menu.show();

        XmlViewContainer container = ViewManager.getContainer(deviceId, true);
        if (container != null) {
            WebViewHelper.resume(container.getWebView());
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (menu != null)
            menu.close();

        XmlViewContainer container = ViewManager.getContainer(deviceId, true);
        if (container != null) {
            WebViewHelper.pause(container.getWebView());
        }
    }

    @Override
    public void exit() {
        ViewGlobal.getInstance().releaseController();
        ViewGlobal.getInstance().dismissDialog();
    	// 页面打开不足1秒时延迟关闭
        if(System.currentTimeMillis() - time < 1000) {
        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        finish();

        // 延时执行关闭逻辑
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                XmlViewContainer container = ViewManager.getContainer(deviceId, true);
                if (container != null) {
                    container.trigger("close", pageName);
                    if (view != null)
                        view.close();
                    if (frameLayout != null)
                        frameLayout.removeAllViews();
                    WebView webView = container.getWebView();
                    if (webView != null)
                        webView.loadUrl("");
                }
            }
        }, 150);

    }

    @Override
    public void onAttachedToWindow() {
        // Hides the navigation bar on the decor view before the base class handles the attach.
        ViewManager.hideNavigationBar(getWindow().getDecorView());
        super.onAttachedToWindow();
    }
}
