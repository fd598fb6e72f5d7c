/*
 * Hosts the app's four-tab main screen (home, mall, find, me) in a ViewPager and a left drawer
 * listing device groups. It reacts to app-wide messages that its HandlerRegistry callback passes
 * to dispatchMessage, which routes them by msg.what. The selected group is held in four places
 * that most handlers update together: the "curGroupId" preference, the GroupList singleton,
 * groupAdapter's selected id, and homeFragment's filter and title. It also installs a downloaded
 * update package, shows a loading dialog, requests location and then phone-state permissions in
 * turn, and uploads a third-party login avatar. In onCreate, initFragments must run before
 * groupAdapter and refreshGroups, because both use homeFragment.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.cache.GroupList;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.DeviceFilter;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.custom.IconTextView;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.StorageHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.receiver.MachtalkMsgReceiver;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.bean.export.WXAccessTokenInfo;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.util.export.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the page-change listener for the ViewPager and as the click listener for
 * every tab indicator and for the loading_fail view.
 */
public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * SharedPreferences file name; inside it the key "curGroupId" holds the selected group's type
     * value, with 0 meaning no group filter.
     */
    private static final String CUR_GROUP_PREFS = "curGroup";


    /**
     * Read in handleGroupEdited: when true, the edit-success toast is shown once and the flag is
     * cleared; nothing in this class sets it to true.
     */
    public static boolean editGroupPending;
    /**
     * Tab indices double as ViewPager positions and as indexes into fragments, tabIndicators and
     * tabIcons, so the order of those lists must match these values.
     */
    public static int TAB_HOME = 0;
    public static int TAB_MALL = 1;
    public static int TAB_FIND = 2;
    public static int TAB_ME = 3;


    /**
     * Static, so it is shared by every instance; onClick compares against it to detect a repeated
     * tap on the mall tab.
     */
    public static int currentTab = TAB_HOME;

    /**
     * resetTabIcons reads tabIcons[i] for each indicator, so this array needs at least as many
     * entries as tabIndicators holds (four here).
     */
    public static int[] tabIcons = new int[]{R.drawable.ic_menu_home
            , R.drawable.ic_menu_mall
            , R.drawable.ic_menu_find
            ,R.drawable.ic_menu_me
    };
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Red dot toggled only by updateMsgFlag.
     */
    private ImageView messageFlagView;
    private MachtalkMsgReceiver messageReceiver;

    protected ViewPager viewPager;


    /**
     * Built in initFragments and must exist before onCreate hands it to viewPager.setAdapter.
     */
    protected FragmentPagerAdapter pagerAdapter;


    public DrawerLayout drawerLayout; //侧边栏

    protected View leftMenu; //侧边栏分组列表


    protected ListView groupListView; //分组列表

    /**
     * Filled from a WXAccessTokenInfo on message 1041, cleared on 9025, and read by handleUserInfo
     * to fetch an avatar when the server user has none.
     */
    public String avatarUrl; //三方登录的头像地址，用来设置到用户信息中


    protected HomeFragment homeFragment; //主页

    protected BaseFragment mallFragment; //商城
    protected FindFragment findFragment; //发现
    protected MeFragment meFragment; //我的


    protected Resources resources;

    protected RelativeLayout noGroupLayout; //空分组布局
    protected GroupListAdapter groupAdapter; //组列表适配器

    protected SharedPreferences groupPrefs; //当前分组ID存储

    protected List<BaseFragment> fragments = new ArrayList<>(); //底部tab页面

    protected List<IconTextView> tabIndicators = new ArrayList<>(); //底部导航

    protected ImmersionBar immersionBar;//状态栏


    /**
     * Non-null means a downloaded package is still waiting to be installed; installApk clears it
     * after launching the installer, or when permission is missing and no settings page is opened.
     */
    private String upgradeApkPath;//升级安装包路径

    /**
     * 加载dialog
     */
    private CommonDialog loadingDialog;

    /**
     * 分组点击事件
     */
    private AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {
        // Row 0 is the "all devices" entry: it clears the filter, restores the default title and
        // stores 0. Other rows store and select the group's type, not its list position, and use
        // its keyword as the title. If homeFragment is null, only the list is redrawn and the
        // drawer closed.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            if (homeFragment != null) {
                if (position == 0) {
                    homeFragment.setDeviceFilter(null, true);
                    homeFragment.setTitle(getString(R.string.title_yuulink));
                    groupPrefs.edit().putInt("curGroupId", 0).apply();
                    groupAdapter.setSelectedGroupId(0);
                } else {
                    homeFragment.setDeviceFilter(groupAdapter.getGroup(position), true);
                    homeFragment.setTitle(groupAdapter.getGroup(position).getKeyword());
                    // refreshGroups later resolves this stored value with findGroupById, so it
                    // must be the same id the GroupList lookup uses.
                    groupPrefs.edit().putInt("curGroupId", groupAdapter.getGroup(position).getType()).apply();
                    groupAdapter.setSelectedGroupId(groupAdapter.getGroup(position).getType());
                }
            }
            // Runs even when homeFragment is null, so the highlighted row is always redrawn before
            // the drawer closes.
            groupAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawer(Gravity.START);
        }
    };


    /**
     * 消息接收处理器
     */
    private HandlerRegistry handlerRegistry = new HandlerRegistry(new Handler.Callback() {
        // Returns true so every message counts as handled here; the real work is in the
        // overridable dispatchMessage.
        @Override
        public boolean handleMessage(Message msg) {

            dispatchMessage(msg);
            return true;
        }
    });

    /**
     * 消息分发
     */
    protected void dispatchMessage(Message msg) {
        // Codes not listed fall to onUnhandledMessage. Several handlers cast msg.obj without
        // checking, so senders must pass a String for the toast codes, an Integer id for 2041,
        // 2045 and 2043, and a User for 1003.
        switch (msg.what) {
            case 1001:
                handleDataChanged(msg); //数据变化
                break;
            case 1003:
                handleUserInfo(msg); //设置第三方登录的头像
                break;
            case 3003:
                handleHomeReset(msg);
                break;
            case 3014:
                handleResetToHome(msg);
                break;
            case 2003:
                handleGroupsLoaded(msg); //分组列表刷新
                break;
            case 1021:
                handleGroupsReset(msg);
                break;
            case 2045:
                handleGroupDeleted(msg); //分组删除
                break;
            case 2043:
                handleGroupEdited(msg); //分组修改
                break;
            case 3022:
                handleLogoutReset(msg);
                break;
            case 3032:
                handleDeviceRemoved(msg);
                break;
            case 1019:
                handleTabReset(msg);
                break;
            case 1009:
                handleAuthFailed(msg); //认证失败
                break;
            case 1011:
                handleLoginRetry(msg);
                break;
            case 1038:
                handleLoginWaiting(msg); //登录等待
                break;
            case 1007:
                handleDialogHide(msg); //隐藏dialog
                break;
            case 2042:
                showErrorToast(msg); //错误提示
                break;
            case 2046:
                showNoticeToast(msg); //提醒
                break;
            case 2044:
                showWarningToast(msg); //警告
                break;
            case 2041:
                handleGroupSelected(msg); //分组选择
                break;
            case 1010:
                handleLoginStateChanged(msg);
                break;
            case 9017:
                updateMsgFlag();  //更新消息未读标志
                break;
            case 2090:
                CommonUtils.showShortToast((String) msg.obj); //显示toast
                break;
            case 9025:
                avatarUrl = null;  //重置微信头像
                break;
            case 1039:
                //下载新版本后下发消息
                upgradeApkPath = (String) msg.obj;
                Logger.d(TAG, "upgradeApkPath:" + upgradeApkPath);
                // A null path means nothing to install; UpdateService is stopped either way.
                if (upgradeApkPath != null) {
                    installApk(true);
                }
                stopService(new Intent(this, UpdateService.class));
                break;
            case 1040:
                //app切到了后台
                if (upgradeApkPath != null) {
                    //有下载好的新app安装包
                    installApk(false);
                }
                break;
            // Acts only when obj is an Integer equal to 10049 itself, and does nothing when
            // AppGlobals.appContext is already a SmartSceneListActivity. Otherwise it opens the
            // scene list with "jumpRecord" set.
            case 10049:
                if ((msg.obj instanceof Integer) && (Integer) msg.obj == msg.what) {
                    if (AppGlobals.appContext instanceof SmartSceneListActivity) {
                        break;
                    } else {
                        Intent intent = PageIntents.createIntent("app_smart_scene_list_new");
                        intent.putExtra("jumpRecord", true);
                        startActivity(intent);
                    }
                }
                break;
            case 1041:
                // A token without a head image URL leaves any earlier avatarUrl in place.
                if (msg.obj instanceof WXAccessTokenInfo) {
                    WXAccessTokenInfo wx = (WXAccessTokenInfo) msg.obj;
                    if (wx.getHeadimgurl() != null) {
                        avatarUrl = wx.getHeadimgurl();
                    }
                }
                break;

            default:
                onUnhandledMessage(msg);
                break;
        }
    }

    /**
     * Default is a no-op; subclasses override it to handle extra codes.
     */
    protected void onUnhandledMessage(Message msg) {
        //to be implemented in subclass
    }

    protected void handleHomeReset(Message msg) {
        selectHomeTab();
    }

    /**
     * 切换到主页tab
     */
    protected void handleResetToHome(Message msg) {
        // The same reset sequence as tapping the drawer's row 0, followed by switching to the home
        // tab.
        homeFragment.setDeviceFilter(null, true);
        homeFragment.setTitle(getString(R.string.title_yuulink));
        groupPrefs.edit().putInt("curGroupId", 0).apply();
        groupAdapter.setSelectedGroupId(0);
        selectHomeTab();

    }

    /**
     * 数据变化
     */
    protected void handleDataChanged(Message msg) {
        // Treated exactly like a group reset.
        handleGroupsReset(msg);
    }

    /**
     * The preference is set to 0 before GroupList is cleared and refreshGroups runs, so
     * refreshGroups reads the reset id and not the previous group.
     */
    protected void handleGroupsReset(Message msg) {
        homeFragment.setDeviceFilter(null, true);
        groupPrefs.edit().putInt("curGroupId", 0).apply();
        GroupList.getInstance().clearGroups();
        refreshGroups(true);
        refreshNoGroupView();
        // The adapter receives the list as it stands after the clear and refresh.
        groupAdapter.setGroups(GroupList.getInstance().getGroups());
    }

    /**
     * Unlike handleGroupsReset, this keeps the stored id, so the previous selection is looked up
     * again in the newly loaded groups.
     */
    protected void handleGroupsLoaded(Message msg) {
        refreshGroups(true);
        refreshNoGroupView();
        groupAdapter.setGroups(GroupList.getInstance().getGroups());
    }

    protected void handleGroupSelected(Message msg) {
        // Unboxing cast, so msg.obj must be an Integer group id.
        int groupId = (int) msg.obj;
        DeviceFilter group = GroupList.getInstance().findGroupById(groupId);
        refreshNoGroupView();
        groupPrefs.edit().putInt("curGroupId", group.getType()).apply();
        groupAdapter.setSelectedGroupId(group.getType());
        groupAdapter.setGroups(GroupList.getInstance().getGroups());
        homeFragment.setDeviceFilter(group, true);
        homeFragment.setTitle(group.getKeyword());
    }

    protected void handleGroupDeleted(Message msg) {
        int id = (int) msg.obj;
        // The selection is reset only when the deleted id is the selected one; otherwise only the
        // list and the empty view are refreshed.
        if (id == groupAdapter.getSelectedGroupId()) {
            groupPrefs.edit().putInt("curGroupId", 0).apply();
            refreshGroups(true);
        }
        refreshNoGroupView();
        groupAdapter.setGroups(GroupList.getInstance().getGroups());
        CommonUtils.showShortToast(this, R.string.tip_delete_group_success);
    }

    protected void handleGroupEdited(Message msg) {
        int id = (int) msg.obj;
        DeviceFilter group = GroupList.getInstance().findGroupById(id);
        // findGroupById returns null when the id is no longer listed; title and filter change only
        // for the currently selected group.
        if (group != null && group.getType() == groupAdapter.getSelectedGroupId()) {
            homeFragment.setTitle(group.getKeyword());
            homeFragment.setDeviceFilter(group, true);
        }
        groupAdapter.setGroups(GroupList.getInstance().getGroups());
        //toast
        if (editGroupPending) {
            CommonUtils.showShortToast(this, R.string.tip_edit_group_success);
            editGroupPending = false;
        }

    }

    /**
     * The error, warning and notice handlers all show msg.obj as a short toast; they are separate
     * so a subclass can change one of them.
     */
    protected void showErrorToast(Message msg) {
        CommonUtils.showShortToast((String) msg.obj);
    }

    protected void showWarningToast(Message msg) {
        CommonUtils.showShortToast((String) msg.obj);
    }

    protected void showNoticeToast(Message msg) {
        CommonUtils.showShortToast((String) msg.obj);
    }

    protected void handleTabReset(Message msg) {
        // Skips the reset when home is already showing.
        if (currentTab != TAB_HOME) {
            selectHomeTab();
        }
    }


    protected void handleDeviceRemoved(Message msg) {
        // Resets to all devices only when msg.obj is a JSONObject whose "did" still matches a
        // device known to DeviceManager2.
        if (msg.obj instanceof JSONObject) {
            JSONObject obj = (JSONObject) msg.obj;
            if (DeviceManager2.getInstance().findDeviceById(obj.optString("did")) != null) {
                homeFragment.setDeviceFilter(null, true);
                homeFragment.setTitle(getString(R.string.title_yuulink));
                groupPrefs.edit().putInt("curGroupId", 0).apply();
                groupAdapter.setSelectedGroupId(0);
                selectHomeTab();
            }
        }
    }

    /**
     * Only acts when another tab is showing; if home is already current, the group filter is left
     * unchanged.
     */
    protected void handleLogoutReset(Message msg) {
        if (currentTab != TAB_HOME) {
            homeFragment.setDeviceFilter(null, true);
            homeFragment.setTitle(getString(R.string.title_yuulink));
            groupPrefs.edit().putInt("curGroupId", 0).apply();
            groupAdapter.setSelectedGroupId(0);
            selectHomeTab();
        }
    }

    /**
     * 认证失败 跳转到登录页面
     */
    protected void handleAuthFailed(Message msg) {
        Logger.i(TAG, "\u6388\u6743\u5931\u8d25");
        // Skipped when the login page is already the current context, so a repeated failure there
        // does nothing.
        if (!(AppGlobals.appContext instanceof LoginActivity)) {
            //清空密码
            UserSession.updatePassword("");
            //断开所有连接
            MachtalkSDK.getMessageManager().disconnectAllConnections();
            //切换到登录页面
            startActivity(PageIntents.createIntent("app_login"));

            // Posts code 1001 through HandlerRegistry; in this class that code maps to
            // handleDataChanged, which resets the group state.
            HandlerRegistry.sendMsg(1001, msg);
        }
    }

    protected void handleLoginWaiting(Message msg) {
        // Shows a 30-second dialog that back cannot cancel; the listener clears
        // AppGlobals.isPaused whenever the dialog is dismissed.
        showLoadingWithTimeout(getString(R.string.tip_login_waiting), 30, false);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppGlobals.isPaused = false;
            }
        });
    }

    protected void handleLoginStateChanged(Message msg) {
        // The dialog is closed only while isPaused is set; the dismiss listener above clears that
        // flag.
        if (AppGlobals.isPaused) {
            dismissLoading();
        }
    }


    protected void handleLoginRetry(Message msg) {
        // Login retry behaves the same as a login state change.
        handleLoginStateChanged(msg);
    }

    protected void handleDialogHide(Message msg) {
        dismissLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // One device brand gets a no-animation theme; setTheme must come before super.onCreate and
        // setContentView to take effect.
        if (Build.BRAND.equalsIgnoreCase("meizu")) {
            setTheme(R.style.AppThemeActivityChangeNoAnimation);
        }
        AppGlobals.isDebugMode = true;
        super.onCreate(savedInstanceState);
        // "reInit" is written only by onSaveInstanceState, so this branch runs when the activity
        // is recreated after saving state. Storage and screen parameters are prepared again, and
        // the process exits if storage preparation fails.
        if (savedInstanceState != null && savedInstanceState.getBoolean("reInit", false)) {
            Logger.i(TAG, "onCreate reInit");
            if (!StorageHelper.prepareStorage(ThirdPartyAppConfig.appCode, ThirdPartyAppConfig.appName)) {
                Logger.e(TAG, "\u5e94\u7528\u7a0b\u5e8f\u521d\u59cb\u5316\u5931\u8d25\uff01");
                System.exit(0);
            }
            ViewManager.initScreenParams(this);
        }

        // 状态栏
        immersionBar = ImmersionBar.with(this);
        immersionBar.init();

        setContentView(R.layout.activity_main);

        // Registers the registry so messages reach dispatchMessage; onDestroy removes it again.
        handlerRegistry.addSelf(handlerRegistry);
        // Must be assigned before refreshGroups and the click handlers read "curGroupId".
        groupPrefs = getSharedPreferences(CUR_GROUP_PREFS, Context.MODE_PRIVATE);

        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        groupListView = (ListView) findViewById(R.id.group_list);
        noGroupLayout = (RelativeLayout) findViewById(R.id.no_group_layout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftMenu = findViewById(R.id.left_menu);

        messageFlagView = (ImageView) findViewById(R.id.iv_msg_flag);

        // Needs the views from setContentView, because initTabs looks up the indicators; it also
        // builds pagerAdapter, which the next line uses.
        initFragments();

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // A limit of 3 with four pages keeps every fragment alive whichever page is current.
        viewPager.setOffscreenPageLimit(3); //不回收fragment


        resources = getResources();


        // Only reads GroupList, so it can run before groupAdapter exists.
        refreshNoGroupView();


        groupAdapter = new GroupListAdapter(this, GroupList.getInstance().getGroups());
        groupAdapter.setHomeFragment(homeFragment); //和homefragment关联
        // effect=false makes refreshGroups call storeTitle and pass false to setDeviceFilter
        // instead of applying them at once.
        refreshGroups(false); //更新标题
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(groupItemClickListener);


        // On API 23 and later, location permission is requested if it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                //没有定位权限，请求
                PermissionUtil.requestLocationPermission(this);
            }

        }

        //拉起登录界面
        if (AppGlobals.isFirstLaunch) {
            // AppGlobals.isFirstLaunch is cleared, so later recreations of this activity do not
            // open login again.
            startActivity(PageIntents.createIntent("app_login")); //登录
            AppGlobals.isFirstLaunch = false;
        }
        // Phone-state permission is requested here only before API 23 or once location is already
        // granted. Otherwise the request code 4 result handler asks for it after the location
        // answer, so the two requests are not raised together.
        if (!PermissionUtil.hasPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PermissionUtil.hasPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {

            //申请读取手机状态权限
            PermissionUtil.requestPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.i(TAG, "onSaveInstanceState");
        // onCreate reads this flag to detect recreation.
        outState.putBoolean("reInit", true);
    }

    protected void refreshGroups(boolean effect) {
        // Falls back to 0 when the key has never been written.
        DeviceFilter group = GroupList.getInstance().findGroupById(groupPrefs.getInt("curGroupId", 0));
        // When no group matches, the selection becomes 0, the default title is used and
        // setDeviceFilter receives null.
        if (group == null) {
            groupAdapter.setSelectedGroupId(0);
            // effect true applies the title immediately; false only stores it in homeFragment.
            if (effect) {
                homeFragment.setTitle(getString(R.string.title_yuulink));
            } else {
                homeFragment.storeTitle(getString(R.string.title_yuulink));
            }
        } else {
            groupAdapter.setSelectedGroupId(groupPrefs.getInt("curGroupId", 0));
            if (effect) {
                homeFragment.setTitle(group.getKeyword());
            } else {
                homeFragment.storeTitle(group.getKeyword());
            }
        }
        // group may be null here, which means no filter.
        homeFragment.setDeviceFilter(group, effect);
    }

    /**
     * Unlike refreshNoGroupView, this also empties GroupList before showing the empty layout.
     */
    public void showNoGroupView() {
        GroupList.getInstance().clearGroups();
        noGroupLayout.setVisibility(View.VISIBLE);
        groupListView.setVisibility(View.GONE);
    }

    private void refreshNoGroupView() {
        // An empty group list shows noGroupLayout and hides the list; otherwise the reverse.
        if (GroupList.getInstance().getGroups().size() == 0) {
            noGroupLayout.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.GONE);
        } else {
            noGroupLayout.setVisibility(View.GONE);
            groupListView.setVisibility(View.VISIBLE);
        }
    }

    public void addGroup(View view) {
        // Without a stored password, the login page opens instead of the group-name editor.
        if (UserSession.hasPassword()) {
            startActivity(PageIntents.createIntent("app_edit_group_name"));
        } else {
            startActivity(PageIntents.createIntent("app_login"));
        }
        drawerLayout.closeDrawer(Gravity.START);
    }

    protected void selectHomeTab() {
        // All icons are dimmed first so that only the home indicator ends up at full alpha.
        currentTab = TAB_HOME;
        resetTabIcons();
        tabIndicators.get(TAB_HOME).setIconAlpha(1.0f);
        viewPager.setCurrentItem(TAB_HOME, false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);  //解锁左侧边栏
        // Called on every switch to home, including resets sent by messages.
        homeFragment.refreshStepCount();//刷新步数
    }

    /**
     * fragments is filled in TAB_ order; ThirdPartyAppConfig.debugEnabled selects which fragment
     * class serves the mall tab.
     */
    protected void initFragments() {

        homeFragment = new HomeFragment();
        if (ThirdPartyAppConfig.debugEnabled) {
            mallFragment = new YouzanFragment();
        } else {
            mallFragment = new MallFragment();
        }

        findFragment = new FindFragment();
        meFragment = new MeFragment();

        fragments.add(homeFragment);
        fragments.add(mallFragment);
        fragments.add(findFragment);
        fragments.add(meFragment);
        // getItem returns the instances built above, so the fields homeFragment and the others
        // point to the fragments the pager shows.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };

        initTabs();
    }

    /**
     * 底部导航
     */
    protected void initTabs() {


        IconTextView tabIndicator0 = (IconTextView) findViewById(R.id.indicator_home);
        IconTextView tabIndicator1 = (IconTextView) findViewById(R.id.indicator_mall);
        IconTextView tabIndicator2 = (IconTextView) findViewById(R.id.indicator_find);

        IconTextView tabIndicator3 = (IconTextView) findViewById(R.id.indicator_me);


        // The order added here fixes each indicator's index, which must match the TAB_ constants
        // and tabIcons.
        tabIndicators.add(tabIndicator0);
        tabIndicators.add(tabIndicator1);
        tabIndicators.add(tabIndicator2);

        tabIndicators.add(tabIndicator3);

        tabIndicator0.setOnClickListener(this);
        tabIndicator1.setOnClickListener(this);
        tabIndicator2.setOnClickListener(this);
        tabIndicator3.setOnClickListener(this);

        // Only home starts lit; the other indicators keep the alpha they were inflated with.
        tabIndicator0.setIconAlpha(1.0f);
        currentTab = TAB_HOME;
    }

    public void openDrawer() {

        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //页面滚动进行渐变
        if (positionOffset > 0) {
            IconTextView left = tabIndicators.get(position);
            // positionOffset is above 0 only between two pages, so position + 1 is at most 3 and
            // stays inside the four indicators.
            IconTextView right = tabIndicators.get(position + 1);

            left.setIconAlpha(1 - positionOffset);
            right.setIconAlpha(positionOffset);
        }
        //根据当前页面判断是否需要打开侧边栏
        if (position == TAB_HOME) {
            // The drawer can be swiped open only while the home page is current.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onClick(View v) {
        // loading_fail shares this listener but is not a tab, so clicking it leaves the tab icons
        // as they are.
        if (v.getId() != R.id.loading_fail) {
            resetTabIcons();
        }
        if (v.getId() == R.id.indicator_home) {
            currentTab = TAB_HOME;
            selectHomeTab();

            homeFragment.updateTitleBar();
        } else if (v.getId() == R.id.indicator_mall) {
            // A second tap on the mall tab posts 9019 before the tab is selected again.
            if (currentTab == TAB_MALL) {
                HandlerRegistry.sendMsg(9019);
            }
            currentTab = TAB_MALL;
            tabIndicators.get(TAB_MALL).setIconAlpha(1.0f);
            viewPager.setCurrentItem(TAB_MALL, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);  //锁定左侧侧边栏
        } else if (v.getId() == R.id.indicator_find) {
            currentTab = TAB_FIND;
            tabIndicators.get(TAB_FIND).setIconAlpha(1.0f);
            viewPager.setCurrentItem(TAB_FIND, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);  //锁定左侧侧边栏
        } else if (v.getId() == R.id.indicator_me) {
            currentTab = TAB_ME;
            tabIndicators.get(TAB_ME).setIconAlpha(1.0f);
            viewPager.setCurrentItem(TAB_ME, false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);  //锁定左侧侧边栏
        } else if (v.getId() == R.id.loading_fail) {
            drawerLayout.closeDrawer(leftMenu);
            if (!UserSession.hasPassword()) {
                startActivity(PageIntents.createIntent("app_login"));
            }

        }
    }

    /**
     * 重置tab icon和alpha
     */
    protected void resetTabIcons() {
        // Sets every indicator to alpha 0 and its default icon, using the same index in tabIcons.
        for (int i = 0; i < tabIndicators.size(); i++) {
            tabIndicators.get(i).setIconAlpha(0f);
            tabIndicators.get(i).setIcon(tabIcons[i]);
        }
    }

    /**
     * 监听KEYCODE_BACK
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res;
        Logger.d(TAG, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open drawer. Otherwise it switches the message manager to
            // background mode and finishes. It returns true either way, so the default back
            // handling never runs.
            if (drawerLayout.isDrawerOpen(this.leftMenu)) {
                drawerLayout.closeDrawer(leftMenu);
            } else {
                MachtalkSDK.getMessageManager().runInBackGroud();
                finish();
            }
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this activity as the current context; other checks in this class test
        // AppGlobals.appContext with instanceof.
        AppGlobals.appContext = MainActivity.this;

        // The product id is defaulted from the app name only when none is set.
        if (ProductCatalog.getInstance().getProductId() == null) {
            ProductCatalog.getInstance().setProductId(ThirdPartyAppConfig.appName);
        }

        // Runs on the first resume after the app went to the background. If
        // openInstallPermissionSettings set AppGlobals.isLoggedIn, the install is retried with
        // send=false, which drops the package if permission is still missing.
        if (!CloudWindowApp.isForeground) {
            CloudWindowApp.isForeground = true;
            MachtalkSDK.getMessageManager().runInFront();
            if (AppGlobals.isLoggedIn) { //从系统设置页面返回
                AppGlobals.isLoggedIn= false;
                installApk(false);
            }
        }
        // The flag is only read here, so the status query repeats on every resume while it stays
        // set.
        if (CloudWindowApp.needDevStatusQuery) {
            //重新查询设备状态
            MachtalkSDK.getMessageManager().queryAllDevStatus();
        }

        updateMsgFlag();

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Marks the app as backgrounded only when CommonUtils reports it is not in the foreground,
        // not merely because this activity stopped.
        if (!CommonUtils.isAppForeground(MainActivity.this)) {
            CloudWindowApp.isForeground = false;
            //记录切到后台的运行状态
            MachtalkSDK.getMessageManager().recordRunningStatus(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewManager.clearAllContainers();
        // After removal no further messages reach dispatchMessage, and appContext falls back to
        // the application context.
        handlerRegistry.removeSelf(handlerRegistry);
        AppGlobals.appContext = getApplicationContext();
        if (immersionBar != null)
            immersionBar.destroy();
        //取消注册到微信
        WXAPIFactory.createWXAPI(this, null).unregisterApp();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only posts 2029; whichever handler receives that code does the work.
        HandlerRegistry.sendMsg(2029);

    }

    private void updateMsgFlag() {
        // The dot shows only when a password is stored and at least one "typeOfficial" message is
        // counted.
        if (UserSession.hasPassword() && MsgUtil.countMsgsByType("typeOfficial") > 0) {
            messageFlagView.setVisibility(View.VISIBLE);
        } else {
            messageFlagView.setVisibility(View.GONE);
        }
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }

    public void showLoading(String title) {
        // Each call replaces loadingDialog, so dismissLoading closes only the most recent dialog.
        loadingDialog = EngineFactory.getEngine(this);
        loadingDialog.setTitle(title);
        loadingDialog.show();
    }

    public void showLoadingWithTimeout(String title, int timeout, boolean cancelable) {
        loadingDialog = EngineFactory.getEngine(this);
        loadingDialog.setTitle(title);
        // The dialog is given the timeout in seconds, for example 30 from handleLoginWaiting.
        loadingDialog.setTimeoutSeconds(timeout);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }


    public void dismissLoading() {
        // Null check covers a call made before any dialog has been shown.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 关闭左侧分组列表
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 4 is handled here. The granted branch posts 10037, and both branches
        // then ask for READ_PHONE_STATE if it is still missing, so the phone request follows the
        // location answer whether it was granted or denied.
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户允许改权限
                    Logger.i(TAG, "\u83b7\u53d6\u5230\u8bfb\u53d6\u4f4d\u7f6e\u4fe1\u606f\u6743\u9650");
                    HandlerRegistry.sendMsg(10037);
                    if (!PermissionUtil.hasPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        //读取位置信息后,申请获取电话权限
                        PermissionUtil.requestPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
                    }
                } else if (!PermissionUtil.hasPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {

                    //申请读取手机状态权限
                    PermissionUtil.requestPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * send is true when the download message triggers the install and false for the retries from
     * 1040 and onResume. On API 26 and later without permission to install packages, send opens
     * the settings page and keeps the path, while the retries discard it.
     */
    private void installApk(boolean send) {
        // 26 is Android O, the first level with canRequestPackageInstalls.
        if(Build.VERSION.SDK_INT >=26) {
            boolean b = AppGlobals.appContext.getPackageManager().canRequestPackageInstalls();
            Logger.d(TAG, "onDownloadAPKSuccess hasInstallPermission:" + b);

            if (!b) {
                //没有打开允许安装权限
                if (send) {
                    openInstallPermissionSettings();
                } else {
                    upgradeApkPath = null;
                }
                return;
            }
        }
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // From Android N a content URI from FileProvider is used, with the authority package name
        // plus ".fileProvider"; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(FileProvider.getUriForFile(AppGlobals.appContext
                    , getPackageName() + ".fileProvider"
                    , new File(upgradeApkPath))
                    , "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            intent.setDataAndType(Uri.fromFile(new File(upgradeApkPath)),
                    "application/vnd.android.package-archive");
        }
        Logger.d(TAG, "onDownloadAPKSuccess startActivity");
        startActivity(intent);
        // Cleared after launching, so a later 1040 message or resume does not start the installer
        // again.
        upgradeApkPath = null;
    }

    /**
     * 打开未知源管理界面，
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openInstallPermissionSettings() {
        // After opening the unknown-sources settings for this package, AppGlobals.isLoggedIn is
        // set so that onResume retries the install when the user returns.
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        startActivity(intent);
        //标记跳转状态
        AppGlobals.isLoggedIn = true;
    }


    private void handleUserInfo(Message msg) {
        // Only applies to users whose login type is not NORMAL; normal logins ignore this message.
        if (UserSession.currentUser.getType() != Constant.USER_LOGIN_TYPE.NORMAL) {
            //第三方平台登录
            User userInfo = (User) msg.obj;
            if (userInfo == null) {
                return;
            }
            // The bind-phone page opens at most once per login name: the "wxFirstLogin" cache flag
            // defaults to true and is written false before the page starts.
            if ((userInfo.getTelephone() == null) && (CacheManager.getBoolean("wxFirstLogin" + UserSession.currentUser.getLoginName(), true))) {
                //未绑定手机号
                CacheManager.putAll(new String[]{"wxFirstLogin" + UserSession.currentUser.getLoginName()}, new Boolean[]{false});
                //跳转到设置手机号界面
                Intent intent = PageIntents.createIntent("app_register");
                intent.putExtra("showSkipBt", true);
                intent.putExtra("oper_type", RegisterActivity.OPER_TYPE_BIND_PHONE);  //设置手机号
                startActivity(intent);
            }
            // An avatar is fetched only when the server user has none and a third-party URL was
            // captured earlier.
            if ((userInfo.getAvatar() == null)) {
                if (avatarUrl != null) {
                    HttpCallback<FileDownload> httpCallback = new HttpCallback<FileDownload>() {
                        @Override
                        public void onSuccess(FileDownload downloadFile) {
                            try {
                                InputStream inputStream = downloadFile.getInputStream();
                                Bitmap avatarImg = BitmapFactory.decodeStream(inputStream);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                avatarImg.compress(Bitmap.CompressFormat.JPEG, 60, baos);//质量压缩，把压缩后的数据存baos中
                                byte[] bytes = baos.toByteArray();
                                // The limit is 1024 * 100 = 102400 bytes; a 150000-byte result is
                                // only logged and not uploaded.
                                if (bytes.length > 1024 * 100) {
                                    //超过100k不上传
                                    Logger.e(TAG, "\u4e0a\u4f20\u7b2c\u4e09\u65b9\u5e73\u53f0\u5934\u50cf\u9519\u8bef,\u5927\u4e8e100k");
                                    return;
                                }
                                //转为base64字符串上传服务器
                                String avatar = Base64.encodeToString(bytes, Base64.DEFAULT);
                                // The upload is sent as a Base64 string, encoded above with the
                                // DEFAULT flags.
                                ServerRequests.uploadAvatar("faceImage.png", avatar);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception while decoding, compressing or uploading is passed
                                // to onFailed with a fixed message, so the failure is only logged.
                                onFailed("file download fail");
                            }

                        }


                        @Override
                        public void onFailed(String msg) {
                            Logger.e(TAG, "\u4e0a\u4f20\u7b2c\u4e09\u65b9\u5e73\u53f0\u5934\u50cf\u5931\u8d25:" + msg);
                        }
                    };
                    // The download runs through MachtalkSDK's request manager, and the callback
                    // above handles the result.
                    MachtalkSDK.getRequestManager().downloadFile(avatarUrl, httpCallback);
                }


            }
        }
    }
}
