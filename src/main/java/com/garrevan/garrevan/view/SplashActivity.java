/*
 * Shows the launch screen, prepares storage and the saved user, then forwards to the guide or main
 * page. onCreate sets the locale flag, the crash-report mail settings and the statistics options
 * before calling the base onCreate. processLogic either asks for storage permission, and the grant
 * runs processLogic again, or loads the cached ad image and the user, starts device loading and
 * push, and forwards. Two process-wide flags on CloudWindowApp, pushStarted and splashShown, carry
 * over between launches in the same process, so a second launch skips the two-second wait.
 * dispatchMessage shows a fetched ad image or handles an expired session.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CrashReporter;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.MailConfig;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.ViewManager;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.StorageHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;

public class SplashActivity extends BaseActivity {

    protected static final String SPLASH_TAG = SplashActivity.class.getSimpleName();
    /**
     * Stays null when loadViewLayout finished the activity, because findViewById then skips the
     * lookup; both image paths check it for null.
     */
    protected ImageView adImage;

    @Override
    protected void dispatchMessage(Message message) {
        // Two codes go to loadAdResult, with success true and false, and one goes to
        // handleSessionExpired; any other code is ignored.
        switch (message.what) {
            case 9005:
                loadAdResult(message, true);
                break;
            case 9006:
                loadAdResult(message, false);
                break;
            case 1009:
                handleSessionExpired(message);
                break;
        }
    }

    protected void loadAdResult(Message message, boolean ok) {
        if (ok) {
            // On success obj must be a String, which is passed with the "AdPic" group to the same
            // loader processLogic uses for the cached adFileName.
            String url = (String) message.obj;
            if (adImage != null) {
                Drawable startPic = ImageFileHelper.loadCachedDrawable("AdPic", url);
                adImage.setImageDrawable(startPic);
            }
            Logger.i(SPLASH_TAG, "启动页广告获取成功！");
        } else {
            // On failure obj is only joined into the log text, so it may be of any type.
            Logger.e(SPLASH_TAG, "启动页广告获取失败  - " + message.obj);
        }
    }

    /**
     * obj must be a String prompt, or the cast throws; the handler shows it, clears the stored
     * password, sets the first-launch flag and drops every SDK connection.
     */
    protected void handleSessionExpired(Message message) {
        closeDialog();
        String prompt = (String) message.obj;
        CommonUtils.showShortToast(this, prompt);

        AppGlobals.isFirstLaunch = true;
        UserSession.updatePassword("");

        // 离线
        MachtalkSDK.getMessageManager().disconnectAllConnections();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These settings are made before super.onCreate, so whatever the base onCreate starts
        // already sees the locale flag, crash mail settings and statistics options.
        AppGlobals.chineseLocale = true;

        initCrashReporter();

        StatService.b(30);
        StatService.a(this, 1);
        StatService.a(0);
        StatService.setSendLogStrategy(this, SendStrategyEnum.SET_TIME_INTERVAL, 1,
                false);


        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadViewLayout() {
        // The flag is set when a launch only brought an existing task forward; the splash then
        // finishes with no layout, and findViewById and processLogic check isFinishing to skip
        // their work.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 非正常启动（被带到前台）时直接关闭
            Logger.e(SPLASH_TAG, "Splash error, exit.");
            finish();
        } else {
            setContentView(R.layout.activity_splash);
        }
    }

    @Override
    protected boolean isSupportImmersion() {
        return false;
    }

    @Override
    protected void findViewById() {
        if (!isFinishing()) {
            adImage = (ImageView) findViewById(R.id.ad_img);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        if (!isFinishing()) {
            //创建项目存储目录
            if (!StorageHelper.prepareStorage(ThirdPartyAppConfig.appCode, ThirdPartyAppConfig.appName)) {
                //如无写SD卡权限，提示并动态申请权限
                if (PermissionUtil.isPermissionDenied(AppGlobals.appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The toast appears only when the write permission is denied, but the request
                    // below runs whenever storage preparation fails.
                    CommonUtils.showLongToast(this, "应用程序初始化失败！");
                    Logger.e(SPLASH_TAG, "应用程序初始化失败！");
                }
                // onRequestPermissionsResult handles request code 1 by running processLogic again
                // on a grant, which retries storage preparation.
                PermissionUtil.requestPermissions(this);
            } else {
                //下载启动页大图
                ServerRequests.downloadStartPage(ThirdPartyAppConfig.appCode);
                //显示启动页缓存的大图
                String adFileName = CacheManager.getString("adFileName", null);
                // The earlier cached image is shown at once while the new download runs;
                // loadAdResult may replace it later.
                if (adFileName != null && adImage != null) {
                    Drawable startPic = ImageFileHelper.loadCachedDrawable("AdPic", adFileName);
                    adImage.setImageDrawable(startPic);
                }

                ViewManager.initScreenParams(this);

                // Runs before syncCurrentUser, which copies its fields from AppGlobals.loginUser.
                CacheManager.loadUserCache();
                //优先填充当前用户的openid和password
                syncCurrentUser();
                String openid = UserSession.currentUser.getOpenId();
                String password = UserSession.currentUser.getPassword();

                // Device loading and the device-type refresh run only when both the openid and the
                // password are non-empty.
                if (!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(password)) {
                    //初始加载设备列表
                    if (DeviceManager2.getInstance().getDevices().isEmpty()) {
                        // Devices load on a separate thread and only when the list is empty;
                        // refreshDeviceTypes below runs inline, and its duration in milliseconds
                        // is logged.
                        new Thread("InitDevice") {
                            @Override
                            public void run() {
                                DeviceManager2.getInstance().loadDevices();
                            }
                        }.start();
                    }
                    //检查设备状态
                    if (MachtalkSDK.getMessageManager().isServerConnected()) {
                        long startTime = System.currentTimeMillis();
                        DeviceTypeManager.getInstance().refreshDeviceTypes();
                        Logger.i(SPLASH_TAG, "检查设备状态用时：" + (System.currentTimeMillis() - startTime));
                    }
                }

                // The flag lives for the process, so runInFront is called once per process even
                // when the splash starts again.
                if (!CloudWindowApp.pushStarted) {
                    CloudWindowApp.pushStarted = true;
                    MachtalkSDK.getMessageManager().runInFront();
                }

                // The flag is set on the first pass, so a later launch in the same process fetches
                // offline messages when the server is connected and opens the main page at once.
                if (CloudWindowApp.splashShown) {
                    // 第二次启动程序则直接进入应用主界面
                    if (MachtalkSDK.getMessageManager().isServerConnected()) {
                        //请求离线消息
                        ServerRequests.getOfflineMessages();
                    }
                    startActivity(PageIntents.createIntent("app_main"));
                    finish();
                } else {
                    // 第一次启动程序则播放2秒钟启动图后进入应用主界面
                    CloudWindowApp.splashShown = true;
                    // The task runs after 2000 ms; the "firstUse" flag defaults to true, so a
                    // fresh install gets the guide once, and the flag is stored as false before
                    // the page starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent;
                            // 第一次安装后启动则显示新特性导航界面
                            boolean isFirstUse = CacheManager.getBoolean("firstUse", true);
                            if (isFirstUse) {
                                intent = PageIntents.createIntent("app_guide");
                                CacheManager.putAll(new String[]{"firstUse"}, new Boolean[]{false});
                            } else {
                                intent = PageIntents.createIntent("app_main");
                            }
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Copies each field of AppGlobals.loginUser onto the SDK's current user in place; both objects
     * must be non-null.
     */
    private void syncCurrentUser() {
        User user = MachtalkSDK.getCurrentUser();
        user.setOpenId(AppGlobals.loginUser.getUid());
        user.setUsername(AppGlobals.loginUser.getUsername());
        user.setNickname(AppGlobals.loginUser.getNickname());
        user.setTelephone(AppGlobals.loginUser.getTelephone());
        user.setPassword(AppGlobals.loginUser.getPassword());
        user.setAvatar(AppGlobals.loginUser.getAvatar());
        user.setSubscribe(AppGlobals.loginUser.getSubscribe());
        user.setEmail(AppGlobals.loginUser.getEmail());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A grant needs at least one result, a granted first entry and, if present, a
                // granted second entry: [GRANTED] passes, while [GRANTED, DENIED] and an empty
                // array fail.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    try {
                        processLogic();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Permission Denied
                    dialog = EngineFactory.createEngine(SplashActivity.this, EngineFactory.TYPE_EDIT);
                    dialog.hideCancelButton();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContent(getString(R.string.no_sdcard_read_write));
                    dialog.setConfirmButton(null, new ClickCallback() {
                        @Override
                        public void onAction() {
                            System.exit(0);
                        }
                    });
                    dialog.show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down returns true, so back cannot leave the splash; every other key goes to
        // the base class.
        boolean b = (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                ? true
                : super.onKeyDown(keyCode, event);
        return b;
    }

    /**
     * 初始化崩溃日志 发送到指定邮箱
     */
    private void initCrashReporter() {
        // Builds the SMTP settings used by CrashReporter for crash mails; only the subject is read
        // from resources.
        MailConfig mailConfig = new MailConfig();
        mailConfig.setHost("smtp.sina.com");
        mailConfig.setPort("25");
        mailConfig.setAuth(true);
        mailConfig.setFromName("reporter");
        mailConfig.setPassword("MAIL_PASSWORD_PLACEHOLDER");
        mailConfig.setUsername("reporter@sender.example");
        mailConfig.setFromAddress("reporter@receiver.example");
        mailConfig.setSubject(getResources().getString(R.string.app_crash_email_subject));

        CrashReporter.getInstance().setMailConfig(mailConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.a(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.b(this);
    }
}
