/*
 * Lets an activity share content to social platforms through the Umeng share SDK. The constructor
 * binds one ShareAction to the activity and its listener. Callers then set the title, text, URL,
 * image and share type and call showShareBoard, which shows a grid dialog of platforms and passes
 * the tapped one to shareTo. shareTo applies the stored fields to that one ShareAction and starts
 * the share. initPlatforms sets the SDK's platform keys and global flags and may create a WebView
 * that closeWebView later resets.
 */
package com.garrevan.garrevan.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;

/**
 * 分享实现
 */
public class ShareManager {
    private static final String TAG = "ShareManager";

    public enum ShareType {
        APP, DEVICE
    }

    private Activity activity = null;

    private UMShareAPI shareApi = null;

    private UMImage shareImage;

    private String shareTitle;

    private String shareText;

    /**
     * Defaults to the download page URL until setShareUrl replaces it; Sina shares ignore it and
     * send an empty target URL.
     */
    private String shareUrl = ThirdPartyAppConfig.pageDownloadUrl;

    private ShareAction shareAction;

    private ShareType shareType;

    /**
     * umeng回调
     */
    UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    /**
     * Created by openWebView only when the Sina or QQ client is missing, so it may stay null.
     */
    private WebView webView;

    /**
     * Sets the app name as the default title and builds a single ShareAction that every later
     * shareTo call reconfigures and reuses.
     */
    public ShareManager(Activity activity){
        this.activity = activity;
        shareTitle = activity.getString(R.string.app_name);
        shareApi = UMShareAPI.get(this.activity);
        shareAction = new ShareAction(this.activity);
        shareAction.setCallback(shareListener);
    }
    /**
     * 初始化分享平台的key及绑定secret
     */
    public void initPlatforms() {
        Log.LOG = false;
        Config.OpenEditor = true;
        Config.IsToastTip = false;

        PlatformConfig.setSinaWeibo(ThirdPartyAppConfig.weiboAppId, ThirdPartyAppConfig.weiboAppSecret);
        PlatformConfig.setQQZone(ThirdPartyAppConfig.qqAppId, ThirdPartyAppConfig.qqAppKey);
        PlatformConfig.setWeixin(ThirdPartyAppConfig.wxAppId, ThirdPartyAppConfig.wxAppSecret);

        openWebView();
    }

    public void setShareText(String message){
        shareText = message;
    }

    public void setShareTitle(String title){
        shareTitle = title;
    }

    public void setShareUrl(String url){
        shareUrl = url;
    }

    public void setShareImage(Bitmap bitmap){
        shareImage = new UMImage(activity,bitmap);
    }

    public void setShareImageRes(int resId){
        shareImage = new UMImage(activity,resId);
    }

    public void setShareType(ShareType type){
        shareType = type;
    }

    /**
     * 显示分享对话框
     */
    public void showShareBoard() {
        final CommonDialog dialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_GRID);
        // Names come from resources, while media and icons are fixed here, and all three are
        // matched by index. The resource array must therefore list exactly these seven platforms
        // in this order, because the adapter's count comes from names and a longer array would
        // index past the icon and media arrays.
        String[] shareNames = activity.getResources().getStringArray(R.array.share_media_name);
        final SHARE_MEDIA[] shareMedias = {SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,  SHARE_MEDIA.SINA,SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL};
        int[] shareIcons = {R.drawable.ic_wx,R.drawable.ic_wx_circle, R.drawable.ic_qq, R.drawable.ic_qzone,R.drawable.ic_sina,R.drawable.ic_sms, R.drawable.ic_email};
        BaseAdapter shareAdapter = new ShareGridAdapter(shareNames, shareIcons);
        dialog.getGridView().setAdapter(shareAdapter);

        dialog.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The grid position maps straight to a platform; for example, position 2 is QQ and
                // position 4 is Sina.
                SHARE_MEDIA curMedia = shareMedias[position];
                shareTo(curMedia);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * WeChat, WeChat Moments and QZone first check that the needed client is installed and show a
     * toast when it is not; QQ, Sina, SMS and email share without that check.
     */
    private void shareTo(SHARE_MEDIA curMedia){
        switch (curMedia){
            case WEIXIN:
                if(shareApi.isInstall(activity,SHARE_MEDIA.WEIXIN)) {
                    UMImage shareImage = this.shareImage;
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN).withMedia(shareImage).withTargetUrl(
                            this.shareUrl).withText(shareText).withTitle(shareTitle).share();
                }else{
                    CommonUtils.showShortToast(R.string.share_noinstall_weixin);
                }
                break;
            case WEIXIN_CIRCLE:
                if(shareApi.isInstall(activity,SHARE_MEDIA.WEIXIN)){
                    UMImage shareImage = this.shareImage;
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(shareImage).withTargetUrl(
                            this.shareUrl).withText(shareText).withTitle(shareText).share();
                }else{
                    CommonUtils.showShortToast(R.string.share_noinstall_weixin);
                }
                break;
            case QQ:
                shareAction.setPlatform(SHARE_MEDIA.QQ).withMedia(this.shareImage).withTargetUrl(
                        this.shareUrl).withText(shareText).withTitle(shareTitle).share();
                break;
            case QZONE:
                if(shareApi.isInstall(activity,SHARE_MEDIA.QQ)){
                    shareAction.setPlatform(SHARE_MEDIA.QZONE).withMedia(this.shareImage).withTargetUrl(
                            this.shareUrl).withText(shareText).withTitle(shareTitle).share();
                }else{
                    CommonUtils.showShortToast(R.string.share_noinstall_qq);
                }
                break;
            case SINA:
                // This local shareImage stays in scope for the case labels below it, which is why
                // SMS and EMAIL write this.shareImage explicitly.
                UMImage shareImage = this.shareImage;
                // For an APP share, the bundled virtual_main image replaces any image the caller
                // set; for DEVICE or an unset type, the caller's image is used.
                if(shareType == ShareType.APP){
                    shareImage = new UMImage(activity, R.drawable.virtual_main);
                }
                // The Sina text is the sina_share string followed by shareText, with an empty URL
                // and title.
                shareAction.setPlatform(SHARE_MEDIA.SINA).withMedia(shareImage).withTargetUrl("").withText(AppGlobals.appContext.getString(R.string.sina_share)+shareText).withTitle("")
                        .share();
                break;
            case SMS:
                shareAction.setPlatform(SHARE_MEDIA.SMS).withMedia((UMImage)null).withTargetUrl(
                        this.shareUrl).withText(shareText).withTitle(shareTitle).share();
                break;
            case EMAIL:
                shareAction.setPlatform(SHARE_MEDIA.EMAIL).withMedia(this.shareImage).withTargetUrl(
                        this.shareUrl).withText(shareText).withTitle(shareTitle).share();
                break;
        }
    }

    /**
     * An inner class, so it can inflate views and load drawables from the outer activity.
     */
    public class ShareGridAdapter extends BaseAdapter {

        private String[] names;
        private int[] iconIds;

        public ShareGridAdapter(String[] names, int[] iconIds) {
            this.names = names;
            this.iconIds = iconIds;
        }

        @Override
        public int getCount() {
            // The number of cells follows names, so iconIds needs at least as many entries.
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Reuses convertView and its ViewHolder when the grid recycles a cell, and inflates a
            // new one only when none is given.
            if (convertView == null) {
                view = View.inflate(activity, R.layout.grid_view_item, null);
                holder = new ViewHolder();
                // The cast assumes that the root view of grid_view_item is itself a TextView.
                holder.textView = (TextView) view;
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(names[position]);
            Drawable drawable = activity.getResources().getDrawable(iconIds[position]);
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            return view;
        }

        public class ViewHolder {
            public TextView textView;
        }
    }

    public void openWebView() {
        Logger.info(TAG, "ShareManager openWebview");
        // 新浪微博或QQ客户端未安装时才创建WebView
        if (shareApi.isInstall(activity,SHARE_MEDIA.SINA) && shareApi.isInstall(activity,SHARE_MEDIA.QQ)){
            return;
        }
        // Reached when at least one of the Sina or QQ clients is missing; a second call creates a
        // new WebView in place of the old one.
        webView = new WebView(activity);
        WebViewHelper.resetWebView(webView);
    }

    public void closeWebView() {
        Logger.info(TAG, "ShareManager closeWebview");
        // Does nothing when openWebView never created a WebView; otherwise it resets that WebView
        // again and keeps the reference.
        if (webView != null) {
            WebViewHelper.resetWebView(webView);
        }
    }
}
