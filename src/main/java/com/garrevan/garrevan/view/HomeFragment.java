/*
 * Runs the home tab: a header with location, weather, air quality, steps and shortcut entries, a
 * RecyclerView of the user's device cards, and a footer of up to five news cards. Server and SDK
 * events arrive in dispatchMessage as numbered Message codes. Their handlers toggle status tips,
 * close the shared loading dialog and call refreshDeviceList, which rebuilds DeviceAdapter from
 * DeviceManager2 only when the listed devices or their order changed. Long-pressing a card opens a
 * menu whose actions send ServerRequests calls, and their replies come back through
 * dispatchMessage. Pull-to-refresh reloads devices, location-based weather and news together, and
 * scrolling fades the title bar in over the header.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationHelper;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceFilter;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DisplayHelper;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.custom.RoundImageView;
import com.garrevan.view.custom.RoundProgressBar;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.util.DeviceResourceUpdater;
import com.garrevan.view.util.UiHelper;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.garrevan.adapter.DeviceStateHandler;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.helper.WeatherApi;
import com.garrevan.garrevan.service.AppUpgradeHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.lists.HeaderFooterAdapter;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;
import com.ixritec.machtalk.util.EnumData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab: a weather and steps header, the bound-device cards, and a footer of up to five news
 * cards. Server events arrive as numbered messages in dispatchMessage, and the refresh gesture
 * reloads devices, location and news together.
 */
public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Payload tags passed to notifyItemChanged. With one of them, bindPayload updates only the
     * upgrade progress, the download progress or the name of a card, and skips the full rebind in
     * bindItem.
     */
    private static final String PAYLOAD_UPGRADE = "upgrade";
    private static final String PAYLOAD_DOWNLOAD = "download";
    private static final String PAYLOAD_EDIT_NAME = "edit_name";
    private static final int stateNone = 0;
    private static final int stateOnline = 1;
    private static final int stateOffline = 2;
    private static final int stateUpgrading = 3;
    private static final int stateFault = 4;
    private static final String logTag = HomeFragment.class.getSimpleName();
    private View reservedView;
    private View headerView;
    private View footerView;
    private View durationLayout;
    private View deviceMsgDivider;
    private View topDivider;
    private ImageButton groupButton;
    private ImageButton addButton;
    private TextView tvLocal;
    private TextView tvTemp;
    private TextView tvWeather;
    private TextView tvAirCount;
    private TextView tvAirLevel;
    private TextView tvStepsCount;
    private TextView tvSportsAdvise;
    private View tvAirLevelLabel;
    private View failLayout;
    /**
     * Device whose deletion waits on the member list asked for with getDeviceUsers. It is read
     * when that list arrives in handleDeviceOperationResult.
     */
    private BaseDevice devToDel;
    /**
     * Id of the device whose long-press menu was opened last. handleDeviceRemoved uses it to close
     * that menu, or the dialog it led to, when the same device is removed from elsewhere, and then
     * clears it.
     */
    private String devIdToDelOrSort;
    /**
     * When non-null, refreshDeviceList lists only devices whose ids are in deviceIdFilter and
     * hides every header shortcut.
     */
    private DeviceFilter deviceFilter;
    private HashSet<String> deviceIdFilter;
    private RelativeLayout nologinTipLayout;
    private TextView nologinText;
    private ImageView nologinCloseImage;
    private String title;
    private TextView titleView;
    private CommonDialog loadingDialog;
    /**
     * Scroll distance in pixels over which the title bar fades from transparent to opaque white.
     * It is zero until the header's first layout sets it in initData.
     */
    private int headerHeight;
    /**
     * Today's step count as last read from DBUtil. Used by handleStepUpdate without reading the
     * database again.
     */
    private int stepCount;
    private LocationHelper locationClient;
    private BDAbstractLocationListener locationListener;
    /**
     * Non-null only between a move-to-top request and the following rebuild. refreshDeviceList
     * compares lists without regard to order, so this forces one rebuild when only the order
     * changed.
     */
    private ArrayList<BaseDevice> oldDevs;
    /**
     * Adapter position of the card last moved to the top, recorded next to oldDevs.
     */
    private int oldPosition;
    private String districtName;
    private View btnExperience;
    private View addDeviceLayout;
    private View addDevice;
    private View smartSceneLayout;
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private CommonDialog actionDialog;
    private CommonDialog operationDialog;
    private View spareView;
    private View netErrorView;
    private View notConnectView;
    private View topBar;
    private View infoView;
    /**
     * Parallel arrays for the five footer news cards. The same index holds the title, the
     * clickable container and the image of one card.
     */
    private TextView[] textViewsInHomePage = new TextView[5];
    private RelativeLayout[] relLayouts = new RelativeLayout[5];
    private RoundImageView[] imageViews = new RoundImageView[5];
    private boolean yellowTipShow = false;
    private boolean versionCheckRequested = false;
    /**
     * Number of the drawable shown by the scene animation. It cycles 1 to 7, and the resource is
     * looked up by the name "device" followed by this number.
     */
    private int aniImageId = 1;
    /**
     * One AnimatorSet per animated entry. startSceneAnimation checks it so an entry never gets a
     * second set, and onDestroy cancels the running ones.
     */
    private Map<RelativeLayout, AnimatorSet> animatorSetMap = new HashMap<>(); // cache animators
    /**
     * True only while this fragment waits for the member list it asked for in the delete flow.
     * Replies that arrive while it is false are ignored.
     */
    private boolean awaitingOperation = false;
    /**
     * Mirrors onAttach and onDetach. dispatchMessage, onRefresh, showWeather and showAirQuality
     * check it before touching views or the activity.
     */
    private boolean isAttached = false;
    /**
     * Set once news arrives, so onActivityCreated does not ask for news again after the view is
     * recreated.
     */
    private boolean newsRequested = false;
    /**
     * Set by handleReconnect. setServerErrorVisible shows the not-connected banner only after this
     * is true.
     */
    private boolean wasServerDisconnected = false;
    /**
     * Handler that holds the delayed version check, so onDestroy can remove that exact task.
     */
    private Handler handler = new Handler();
    /**
     * Posted 5 seconds after onViewInitialized. If the latest version is already known it is
     * compared at once; otherwise it is requested from the server. Message 9000 also runs
     * checkAppVersion.
     */
    private Runnable updateVersionTask = new Runnable() {
        @Override
        public void run() {
            // 确保只有有网络的情况下才检查版本
            if (NetworkUtil.isNetworkAvailable(activity)) {
                if (AppGlobals.appVersion != null) {
                    checkAppVersion();
                } else {
                    ServerRequests.checkAppVersion(ThirdPartyAppConfig.appCode); // 检查APP是否有最新版本
                }
            }
        }
    };
    /**
     * Pull-to-refresh is enabled only while the list cannot scroll further up, that is, at the
     * very top. Elsewhere a downward swipe scrolls the list instead of starting a refresh. Every
     * scroll also recolors the title bar.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
            updateTitleBarAlpha(recyclerView);
        }
    };

    /**
     * Routes numbered messages to handlers only while attached, because most handlers touch views
     * or start activities. Several codes share one handler: 2005 and 2006 both update a device,
     * 9010 and 10002 both finish a refresh, and 1010, 1011 and 1012 all take the reconnect path.
     * Codes not listed are dropped.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        if (isAttached) {
            switch (msg.what) {
                case 1001:
                    handleAccountChanged(msg);
                    break;
                case 1007:
                    handleDisconnected(msg);
                    break;
                case 1009:
                    showNetworkError(false);
                    break;
                case 1010:
                    handleReconnect(msg);
                    break;
                case 1011:
                    handleReconnectRetry(msg);
                    break;
                case 1012:
                    handleReconnectAgain(msg);
                    break;
                case 1021:
                    handleLoginRequired(msg);
                    break;
                case 1033:
                    handleForceUpdate(msg);
                    break;
                case 1037:
                    handleStepUpdate(msg);
                    break;
                case 2003:
                    handleDeviceListRefresh(msg);
                    break;
                case 2005:
                case 2006:
                    updateDeviceStatus((String) msg.obj);
                    break;
                case 2007:
                    refreshDeviceList();
                    break;
                case 2008:
                    handleRefreshFallback(msg);
                    break;
                case 2011:
                    handleEditNameResult(msg, true);
                    break;
                case 2012:
                    handleEditNameResult(msg, false);
                    break;
                case 2030:
                    handleDeviceUpdate(msg);
                    break;
                case 2031:
                    updateDownloadState((String) msg.obj);
                    break;
                case 2040:
                    handleRefreshError(msg);
                    break;
                case 2043:
                    handleDeviceListChanged(msg);
                    break;
                case 2056:
                    handleDeviceOperationResult(msg, true);
                    break;
                case 2057:
                    handleDeviceOperationResult(msg, false);
                    break;
                case 2062:
                    handleDeviceTypeMatch(msg);
                    break;
                case 3003:
                    handleUnbindResult(msg, true);
                    break;
                case 3004:
                    handleUnbindResult(msg, false);
                    break;
                case 3014:
                    handleBindSuccess(msg);
                    break;
                case 3028:
                    handleConnectResult(msg, true);
                    break;
                case 3029:
                    handleConnectResult(msg, false);
                    break;
                case 9000:
                    checkAppVersion();
                    break;
                case 9001:
                    handleRefreshStop(msg);
                    break;
                case 9004:
                    showLoggingIn(msg);
                    break;
                case 9009:
                    handleUpgradeProgress((UpdateProgressMessage) msg.obj);
                    break;
                case 9010:
                case 10002:
                    handleRefreshDone(msg);
                    break;
                case 9011:
                    showNetworkError(false);
                    break;
                case 9012:
                    resetTitle(msg);
                    break;
                case 9017:
                    handleDeviceRemoved(msg);
                    break;
                case 9035:
                    handleDeviceStatusUpdate(msg);
                    break;
                case 10034:
                    handleLatestNews(msg);
                    break;
                case 10035:
                    handleNewsEmpty(msg);
                    break;
                case 10037:
                    startLocation();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the upgrade dialog only when the cached app version is flagged force equal to 1. It
     * passes the application context instead of the activity.
     */
    protected void handleForceUpdate(Message msg) {
        if (AppGlobals.appVersion.getForce() == 1) {
            AppUpgradeHelper.showUpgradeDialog(AppGlobals.appContext);
        }
    }

    /**
     * On success it only asks for the device list, and that reply arrives later as another
     * message. On failure it closes the loading dialog and toasts the message text when one was
     * sent.
     */
    protected void handleConnectResult(Message msg, boolean isConnected) {
        if (isConnected) {
            ServerRequests.loadDeviceList();
            return;
        }
        dismissLoading();
        String info = (String) msg.obj;
        if (info != null) {
            CommonUtils.showShortToast(info);
        }
    }

    /**
     * Shows the logging-in title and hides the no-network, not-connected and no-login tips, so
     * only one status is visible at a time.
     */
    protected void showLoggingIn(Message msg) {
        titleView.setText(CommonUtils.getString(R.string.tip_title_logining));
        showNetworkError(false);
        setServerErrorVisible(false);
        setNologinTipVisible(false);
    }

    /**
     * Falls back to the app title string when setTitle or storeTitle never stored a title.
     */
    protected void resetTitle(Message msg) {
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
    }

    /**
     * Stops the spinner, shows the no-network banner, restores the title and redraws the list from
     * the devices DeviceManager2 already holds.
     */
    protected void handleRefreshDone(Message msg) {
        refreshLayout.setRefreshing(false);
        showNetworkError(true);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        refreshDeviceList();
    }

    /**
     * The refreshLayout check covers messages that arrive before initViews has run.
     */
    protected void handleRefreshStop(Message msg) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        refreshDeviceList();
    }

    /**
     * Success carries the renamed BaseDevice and updates only its title through the edit-name
     * payload. Failure carries an optional message. Both paths close the loading dialog opened by
     * showRenameDialog.
     */
    protected void handleEditNameResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            BaseDevice device = (BaseDevice) msg.obj;
            dismissLoading();
            if (adapter != null) {
                adapter.refreshDeviceItem(device, PAYLOAD_EDIT_NAME);
            }
            CommonUtils.showShortToast(activity, R.string.tip_device_edit_success);
        } else {
            dismissLoading();
            String info = (String) msg.obj;
            if (info != null) {
                CommonUtils.showShortToast(info);
            }
        }
    }

    /**
     * On success the message holds the device id. The device is hidden in the local database for
     * the current user before the list is redrawn, so it is not shown again from stored data.
     * Failure toasts the message text.
     */
    protected void handleUnbindResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            dismissLoading();
            CommonUtils.showShortToast(activity, R.string.tip_unbind_device_success);
            DBUtil.getInstance().hideDevice(((String) msg.obj), UserSession.currentUser.getUid());
            refreshDeviceList();
        } else {
            dismissLoading();
            CommonUtils.showShortToast((String) msg.obj);
        }
    }

    protected void handleBindSuccess(Message msg) {
        Logger.info(logTag, "设备绑定成功，发送设备列表查询命令");
        ServerRequests.loadDeviceList(); // 设备绑定成功后，发送设备列表查询命令
    }

    /**
     * Shows or hides the network banner from the current connectivity, resets the title to the app
     * name and redraws the list for the new account.
     */
    protected void handleAccountChanged(Message msg) {
        if (NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
            showNetworkError(false);
        } else {
            showNetworkError(true);
        }
        titleView.setText(R.string.title_yuulink);
        refreshDeviceList();
    }

    /**
     * Also reached from handleReconnect while the app is paused. It redraws the list, sets the
     * network banner and opens the login screen through an implicit intent that carries the
     * app-name category.
     */
    protected void handleLoginRequired(Message msg) {
        refreshDeviceList();
        if (NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
            showNetworkError(false);
        } else {
            showNetworkError(true);
        }
        Intent intent = new Intent("app_login");
        intent.addCategory(ThirdPartyAppConfig.defaultAppName);
        startActivity(intent);
    }

    /**
     * Reply to loadDeviceList. It only asks every row to rebind from the adapter's current items
     * and does not reload the items; the login tip is hidden because a list reply means the user
     * is logged in.
     */
    protected void handleDeviceListRefresh(Message msg) {
        dismissLoading();
        setNologinTipVisible(false);
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The message text is toasted only when a pull-to-refresh is running, so failures of
     * background requests stay quiet. The list is redrawn in both cases, but nothing happens at
     * all if the views are not built yet.
     */
    protected void handleRefreshError(Message msg) {
        dismissLoading();
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                String info = (String) msg.obj;
                if (info != null) {
                    CommonUtils.showShortToast(info);
                }
                refreshLayout.setRefreshing(false);
            }
            refreshDeviceList();
        }
    }

    /**
     * Same handling as a refresh error.
     */
    protected void handleRefreshFallback(Message msg) {
        handleRefreshError(msg);
    }

    /**
     * Success carries the member list for devToDel. The awaitingOperation guard drops replies this
     * fragment did not ask for and is cleared by the first reply, so a duplicate is ignored. One
     * member gets the plain delete dialog, and more than one get the host-transfer dialog. A list
     * that AvatarCache.isValidUserList rejects falls back to the plain dialog. Failure toasts the
     * text.
     */
    protected void handleDeviceOperationResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            if (msg.obj != null && devToDel != null) {
                if (!awaitingOperation) {
                    return;
                }
                dismissLoading();
                awaitingOperation = false;
                List<User> users = (List<User>) msg.obj;
                if (AvatarCache.isValidUserList(users)) {
                    if (users.size() == 1) {
                        showDeleteDialog(devToDel);
                    } else if (users.size() > 1) {
                        showHostDeleteDialog(devToDel, users);
                    }
                } else {
                    showDeleteDialog(devToDel);
                }
            }
        } else {
            if (msg.obj != null) {
                if (!awaitingOperation) {
                    return;
                }
                awaitingOperation = false;
                dismissLoading();
                CommonUtils.showShortToast((String) msg.obj);
            }
        }
    }

    /**
     * Opens the match screen only while resumed. FLAG_ACTIVITY_SINGLE_TOP reuses that screen if it
     * is already on top instead of stacking a second copy.
     */
    protected void handleDeviceTypeMatch(Message msg) {
        if (!isResumed()) {
            return;
        }
        String devId = (String) msg.obj;
        if (devId != null) {
            Intent intent = PageIntents.createIntent("app_device_type_match");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("deviceId", devId);
            startActivity(intent);
        }
    }

    /**
     * The message carries a Msg id that is looked up through MsgUtil. Only messages whose official
     * id is unbind or reset remove the device from DeviceManager2. If the removed device is the
     * one whose menu is open, the menu and any follow-up dialog are closed. devIdToDelOrSort is
     * cleared whether or not it matched.
     */
    protected void handleDeviceRemoved(Message msg) {
        if (!(msg.obj instanceof String)) {
            return;
        }
        Msg message = MsgUtil.findMsgById((String) msg.obj);
        if (message != null) {
            if ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId())) {
                Logger.info(logTag, "device has been deleted by host, request device list again");
                DeviceManager2.getInstance().removeDevice(message.getDeviceId());
                refreshDeviceList();
                if (devIdToDelOrSort != null) {
                    if (devIdToDelOrSort.equals(message.getDeviceId())) {
                        if (operationDialog != null && operationDialog.isShowing()) {
                            operationDialog.dismiss();
                        }
                        if (actionDialog != null && actionDialog.isShowing()) {
                            actionDialog.dismiss();
                        }
                    }
                    devIdToDelOrSort = null;
                }
            }
        }
    }

    /**
     * Rebinds the card of the device named in the message. setOnItemLongClickListener does a full
     * rebind with no payload. Ids that DeviceManager2 does not know are ignored.
     */
    protected void handleDeviceStatusUpdate(Message msg) {
        // 在线状态更新
        if (adapter != null) {
            String devId = (String) msg.obj;
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(devId);
            if (device != null) {
                adapter.setOnItemLongClickListener(device);
            }
        }
    }

    protected void handleDeviceListChanged(Message msg) {
        refreshDeviceList();
    }

    /**
     * Records that the server link dropped. While the app is paused it clears the saved password,
     * drops every SDK connection and sends 1021, which comes back through dispatchMessage as
     * handleLoginRequired. In the foreground it only shows the not-connected banner.
     */
    protected void handleReconnect(Message msg) {
        wasServerDisconnected = true;
        if (AppGlobals.isPaused) {
            UserSession.updatePassword("");
            (MachtalkSDK.getMessageManager()).disconnectAllConnections();
            HandlerRegistry.sendMsg(1021);
        } else {
            setServerErrorVisible(true);
        }
    }

    /**
     * Both retry codes take the same path as the first reconnect message.
     */
    protected void handleReconnectRetry(Message msg) {
        handleReconnect(msg);
    }

    protected void handleReconnectAgain(Message msg) {
        handleReconnect(msg);
    }

    /**
     * Clears the network, not-connected and no-login tips and restores the title.
     */
    protected void handleDisconnected(Message msg) {
        showNetworkError(false);
        setServerErrorVisible(false);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        setNologinTipVisible(false);
    }

    /**
     * Recomputes the advice from the stepCount stored by the last onResume or refreshStepCount;
     * the count itself is not read again here.
     */
    protected void handleStepUpdate(Message msg) {
        if (tvSportsAdvise != null) {
            tvSportsAdvise.setText(getSportsAdvice(stepCount));
        }
    }

    /**
     * Marks news as fetched. A non-empty list replaces the stored news under key "0", keeping at
     * most five, and the cards are drawn from the stored copy so screen and database match. A null
     * or empty list leaves the old cards in place.
     */
    protected void handleLatestNews(Message msg) {
        newsRequested = true;
        failLayout.setVisibility(View.GONE);
        List<LatestNews> latestNewses = (List<LatestNews>) msg.obj;
        if (latestNewses != null && !latestNewses.isEmpty()) {
            DBUtil.getInstance().replaceNews(latestNewses, "0", 5);
            List<LatestNews> latestNewsList = DBUtil.getInstance().getNews("0");
            showLatestNews(latestNewsList);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The retry layout appears only when no stored news exists, so older cards stay visible after
     * a failed fetch.
     */
    protected void handleNewsEmpty(Message msg) {
        List<LatestNews> latestNewsList = DBUtil.getInstance().getNews("0");
        if (latestNewsList.size() == 0) {
            failLayout.setVisibility(View.VISIBLE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Full rebind of one card after its online state changed; devices that DeviceManager2 does not
     * know are skipped.
     */
    protected void updateDeviceStatus(String deviceId) {
        if (adapter != null) {
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
            Logger.info(logTag, "setOnlineStatus");
            if (device != null) {
                adapter.setOnItemLongClickListener(device);
            }
        }
    }

    /**
     * The message carries a model id. Every card of that model gets the download payload and
     * redraws its ring from the DeviceType percentage.
     */
    protected void updateDownloadState(String modelId) {
        if (adapter != null) {
            adapter.refreshTypeItemsWithPayload(modelId, PAYLOAD_DOWNLOAD);
        }
    }

    /**
     * Null messages and devices the user does not have are logged and ignored. Status 4 or 8
     * toasts a failure, and status 7 toasts a success and asks for the device's version again.
     * After that, status 2 or 6 updates only the progress ring through the upgrade payload; any
     * other status rebinds the whole card so that bindItem can hide the upgrade mask.
     */
    private void handleUpgradeProgress(UpdateProgressMessage upgradeMsg) {
        String info;
        if (upgradeMsg == null) {
            info = "设备升级进度为空";
            Logger.error(logTag, info);
            return;
        }
        BaseDevice device = DeviceManager2.getInstance().findDeviceById(upgradeMsg.getFrom());
        if (device == null) {
            info = "用户没有该设备，无法固件升级：did=" + upgradeMsg.getFrom();
            Logger.error(logTag, info);
            return;
        }

        int status = upgradeMsg.getStatus();
        if (status == 4 || status == 8) {
            // 升级失败
            String format = getString(R.string.module_upgrade_fail, device.getName());
            CommonUtils.showShortToast(format);
            NotificationManager mManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationId = null;
            if (!TextUtils.isEmpty(notificationId)) {
                mManager.cancel(Integer.valueOf(notificationId));
            }
        } else if (status == 7) {
            // 升级成功
            String format = getString(R.string.module_upgrade_success, device.getName());
            CommonUtils.showShortToast(format);
            NotificationManager mManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationId = null;
            if (!TextUtils.isEmpty(notificationId)) {
                mManager.cancel(Integer.valueOf(notificationId));
            }
            String notifyId = null;
            if (!TextUtils.isEmpty(notifyId)) {
                try {
                    int notifyIdInt = Integer.parseInt(notifyId);
                    NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mgr.cancel(notifyIdInt);
                } catch (NumberFormatException e) {
                    Logger.error(logTag, "notifyId NumberFormatException");
                }
            }
            String did = device.getDeviceId();
            ServerRequests.checkDeviceVersion(did);// 升级成功以后重新检测设备版本信息
        }

        if (adapter != null) {
            Logger.info(logTag, "setUpgradingPercent");
            if (status == 2 || status == 6) {
                adapter.refreshDeviceItem(device, PAYLOAD_UPGRADE);
            } else {
                adapter.setOnItemLongClickListener(device);
            }
        }
    }

    /**
     * The message carries a model id whose device previews must be rebuilt.
     */
    protected void handleDeviceUpdate(Message msg) {
        refreshDevice((String) msg.obj);
    }

    /**
     * 刷新设备预览图
     *
     * @param modelId
     */
    private void refreshDevice(String modelId) {
        // 遍历DeviceManager中的所有设备，挨个修改item
        ArrayList<BaseDevice> deviceList = DeviceManager2.getInstance().getDevices();
        // Clears the cached views of each device of the model and notifies every card of that
        // model. bindItem then finds no preview and loads it again through
        // ViewManager.loadConfigView.
        for (BaseDevice dev : deviceList) {
            if (dev.getModelId() != null && dev.getModelId().equals(modelId)) {
                ViewManager.clearDeviceViews(dev); // 先清除所有视图
                adapter.refreshTypeItems(modelId); // 重新加载视图
            }
        }
    }

    /**
     * Arms checkAppVersion once for each creation of the fragment. That method clears the flag
     * after its first comparison, so the upgrade dialog shows at most once per creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        versionCheckRequested = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    /**
     * Location starts only when coarse location is already granted. News is asked for only while
     * the cached first-run flag is true (its default), the network is up and no news has arrived
     * yet. Devices are requested only when the SDK already holds a server connection; otherwise
     * the connect-success message does it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PermissionUtil.hasPermission((Context) activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startLocation();
        }
        if (CacheManager.getBoolean("firstGetLatestNews", true) && NetworkUtil.isNetworkAvailable(activity) && !newsRequested) {
            ServerRequests.loadLatestNews(String.valueOf(ThirdPartyAppConfig.appCode), 5);
        }
        if ((MachtalkSDK.getMessageManager()).isServerConnected()) {
            ServerRequests.loadDeviceList();
        }
    }

    /**
     * Reads today's steps again on every resume, so the header includes steps counted while the
     * tab was away. It also sets pull-to-refresh from the current scroll position.
     */
    @Override
    public void onResume() {
        super.onResume();
        ViewGlobal.appContext = activity;
        if (tvSportsAdvise != null) {
            stepCount = DBUtil.getInstance().getTodaySteps();
            tvSportsAdvise.setText(getSportsAdvice(stepCount));
            tvSportsAdvise.invalidate();
            tvStepsCount.setText(getString(R.string.step, stepCount));
            tvStepsCount.invalidate();
        }

        if (!recyclerView.canScrollVertically(-1)) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * Stops a spinner that was left running while the tab was hidden, then applies this tab's
     * status bar settings again.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (immersionBar != null) {
            immersionBar.init();
        }
    }

    /**
     * Starts with light status bar icons for the transparent bar over the header.
     * updateTitleBarAlpha switches them to dark once the bar turns mostly white.
     */
    @Override
    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    /**
     * The adapter, header and footer are built only on the first call and survive view recreation.
     * The lookups after the if block run on every call, so the fields always point into the
     * current header and footer.
     */
    @Override
    protected void initViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.device_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        groupButton = (ImageButton) view.findViewById(R.id.btn_group);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        addButton = (ImageButton) view.findViewById(R.id.btn_add);
        topBar = view.findViewById(R.id.top);

        // Returning true makes the animator reuse the same holder for any change, so payload
        // updates do not cross-fade a copied card.
        DefaultItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        recyclerView.setItemAnimator(animator);
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new DeviceAdapter();
            // Inflated with the RecyclerView as parent only for layout params and not attached;
            // adapter.addHeader places it as row 0.
            headerView = LayoutInflater.from(activity).inflate(R.layout.layout_weather_sport, recyclerView, false);

            btnExperience = headerView.findViewById(R.id.experience_device_layout);
            addDeviceLayout = headerView.findViewById(R.id.add_device_layout);
            addDevice = headerView.findViewById(R.id.add_device_btn);

            smartSceneLayout = headerView.findViewById(R.id.smart_scence_layout);

            adapter.addHeader(headerView);
            // The footer goes after the last device card, and it holds the news cards and the
            // dividers.
            footerView = LayoutInflater.from(activity).inflate(R.layout.layout_home_info, recyclerView, false);
            adapter.addFooter(footerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(adapter);
        }
        // Header tip views used by showNetworkError, setServerErrorVisible and
        // setNologinTipVisible.
        netErrorView = headerView.findViewById(R.id.net_error_txt);
        notConnectView = headerView.findViewById(R.id.tv_not_connect_server);
        nologinTipLayout = (RelativeLayout) headerView.findViewById(R.id.nologin_tip_layout);
        nologinText = (TextView) headerView.findViewById(R.id.nologin_txt);
        nologinCloseImage = (ImageView) headerView.findViewById(R.id.nologin_close_imgvw);
        tvLocal = (TextView) headerView.findViewById(R.id.txt_location);
        tvTemp = (TextView) headerView.findViewById(R.id.txt_temp);
        tvWeather = (TextView) headerView.findViewById(R.id.txt_weather);
        tvAirCount = (TextView) headerView.findViewById(R.id.txt_air_count);
        tvAirLevel = (TextView) headerView.findViewById(R.id.txt_air_level);
        tvStepsCount = (TextView) headerView.findViewById(R.id.txt_step_count);
        tvSportsAdvise = (TextView) headerView.findViewById(R.id.txt_sports_advise);
        tvAirLevelLabel = headerView.findViewById(R.id.label_air_level);
        durationLayout = headerView.findViewById(R.id.sport_container);
        // Indexes 0 to 4 are filled in card order, and showLatestNews and hideExtraCards rely on
        // that order.
        textViewsInHomePage[0] = (TextView) footerView.findViewById(R.id.msg_card_1);
        textViewsInHomePage[1] = (TextView) footerView.findViewById(R.id.msg_card_2);
        textViewsInHomePage[2] = (TextView) footerView.findViewById(R.id.msg_card_3);
        textViewsInHomePage[3] = (TextView) footerView.findViewById(R.id.msg_card_4);
        textViewsInHomePage[4] = (TextView) footerView.findViewById(R.id.msg_card_5);
        failLayout = footerView.findViewById(R.id.fail_layout);
        deviceMsgDivider = footerView.findViewById(R.id.divider_device_msg);
        topDivider = footerView.findViewById(R.id.divider_top);
        imageViews[0] = (RoundImageView) footerView.findViewById(R.id.img_card_1);
        imageViews[1] = (RoundImageView) footerView.findViewById(R.id.img_card_2);
        imageViews[2] = (RoundImageView) footerView.findViewById(R.id.img_card_3);
        imageViews[3] = (RoundImageView) footerView.findViewById(R.id.img_card_4);
        imageViews[4] = (RoundImageView) footerView.findViewById(R.id.img_card_5);
        relLayouts[0] = (RelativeLayout) footerView.findViewById(R.id.rel_card_1);
        relLayouts[1] = (RelativeLayout) footerView.findViewById(R.id.rel_card_2);
        relLayouts[2] = (RelativeLayout) footerView.findViewById(R.id.rel_card_3);
        relLayouts[3] = (RelativeLayout) footerView.findViewById(R.id.rel_card_4);
        relLayouts[4] = (RelativeLayout) footerView.findViewById(R.id.rel_card_5);
    }

    /**
     * setTitle also shows the text when the view exists; storeTitle only keeps it for resetTitle
     * and the other restoring handlers.
     */
    protected void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void storeTitle(String title) {
        this.title = title;
    }

    /**
     * Must run after initViews, since every view wired here is looked up there.
     */
    @Override
    protected void initData() {
        addButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        nologinCloseImage.setOnClickListener(this);
        nologinText.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.theme_color_blue);
        failLayout.setOnClickListener(this);
        // Removed after the first layout, so headerHeight is computed once. It is the status bar
        // height plus a 48dp title bar: with a 72px status bar at density 3, 72 + 144 = 216 px.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                headerHeight = (ActivityInitializer.getStatusBarHeight(activity)) + CommonUtils.dpToPx(activity, 48);
            }
        });
        btnExperience.setOnClickListener(this);
        smartSceneLayout.setOnClickListener(this);
        addDevice.setOnClickListener(this);
        durationLayout.setOnClickListener(this);
    }

    /**
     * Makes the top bar sit below the status bar, then sets the first list and tips. The first
     * refreshDeviceList is posted 50 ms later on a new Handler, after the current layout pass.
     */
    @Override
    protected void onViewInitialized() {
        ImmersionBar.setTitleBar(activity, topBar);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        }, 50L);
        // 根据网络是否可用更新UI提示
        if (!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
            // Without network only the no-network banner shows. With network, a stored password
            // hides the login tip and shows the logging-in title while the SDK is still
            // connecting; no password shows the login tip.
            showNetworkError(true);
        } else {
            if (!TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                setNologinTipVisible(false);
                if (MachtalkSDK.getMessageManager().isConnectingServer()) {
                    titleView.setText(CommonUtils.getString(R.string.tip_title_logining));
                }
            } else {
                setNologinTipVisible(true);
            }
        }

        // 延迟5秒检查更新
        handler.postDelayed(updateVersionTask, 5000L);

        // The sport container is made invisible on devices with no navigation bar. INVISIBLE keeps
        // its space in the layout.
        DisplayHelper displayHelper = new DisplayHelper(activity);
        boolean hasNavigationBar = displayHelper.hasNavigationBar();
        if (!hasNavigationBar) {
            durationLayout.setVisibility(View.INVISIBLE);
        }
        // Stored news and dividers are shown at once, before any server reply arrives.
        List<LatestNews> latestNewsList = DBUtil.getInstance().getNews("0");
        showLatestNews(latestNewsList);
        updateDividers(DeviceManager2.getInstance().getDevices());
    }

    /**
     * Runs only when the latest version is known and the flag from onCreate is still set. Example:
     * cloud code 12 against local code 10 sets the new-version flag and shows the dialog; 10
     * against 10 clears the flag. Both paths clear versionCheckRequested.
     */
    private void checkAppVersion() {
        if (AppGlobals.appVersion != null && versionCheckRequested) {
            int nativeVersionCode = AppUpgradeHelper.getVersionCode(activity);
            int cloudVersionCode = AppGlobals.appVersion.getVersionCode(); // 服务器最新版本
            Logger.info(logTag, "APP最新版本码：" + cloudVersionCode + "\t当前版本码：" + nativeVersionCode);
            if (cloudVersionCode > nativeVersionCode) { // 有最新版本
                AppGlobals.appVersion.setFindNewVersion(true);
                AppUpgradeHelper.showUpgradeDialog(activity); // 是否升级弹窗
            } else {
                AppGlobals.appVersion.setFindNewVersion(false);
            }

            versionCheckRequested = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.isAttached = false;
    }

    /**
     * Cancels only the animator sets that are running, removes the pending version check and
     * detaches the location listener from the shared application client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        for (Map.Entry<RelativeLayout, AnimatorSet> entry : animatorSetMap.entrySet()) {
            AnimatorSet aniSet = entry.getValue();
            if (aniSet != null && aniSet.isRunning()) {
                aniSet.cancel();
            }
        }
        handler.removeCallbacks(updateVersionTask); // 取消延迟检测版本更新的任务
        if (locationClient != null && locationListener != null) {
            locationClient.unregister(locationListener);
        }
    }

    /**
     * Dispatches by view id. Shortcuts in the header and the no-login tip open screens through
     * PageIntents, the fail layout retries loading five news items, and btn_group opens the drawer
     * of the host MainActivity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_group) {
            ((MainActivity) activity).openDrawer();
        } else if (id == R.id.visual_layout) {
            Intent intent = PageIntents.createIntent("app_virtual");
            startActivity(intent);
        } else if (id == R.id.nologin_close_imgvw) {
            setNologinTipVisible(false);
        } else if (id == R.id.nologin_txt) {
            Intent intent = PageIntents.createIntent("app_login");
            startActivity(intent);
        } else if (id == R.id.fail_layout) {
            ServerRequests.loadLatestNews(String.valueOf(ThirdPartyAppConfig.appCode), 5);
        } else if (id == R.id.sport_container) {
            startActivity(PageIntents.createIntent("app_me_health"));
        } else if (id == R.id.btn_add || id == R.id.add_device_btn) {
            // Adding a device needs a logged-in user; without a password the login screen opens
            // instead.
            if (UserSession.hasPassword()) {
                startActivity(PageIntents.createIntent("app_category_list"));
            } else {
                startActivity(PageIntents.createIntent("app_login"));
            }
        } else if (id == R.id.experience_device_layout) {
            Intent intent = PageIntents.createIntent("app_virtual");
            startActivity(intent);
        } else if (id == R.id.smart_scence_layout) {
            startActivity(PageIntents.createIntent("app_smart_scene_list_new"));
        }
    }

    /**
     * A null filter clears the id set as well. With doRefresh false, the list keeps showing the
     * old selection until the next refreshDeviceList.
     */
    public void setDeviceFilter(DeviceFilter filter, boolean doRefresh) {
        deviceFilter = filter;
        if (deviceFilter != null) {
            deviceIdFilter = deviceFilter.getSelectedItems();
        } else if (deviceIdFilter != null) {
            deviceIdFilter = null;
        }
        if (doRefresh) {
            refreshDeviceList();
        }
    }

    /**
     * Returns true here, so every smart-scene visibility change in refreshDeviceList and
     * updateDividers runs.
     */
    protected boolean tryLazyLoad() {
        return true;
    }

    /**
     * Picks the devices to show, sets the header shortcuts, and rebuilds the adapter only when
     * needed. Not logged in: only the experience entry shows. Logged in with no devices:
     * experience, add and smart-scene show. Logged in with devices: only smart-scene shows. With a
     * filter, every shortcut is hidden and only devices whose id is in the filter are listed.
     */
    private void refreshDeviceList() {
        ArrayList<BaseDevice> deviceArrayList;
        if (deviceFilter == null) {
            deviceArrayList = DeviceManager2.getInstance().getDevices();
            if (!UserSession.hasPassword()) {
                btnExperience.setVisibility(View.VISIBLE);
                addDeviceLayout.setVisibility(View.GONE);
                if (tryLazyLoad()) {
                    smartSceneLayout.setVisibility(View.GONE);
                }
            } else {
                if (deviceArrayList.isEmpty()) {
                    btnExperience.setVisibility(View.VISIBLE);
                    addDeviceLayout.setVisibility(View.VISIBLE);
                    if (tryLazyLoad()) {
                        smartSceneLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnExperience.setVisibility(View.GONE);
                    addDeviceLayout.setVisibility(View.GONE);
                    if (tryLazyLoad()) {
                        smartSceneLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // A filter whose id set is null yields an empty list.
            deviceArrayList = new ArrayList<>();
            ArrayList<BaseDevice> list = DeviceManager2.getInstance().getDevices();
            if (deviceIdFilter != null) {
                for (BaseDevice dev : list) {
                    if (deviceIdFilter.contains(dev.getDeviceId())) {
                        deviceArrayList.add(dev);
                    }
                }
            }
            btnExperience.setVisibility(View.GONE);
            addDeviceLayout.setVisibility(View.GONE);
            if (tryLazyLoad()) {
                smartSceneLayout.setVisibility(View.GONE);
            }
        }
        // Devices marked dirty after a rename get the name payload and are unmarked, so each
        // rename is shown once.
        for (BaseDevice device : deviceArrayList) {
            if (device.isDirty() && adapter != null) {
                Logger.info(logTag, "设备名称发生改变：" + device.getDeviceId() + "," + device.getName()); // When rename a device
                device.setDirty(false);
                adapter.refreshDeviceItem(device, PAYLOAD_EDIT_NAME);
            }
        }
        // The two containsAll checks compare membership only. When nothing changed and no sort is
        // pending, only the dividers are updated. A pending move-to-top clears oldDevs and falls
        // through to rebuild in the new order.
        if (adapter != null && deviceArrayList.containsAll(adapter.getItems()) && adapter.getItems().containsAll(deviceArrayList)) {
            if (oldDevs == null) {
                Logger.info(logTag, "设备无更新，不需要刷新界面");
                updateDividers(deviceArrayList);
                return;
            }
            oldDevs = null;
        }
        // Full rebuild. addItems also updates the dividers and scrolls back to the top.
        if (adapter != null) {
            adapter.clearItems();
            adapter.addItems(deviceArrayList);
        }
    }

    /**
     * Sets up the animation after the entry's first layout, when its width is known. The
     * hasExecuted flag guards against a second layout callback arriving before the listener is
     * removed.
     */
    private void startSceneAnimation(final RelativeLayout entry, final ImageView image) {
        if (!animatorSetMap.containsKey(entry)) {
            entry.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean hasExecuted = false;

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (!hasExecuted) {
                        hasExecuted = true;
                        entry.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Slides the image from the right edge to the center and then, after a 500
                        // ms pause, off the left edge. With entry width 400 and image width 100: x
                        // moves 400 to 150, then 150 to -100.
                        ObjectAnimator aniImage = ObjectAnimator.ofFloat(image, "x", entry.getWidth(), entry.getWidth() / 2 - image.getWidth() / 2);
                        aniImage.setDuration(250);

                        ObjectAnimator animator3 = ObjectAnimator.ofFloat(image, "x", entry.getWidth() / 2 - image.getWidth() / 2, 0 - image.getWidth());
                        animator3.setDuration(250);
                        animator3.setStartDelay(500);

                        final AnimatorSet aniSet = new AnimatorSet();
                        aniSet.setInterpolator(new LinearInterpolator());
                        aniSet.playSequentially(aniImage, animator3);
                        // When a pass ends, the next drawable in the cycle is set (only if that
                        // resource exists) and the same set starts again, so the loop runs until
                        // onDestroy cancels it.
                        aniSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                aniImageId++;
                                if (8 == aniImageId) {
                                    aniImageId = 1;
                                }
                                int resId = activity.getResources().getIdentifier("device" + aniImageId, "drawable", activity.getPackageName());
                                if (0 != resId) {
                                    image.setImageResource(resId);
                                }
                                aniSet.start();
                            }
                        });

                        aniSet.start();
                        animatorSetMap.put(entry, aniSet);
                    }
                }
            });
        }
    }

    /**
     * The edit box is limited to one line of 40 characters, and restrictInput applies mode 0 to
     * it. The confirm callback is set after show().
     */
    private void showRenameDialog(final BaseDevice device) {
        actionDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT_INPUT);
        actionDialog.setTitle(getString(R.string.menu_edit));
        actionDialog.setContent(device.getName());
        ((CommonDialog.EditDialog) actionDialog).setMaxLength(40);
        ((CommonDialog.EditDialog) actionDialog).getEditView().setSingleLine(true);
        CommonUtils.restrictInput(((CommonDialog.EditDialog) actionDialog).getEditView(), 0);
        actionDialog.show();
        actionDialog.setConfirmButton(null, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                } else {
                    String name = ((CommonDialog.EditDialog) actionDialog).getEditView().getText().toString();
                    // A name that AvatarCache reports as used is rejected unless it equals the
                    // device's current name, and the dialog stays open so the user can change it.
                    // A valid name shows the loading dialog, which handleEditNameResult closes.
                    if (AvatarCache.isNameUsed(name) && !name.equals(device.getName())) {
                        CommonUtils.showShortToast(R.string.same_name_tip);
                        actionDialog.setDismissOnConfirm(false);
                    } else {
                        showLoading(activity.getString(R.string.operating));
                        ServerRequests.renameDevice(device.getDeviceId(), name);
                        actionDialog.setDismissOnConfirm(true);
                    }
                }
            }
        });
    }

    /**
     * Confirming checks the network first. The unbind reply arrives later as 3003 or 3004 and
     * closes the loading dialog in handleUnbindResult.
     */
    private void showDeleteDialog(final BaseDevice device) {
        actionDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT);
        actionDialog.setTitle(R.string.menu_del);
        actionDialog.setContent(getString(R.string.tip_del, device.getName()));
        actionDialog.show();
        actionDialog.setConfirmButton(null, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                } else {
                    showLoading(activity.getString(R.string.operating));
                    ServerRequests.unbindLocalDevice(device);
                }
            }
        });
    }

    /**
     * For a host with other members. The cancel button leads to choosing a new host, and
     * confirming that choice unbinds with HOST_UNBIND and the chosen uid.
     */
    private void showHostDeleteDialog(final BaseDevice device, final List<User> users) {
        actionDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT);
        actionDialog.setTitle(R.string.menu_del);
        actionDialog.setContent(getString(R.string.host_delete_warn));
        actionDialog.show();
        actionDialog.setCancelButton(R.string.go_tranfer, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                // The arrays hold every member but one, the host, whose getHost() is not 0. names
                // and uids share indexes, so a list position maps to the uid of the same member.
                int size = users.size();
                // Only non-host members can take over the device
                final String[] names = new String[size - 1];
                final String[] uids = new String[size - 1];
                int index = 0;
                for (User user : users) {
                    if (user.getHost() == 0) {
                        // Members without a nickname are listed as "unknown".
                        names[index] = TextUtils.isEmpty(user.getNickname()) ? "unknown" : user.getNickname();
                        uids[index] = user.getUid();
                        index++;
                    }
                }
                final CommonDialog listDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_LIST);
                CommonUtils.adjustDialogWidth(activity, listDialog.getContentView());
                listDialog.setTitle(R.string.title_transfer_host_to);
                listDialog.setItems(names);
                listDialog.show();
                listDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        listDialog.dismiss();
                        CommonDialog confirmDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT);
                        confirmDialog.setContent(getString(R.string.tip_tranfer_warn, names[position]));
                        confirmDialog.hideTitle();
                        confirmDialog.show();
                        confirmDialog.setConfirmButton(null, new CommonDialog.ClickCallback() {
                            @Override
                            public void onAction() {
                                if (!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
                                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                                } else {
                                    showLoading(activity.getString(R.string.operating));
                                    ServerRequests.unbindDevice(device.getDeviceId(), EnumData.UnbindType.HOST_UNBIND, uids[position]);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens the add-device guide in rebind mode for this device and model, with oper_type 3.
     */
    public void rebindDevice(BaseDevice device) {
        Intent intent = PageIntents.createIntent("app_add_guide");
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getDeviceId());
        intent.putExtra("device_model", device.getModelId());
        intent.putExtra("oper_type", 3);
        startActivity(intent);
    }

    private void shareDevice(String deviceId) {
        Intent intent = PageIntents.createIntent("app_share_device");
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
    }

    /**
     * Records the device id for handleDeviceRemoved before showing the menu. Entries are chosen by
     * position: 0 share, 1 move to top, 2 rename, 3 delete, 4 rebind.
     */
    private void showDeviceMenu(final BaseDevice device, final int pos) {
        String[] menuItems = getResources().getStringArray(R.array.home_device_oper_menu);
        operationDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_LIST);
        devIdToDelOrSort = device.getDeviceId();
        operationDialog.setTitle("" + device.getName());
        operationDialog.show();
        String categoryCode = ProductCatalog.getInstance().getCategoryKey(device.getModelId());
        if (!TextUtils.isEmpty(categoryCode)) {
            // For devices whose category key starts with "200", the last menu entry is dropped.
            if (categoryCode.startsWith("200")) {
                // Drop the last menu entry for these products
                String[] shortMenu = new String[menuItems.length - 1];
                System.arraycopy(menuItems, 0, shortMenu, 0, menuItems.length - 1);
                operationDialog.setItems(shortMenu);
            } else {
                operationDialog.setItems(menuItems);
            }
        } else {
            operationDialog.setItems(menuItems);
        }
        operationDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        shareDevice(device.getDeviceId());
                        break;
                    // Position 0 is already the top card. pos counts device rows without the
                    // header, so pos 0 is the first device.
                    case 1: {
                        if (pos == 0) {
                            CommonUtils.showShortToast(R.string.tip_already_in_top);
                            break;
                        }
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            CommonUtils.showShortToast(R.string.tip_network_unavailable);
                            break;
                        }
                        ArrayList<BaseDevice> list = DeviceManager2.getInstance().getDevices();
                        // The index is taken in the full DeviceManager2 list, which can differ
                        // from pos when a filter hides devices.
                        int indexOf = list.indexOf(adapter.getItems().get(pos));
                        Logger.info(logTag, "置顶设备的原位置：" + indexOf);
                        JSONObject sortJson = AvatarCache.buildSortJson(indexOf, indexOf, list);
                        // oldDevs makes the next refreshDeviceList rebuild even though the same
                        // devices are listed. The loading dialog shows only when a sort JSON could
                        // be built.
                        oldDevs = list;
                        oldPosition = pos;
                        if (sortJson != null) {
                            showLoading(activity.getString(R.string.operating));
                            ServerRequests.sortDevices(sortJson);
                        }
                        break;
                    }
                    case 2:
                        showRenameDialog(device);
                        break;
                    // The loading dialog shows before the host check. A non-host goes straight to
                    // the plain delete dialog. A host first asks for the member list and sets
                    // devToDel and awaitingOperation for handleDeviceOperationResult.
                    case 3: {
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            CommonUtils.showShortToast(R.string.tip_network_unavailable);
                            break;
                        }
                        showLoading(activity.getString(R.string.operating));
                        if (!device.isHost()) {
                            showDeleteDialog(device);
                            break;
                        }
                        devToDel = device;
                        awaitingOperation = true;
                        ServerRequests.getDeviceUsers(device.getDeviceId());
                        break;
                    }
                    case 4:
                        rebindDevice(device);
                        break;
                    default:
                        break;
                }
                // Runs after every choice, including the early breaks for top position and no
                // network.
                operationDialog.dismiss();
            }
        });
    }

    /**
     * Without network the spinner is stopped at once. Otherwise it asks for devices only when the
     * SDK is connected, and always restarts location and asks for five news items; the news
     * replies stop the spinner.
     */
    @Override
    public void onRefresh() {
        if (isAttached) {
            if (!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                refreshLayout.setRefreshing(false);
            } else {
                if (MachtalkSDK.getMessageManager().isServerConnected()) {
                    ServerRequests.loadDeviceList();
                }
                startLocation();
                ServerRequests.loadLatestNews(String.valueOf(ThirdPartyAppConfig.appCode), 5);
            }
        }
    }

    /**
     * Fades the top bar from transparent to white as the list scrolls, switching icon, text and
     * status-bar colors to match.
     */
    private void updateTitleBarAlpha(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int pos = layoutManager.findFirstVisibleItemPosition();
        View first = layoutManager.findViewByPosition(pos);
        int argb, actColor;
        if (first != null) {
            int height = first.getHeight();
            // Scroll offset from the first visible row, assuming rows as tall as that row. With
            // the header at position 0 and its top at -120, off is 0 * h + 120 = 120.
            int off = pos * height - first.getTop();
            // At or above the top the bar stays transparent with white icons and light status bar
            // text.
            if (off <= 0) {
                argb = Color.argb(0, 255, 255, 255);
                actColor = Color.argb(255, 255, 255, 255);
                immersionBar.statusBarDarkFont(false).init();
            } else if (Math.abs(off) <= headerHeight) {
                // Alpha grows with the scroll offset. With headerHeight 216 and off 120:
                // 255 * 120 / 216 ≈ 141, which is still below 150, so the status bar keeps
                // light icons.
                float alpha = 255.0f * ((float) Math.abs(off) / headerHeight);
                argb = Color.argb((int) alpha, 255, 255, 255);
                actColor = Color.argb(255, 255, 255, 255);
                if (alpha >= 150.0f) {
                    immersionBar.statusBarDarkFont(true).init();
                } else {
                    immersionBar.statusBarDarkFont(false).init();
                }
            } else {
                // Past headerHeight the bar is opaque white and icons and title turn dark grey.
                argb = Color.argb(255, 255, 255, 255);
                actColor = Color.argb(255, 85, 85, 85);
                immersionBar.statusBarDarkFont(true).init();
            }
            topBar.setBackgroundColor(argb);
            groupButton.setColorFilter(actColor);
            addButton.setColorFilter(actColor);
            titleView.setTextColor(ColorStateList.valueOf(actColor));
        }
    }

    public void updateTitleBar() {
        updateTitleBarAlpha(recyclerView);
    }

    /**
     * false hides the no-network banner, shows the login tip when no password is stored, and sets
     * pull-to-refresh from the scroll position. true disables pull-to-refresh and leaves only the
     * no-network banner visible.
     */
    private void showNetworkError(boolean isNetworkUnavailable) {
        if (!isNetworkUnavailable) {
            netErrorView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                notConnectView.setVisibility(View.GONE);
                setNologinTipVisible(true);
            }
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        } else {
            refreshLayout.setEnabled(false);
            // 底部未登录横条
            nologinTipLayout.setVisibility(View.GONE);
            notConnectView.setVisibility(View.GONE);
            netErrorView.setVisibility(View.VISIBLE);
        }
    }

    private void setNologinTipVisible(boolean isVisible) {
        if (isVisible) {
            nologinTipLayout.setVisibility(View.VISIBLE);
        } else {
            nologinTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The banner shows only when the network is up, the server link dropped earlier and a password
     * is stored. It then hides the login tip and disables pull-to-refresh.
     */
    private void setServerErrorVisible(boolean showUI) {
        if (showUI) {
            if (NetworkUtil.isNetworkAvailable(AppGlobals.appContext) && wasServerDisconnected && !TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                refreshLayout.setEnabled(false);
                nologinTipLayout.setVisibility(View.GONE);
                notConnectView.setVisibility(View.VISIBLE);
            }
        } else {
            notConnectView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the icon beside a card title: the model's bitmap, or the default bitmap for the
     * device, tinted with -1, which is opaque white. A LAN-online device gets it masked into the
     * circle drawable. Without any bitmap the default icon drawable is used. LAN-online icons are
     * 32dp square, others 20dp.
     */
    private Drawable appendIcon(BaseDevice device) {
        Bitmap bitmap = AvatarCache.loadBitmap(device.getModelId(), true);
        if (bitmap == null) {
            bitmap = AvatarCache.loadDefaultBitmap(device);
        }
        Drawable drawable = null;
        if (bitmap != null) {
            int color = -1;
            Bitmap whiteIcon = CommonUtils.tintBitmap(bitmap, color);
            Bitmap finalIcon;
            if (device.isLanOnline()) {
                Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lan_circle);
                finalIcon = CommonUtils.maskBitmap(circleBitmap, whiteIcon, null);
            } else {
                finalIcon = whiteIcon;
            }
            drawable = new BitmapDrawable(activity.getResources(), finalIcon);
        } else if (device.isLanOnline()) {
            Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lan_circle);
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_device_default);
            Bitmap finalIcon = CommonUtils.maskBitmap(circleBitmap, iconBitmap, null);
            drawable = new BitmapDrawable(activity.getResources(), finalIcon);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_device_default);
        }
        if (drawable != null) {
            int size;
            if (device.isLanOnline()) {
                size = CommonUtils.dpToPx(activity, 32);
            } else {
                size = CommonUtils.dpToPx(activity, 20);
            }
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }

    /**
     * Each call replaces loadingDialog with the dialog EngineFactory returns, so dismissLoading
     * closes only the latest one.
     */
    private void showLoading(String title) {
        loadingDialog = EngineFactory.getEngine(activity);
        loadingDialog.setTitle(title);
        loadingDialog.show();
    }

    /**
     * Safe to call twice: the field is nulled after the first dismiss, and later calls do nothing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows the stored district and weather at once, then starts a location request. The listener
     * is created once and reused, and each call registers it again and starts the shared client.
     */
    private void startLocation() {
        tvLocal.setText(CacheManager.getString("weather_loc", ""));
        String weather = CacheManager.getString("weather", null);
        if (!TextUtils.isEmpty(weather)) {
            try {
                showWeather(new JSONObject(weather));
                Logger.info(logTag, "使用本地缓存的天气信息");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (locationClient == null) {
            CloudWindowApp cwApp = ((CloudWindowApp) activity.getApplication());
            locationClient = cwApp.locationClient;
            locationListener = new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    if (bdLocation == null) {
                        return;
                    }
                    // Fixes with location type 167, fixes with either coordinate equal to
                    // Double.MIN_VALUE, and fixes received offline are ignored, so the client
                    // keeps running until a usable fix arrives.
                    if (bdLocation.getLocType() == 167) {
                        return;
                    }
                    Logger.info("LOC", "lat=" + bdLocation.getLatitude() + " lon=" + bdLocation.getLongitude());
                    if (!NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
                        Logger.info(logTag, "网络连接不可用");
                        return;
                    }
                    if (bdLocation.getLatitude() == Double.MIN_VALUE || bdLocation.getLongitude() == Double.MIN_VALUE) {
                        return;
                    }
                    districtName = bdLocation.getAddress().district;
                    // The client stops after the first usable fix, so each startLocation yields at
                    // most one weather check.
                    locationClient.stop();
                    locationClient.unregister(locationListener);
                    tvLocal.setText(districtName);
                    long reqTime = ViewGlobal.getInstance().getWeatherReqTime();
                    String cachedLocName = CacheManager.getString("weather_loc", "");
                    String cachedWeather = CacheManager.getString("weather", null);
                    // New weather is fetched when none is stored, the district changed, the last
                    // request is over an hour old, or its time is not in the past. Example: a
                    // request 30 minutes ago in the same district keeps the stored weather.
                    if (TextUtils.isEmpty(cachedWeather) || !cachedLocName.equals(districtName) ||
                            (System.currentTimeMillis() - reqTime) > (60 * 60 * 1000L) || (System.currentTimeMillis() - reqTime) <= 0L) {
                        // 本地缓存的天气信息已超过一小时或位置改变，重新请求天气
                        Logger.info(logTag, "本地缓存的天气信息已超过一小时或位置改变，重新请求天气");
                        fetchWeather(bdLocation);
                    }
                }
            };
        }
        locationClient.register(locationListener);
        locationClient.start();
    }

    /**
     * The weather call runs on a new thread to keep network work off the main thread. On success
     * the time and district are stored, and the display is posted back to the UI thread only if
     * the activity still exists.
     */
    private void fetchWeather(final BDLocation bdLocation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject weather = WeatherApi.getWeather(String.valueOf(bdLocation.getLatitude()), String.valueOf(bdLocation.getLongitude()));
                if (weather != null) {
                    ViewGlobal.getInstance().setWeatherInfo(weather, System.currentTimeMillis());
                    CacheManager.putAll(new String[]{"weather_loc"}, new Object[]{districtName});
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWeather(weather);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Expects a "now" object with "temperature" and "weather". A missing key throws JSONException,
     * which is printed, leaving the fields already set unchanged.
     */
    private void showWeather(JSONObject weather) {
        if (!isAttached || weather == null) {
            return;
        }
        try {
            JSONObject weatherObj = weather.getJSONObject("now");
            String temp = weatherObj.getString("temperature");
            String weatherInfo = weatherObj.getString("weather");
            tvTemp.setText(String.format("%s\u00b0", temp));
            // Weather text longer than five characters right-aligns both labels, which are in a
            // LinearLayout.
            if (weatherInfo.length() > 5) {
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(tvTemp.getLayoutParams());
                lp1.gravity = Gravity.RIGHT;
                tvTemp.setLayoutParams(lp1);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(tvWeather.getLayoutParams());
                lp2.gravity = Gravity.RIGHT;
                tvWeather.setLayoutParams(lp2);
            }
            tvWeather.setText(weatherInfo);
            tvWeather.setVisibility(View.VISIBLE);
            showAirQuality(weatherObj.optJSONObject("aqiDetail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing aqiDetail leaves the air fields as they were. Otherwise it fills them and then
     * rereads steps so the advice uses the new weather.
     */
    private void showAirQuality(JSONObject aqiDetail) {
        if (!isAttached || aqiDetail == null) {
            return;
        }
        String aqi = aqiDetail.optString("aqi");
        String quality = aqiDetail.optString("quality");
        tvAirCount.setText(aqi);
        tvAirLevel.setText(quality);
        tvAirLevelLabel.setVisibility(View.VISIBLE);
        refreshStepCount();
    }

    /**
     * Reads today's steps and updates the count and advice. The advice reads the weather labels,
     * so it must run after they are set.
     */
    public void refreshStepCount() {
        stepCount = DBUtil.getInstance().getTodaySteps();
        tvStepsCount.setText(getString(R.string.step, stepCount));
        tvSportsAdvise.setText(getSportsAdvice(stepCount));
    }

    /**
     * Reaching the step target from the cache (default 7000) always gives the health advice.
     * Otherwise, before 05:01 or from 20:00 on gives the declaration text; in between, advice
     * comes from the weather, temperature and air labels.
     */
    private String getSportsAdvice(int stepCount) {
        String advice;
        if (stepCount >= Integer.valueOf(CacheManager.getString("_targetSteps_", "7000"))) {
            advice = getString(R.string.health_advise);
        } else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            if ((hour < 5 || minute <= 0 && hour <= 5) || hour >= 20) {
                advice = getString(R.string.health_declaration);
            } else {
                String temp = tvTemp.getText().toString();
                String weather = tvWeather.getText().toString();
                String airQuality = tvAirLevel.getText().toString();
                // Text with the rain character and no snow character picks advice 7, any snow
                // picks 8, and sand, fog, haze or dust picks 9.
                if (weather.contains("雨") && !weather.contains("雪")) {
                    advice = getString(R.string.health_advise7);
                } else if (weather.contains("雪")) {
                    advice = getString(R.string.health_advise8);
                } else if (weather.contains("沙") || weather.contains("雾") || weather.contains("霾") || weather.contains("尘")) {
                    advice = getString(R.string.health_advise9);
                } else {
                    // Drops the last character of the temperature label, the degree sign added in
                    // showWeather. Non-numeric text, such as a negative value, gives empty advice.
                    String t = temp.substring(0, temp.length() - 1);
                    if (CommonUtils.isDigitsOnly(t)) {
                        int tInt = Integer.parseInt(t);
                        boolean aqGood = airQuality.contains("优") || airQuality.contains("良") || airQuality.contains("轻度污染");
                        // Air quality counts as good for the first three grade strings. Example:
                        // 30 degrees with good air gives advice 1, 3 degrees with poor air gives
                        // advice 6, and 15 degrees with good air gives advice 2.
                        advice = aqGood ?
                                (tInt >= 28 ? getString(R.string.health_advise1) :
                                        tInt <= 5 ? getString(R.string.health_advise3) : getString(R.string.health_advise2)) :
                                tInt >= 28 ? getString(R.string.health_advise4) :
                                        tInt <= 5 ? getString(R.string.health_advise6) :
                                                getString(R.string.health_advise5);
                    } else {
                        advice = "";
                    }
                }
            }
        }
        return advice;
    }

    /**
     * Hides unused cards, then fills up to five in list order. Each image is cached in the
     * "information" folder under the URL's last path segment, so "img/pic.jpg" is stored as
     * "pic.jpg".
     */
    private void showLatestNews(List<LatestNews> newses) {
        hideExtraCards(newses.size());
        int index = 0;
        for (final LatestNews news : newses) {
            textViewsInHomePage[index].setText(news.getTitle());
            relLayouts[index].setVisibility(View.VISIBLE);
            String url = news.getUrl();
            if (!TextUtils.isEmpty(url)) {
                String fileName = news.getUrl().substring(url.lastIndexOf("/") + 1);
                // A stored file that fails to load is deleted and downloaded again; the image is
                // cleared first so a reused card does not show the old picture.
                if (ImageFileHelper.hasFileInDir("information", fileName)) {
                    Drawable drawable = ImageFileHelper.loadCachedDrawable("information", fileName);
                    if (drawable != null) {
                        imageViews[index].setImageDrawable(drawable);
                    } else {
                        imageViews[index].setImageDrawable(null);
                        ImageFileHelper.deleteFile("information", fileName);
                        loadNewsImage(imageViews[index], url);
                    }
                } else {
                    imageViews[index].setImageDrawable(null);
                    loadNewsImage(imageViews[index], url);
                }
            }
            // The click listener captures this card's news item, and it checks the network before
            // opening the detail screen with id, source, time and title.
            relLayouts[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        CommonUtils.showShortToast(R.string.tip_network_unavailable);
                    } else {
                        Intent intent = PageIntents.createIntent("app_info_detail");
                        intent.putExtra("id", news.getId());
                        intent.putExtra("from", news.getResource());
                        intent.putExtra("time", news.getTime());
                        intent.putExtra("title", news.getTitle());
                        startActivity(intent);
                    }
                }
            });
            index++;
            // Stops at five because only five card views exist.
            if (index >= 5) {
                break;
            }
        }
    }

    /**
     * Download results arrive on a main-thread Handler. Only what == 1, with the stored file name
     * in obj, sets the image; other results leave the card blank.
     */
    private void loadNewsImage(final RoundImageView imageView, String url) {
        ServerRequests.downloadFile(url, "information", new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String fileName = (String) msg.obj;
                        Drawable drawable = ImageFileHelper.loadCachedDrawable("information", fileName);
                        imageView.setImageDrawable(drawable);
                        break;
                    default:
                        break;
                }
                return true;
            }
        }));
    }

    /**
     * Hides cards from showCardCount up to the last. Example: 3 items hide cards 3 and 4. A count
     * of five or more hides none.
     */
    private void hideExtraCards(int showCardCount) {
        for (int i = 0; i < textViewsInHomePage.length - showCardCount; i++) {
            relLayouts[showCardCount + i].setVisibility(View.GONE);
        }
    }

    /**
     * isShown also needs every ancestor to be visible and the view attached. With no shortcut
     * shown, the top divider appears only when the list is empty. With any shortcut shown, the
     * divider between devices and news is used.
     */
    private void updateDividers(List<BaseDevice> arrayList) {
        // 智能场景为登陆显示，未登陆不显示，所以布尔值相反
        boolean smartIsNotShow = !(tryLazyLoad() && smartSceneLayout.isShown());
        // 如果两个部分均未显示
        if (!btnExperience.isShown() && !addDeviceLayout.isShown() && smartIsNotShow) {
            // 如果设备列表有数据
            if (arrayList != null && arrayList.size() > 0) {
                topDivider.setVisibility(View.GONE);
                deviceMsgDivider.setVisibility(View.VISIBLE);
            } else {
                deviceMsgDivider.setVisibility(View.GONE);
                topDivider.setVisibility(View.VISIBLE);
            }
        } else {
            topDivider.setVisibility(View.GONE);
            deviceMsgDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Device cards between the header and the footer. Adapter positions are shifted by one
     * whenever a header exists.
     */
    public class DeviceAdapter extends HeaderFooterAdapter<BaseDevice> {
        private int mDividerHeight;
        private LayoutInflater mInflater;

        public DeviceAdapter() {
            // 7dp gap applied as each card's top margin in bindItem.
            mDividerHeight = CommonUtils.dpToPx(activity, 7);
            mInflater = LayoutInflater.from(activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public DeviceViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(mInflater.inflate(R.layout.device_list_item, parent, false));
        }

        /**
         * Only the first payload is read. Upgrade shows the mask and ring; download shows the load
         * ring at the DeviceType percentage; edit-name changes only the title.
         */
        @Override
        public void bindPayload(RecyclerView.ViewHolder vh, int position, BaseDevice item, List<Object> payloads) {
            if (vh instanceof DeviceViewHolder) {
                DeviceViewHolder holder = (DeviceViewHolder) vh;
                String payload = (String) payloads.get(0);
                if (PAYLOAD_UPGRADE.equals(payload)) {
                    holder.upgradeLayout.setVisibility(View.VISIBLE);
                    holder.previewMain.setVisibility(View.GONE);
                    holder.loadLayout.setVisibility(View.GONE);

                    // Index 1 of the OTA status is the phase and index 2 the percentage. Phase 2
                    // maps to the first half of the ring, any other phase to the second: percent
                    // 60 gives 30 in phase 2, and 80 otherwise.
                    JSONArray otaStatus = item.getOtaStatus();
                    int percent = otaStatus.optInt(2);
                    int progress;
                    if (otaStatus.optInt(1) == 2) {
                        progress = percent / 2;
                    } else {
                        progress = percent / 2 + 50;
                    }
                    holder.upgradeProgress.setProgress(progress);

                } else if (PAYLOAD_DOWNLOAD.equals(payload)) {
                    holder.loadLayout.setVisibility(View.VISIBLE);
                    holder.previewMain.setVisibility(View.GONE);
                    holder.failLayout.setVisibility(View.GONE);
                    DeviceType type = DeviceTypeManager.getInstance().findByModelId(item.getModelId());
                    holder.loadProgress.setProgress(type.getPercent());

                } else if (PAYLOAD_EDIT_NAME.equals(payload)) {
                    holder.titleText.setText(item.getName());
                }
            }
        }

        /**
         * Full bind of one card: click and long-click handlers, title icon, OTA or resource state,
         * preview, background color and status text. Cards with no DeviceType get only the title
         * and handlers.
         */
        @Override
        public void bindItem(RecyclerView.ViewHolder vh, final int pos, final BaseDevice item) {
            if (vh instanceof DeviceViewHolder) {
                final DeviceViewHolder holder = (DeviceViewHolder) vh;
                // A click on a card whose resources are not ready starts a single download, marks
                // the model as loading and redraws the list. A ready card opens the HTML5 or XML
                // device screen based on its DeviceView.
                holder.previewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DeviceTypeManager.getInstance().isDeviceNormal(item)) {
                            CommonUtils.showLongToast(activity, R.string.tip_device_loading);
                            if (!DeviceTypeManager.getInstance().isDeviceLoading(item)) {
                                DeviceTypeManager.getInstance().markLoading(item.getModelId());
                                ServerRequests.downloadDeviceResource(DeviceTypeManager.getInstance().findByModelId(item.getModelId()));
                                refreshDeviceList();
                            }
                        } else {
                            DeviceView view = ViewManager.getDeviceView(item.getDeviceId());
                            if (view != null) {
                                Intent intent;
                                if (view.isHTML5()) {
                                    intent = PageIntents.createIntent("app_web_device");
                                } else {
                                    intent = PageIntents.createIntent("app_xml_device");
                                }
                                intent.putExtra("deviceId", item.getDeviceId());
                                Logger.info(logTag, "Current device " + item.getDeviceId());
                                startActivity(intent);
                            }
                        }
                    }
                });
                holder.previewLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showDeviceMenu(item, pos);
                        return true;
                    }
                });
                // Margin and height are reset on every bind because holders are reused; a taller
                // preview would otherwise keep its height on another card.
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemRoot.getLayoutParams();
                holder.previewLayout.removeAllViews();
                lp.topMargin = mDividerHeight;
                lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;

                Drawable drawable = appendIcon(item);
                holder.titleText.setCompoundDrawables(drawable, null, null, null);
                holder.titleText.setText(item.getName());

                DeviceView view = ViewManager.getDeviceView(item.getDeviceId());
                DeviceType type = DeviceTypeManager.getInstance().findByModelId(item.getModelId());
                if (type == null) {
                    Logger.error(logTag, item.getDeviceId() + "设备没有配置文件，请确认是否完成接入并发布");
                } else {
                    // Upgrade support, we need the percentage
                    JSONArray otaStatus = item.getOtaStatus();
                    // An OTA status that is non-empty and whose phase is not 0, 7 or 8 means an
                    // upgrade is running, so the mask covers the preview.
                    if (otaStatus != null && otaStatus.length() != 0 && otaStatus.optInt(1) != 0 && otaStatus.optInt(1) != 7 && otaStatus.optInt(1) != 8) {
                        int percent = otaStatus.optInt(2);
                        int progress;
                        if (otaStatus.optInt(1) == 2) {
                            progress = percent / 2;
                        } else {
                            progress = percent / 2 + 50;
                        }
                        holder.upgradeLayout.setVisibility(View.VISIBLE);
                        holder.previewMain.setVisibility(View.GONE);
                        holder.loadLayout.setVisibility(View.GONE);
                        holder.upgradeProgress.setProgress(progress);
                    } else {
                        holder.upgradeLayout.setVisibility(View.GONE);
                        DeviceType.Status typeStatus = type.getStatus();
                        if (typeStatus == DeviceType.Status.Normal) {
                            holder.previewMain.setVisibility(View.VISIBLE);
                            holder.loadLayout.setVisibility(View.GONE);
                            holder.failLayout.setVisibility(View.GONE);

                            // The preview view is built only once per device; later binds reuse
                            // the one ViewManager holds.
                            if (view == null || !view.hasPreview()) {// 如果已经加载了，就不再加载了.
                                Logger.info(logTag, "加载预览视图." + item.getDeviceId());
                                view = ViewManager.loadConfigView(item);
                            }
                        } else if (typeStatus == DeviceType.Status.Loading) {
                            holder.loadLayout.setVisibility(View.VISIBLE);
                            holder.previewMain.setVisibility(View.GONE);
                            holder.failLayout.setVisibility(View.GONE);
                            DeviceType tmp = DeviceTypeManager.getInstance().findByModelId(item.getModelId());
                            holder.loadProgress.setProgress(tmp.getPercent());
                        } else {
                            holder.failLayout.setVisibility(View.VISIBLE);
                            holder.loadLayout.setVisibility(View.GONE);
                            holder.previewMain.setVisibility(View.GONE);
                            // Retrying a failed download marks the type as loading and rebinds
                            // this card at pos + 1, the header offset, before sending the request.
                            holder.failLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DeviceType type = DeviceTypeManager.getInstance().findByModelId(item.getModelId());
                                    if (type != null) {
                                        type.setStatus(DeviceType.Status.Loading);
                                        DeviceAdapter.this.notifyItemChanged(pos + 1);
                                        ServerRequests.downloadDeviceResource(type);
                                    } else {
                                        // didn't get config
                                        DeviceResourceUpdater.updateDeviceStatus(type, false);
                                    }
                                }
                            });
                            holder.failLayout.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showDeviceMenu(item, pos);
                                    return true;
                                }
                            });
                        }
                    }

                    // The preview view is added to this holder's layout on each bind. showPreview,
                    // the replay of the stored status and the one-off status query run only the
                    // first time for each view.
                    if (view != null && view.hasPreview()) {
                        view.initPreview();
                        holder.previewLayout.addView(view.getPreview());
                        if (!view.hasShowPreview()) {// 避免函数重复执行.
                            view.showPreview();
                            try {
                                if (item.getStatus() != null)
                                    DeviceStateHandler.handleQueryResult(item.getDeviceId(), item.getStatus().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (item.isNeedReQuery()) {
                                Logger.info(logTag, "由于关闭前定时器可能变化，需要重新查询");
                                item.setNeedReQuery(false);
                                MachtalkSDK.getMessageManager().queryDeviceStatus(item.getDeviceId());
                            }
                        }
                        // A fixed preview height replaces WRAP_CONTENT.
                        int height = view.getPreviewHeight();
                        // -100000 means the preview has no fixed height
                        if (height != -100000) {
                            lp.height = height;
                        }
                    } else {
                        holder.previewLayout.setBackgroundResource(R.drawable.device_item_bg);
                    }

                    // A fault needs fault ids and a live connection; an offline device shows as
                    // offline even with fault ids.
                    boolean isFaultState = item.hasFids() && (item.isOnline() || item.isLanOnline());
                    int bgColor = 0;
                    if (isFaultState) {
                        bgColor = ContextCompat.getColor(activity, R.color.fault_bg);
                    } else {
                        // Only color strings starting with "#" are parsed; otherwise bgColor stays
                        // 0.
                        Config config = ConfigLoader.getConfig(item.getModelId());
                        if (config != null) {
                            String bgColorText = config.getBgColor(); // Use configured color by default
                            if (bgColorText != null && bgColorText.startsWith("#")) {
                                bgColor = Color.parseColor(bgColorText);
                            }
                        }
                    }

                    // Default look without a custom color, otherwise tint card and upgrade mask with it
                    if (bgColor == 0) {
                        // Color 0 is fully transparent, so the card keeps its own look; the
                        // upgrade mask gets a half-transparent tint and 8dp side margins.
                        UiHelper.tintView(holder.previewLayout, ColorStateList.valueOf(bgColor));
                        CommonUtils.setBackgroundCompat(holder.upgradeLayout, ContextCompat.getDrawable(activity, R.drawable.upgrade_mask_transparent_bg));
                        UiHelper.tintView(holder.upgradeLayout, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.half_transparent)));
                        FrameLayout.LayoutParams upgradeParams = (FrameLayout.LayoutParams) holder.upgradeLayout.getLayoutParams();
                        int margin = CommonUtils.dpToPx(activity, 8);
                        upgradeParams.setMargins(margin, 0, margin, 0);
                        holder.upgradeLayout.setLayoutParams(upgradeParams);
                    } else {
                        // With a configured color, the card and the full-width mask are both
                        // tinted with it.
                        FrameLayout.LayoutParams upgradeParams = (FrameLayout.LayoutParams) holder.upgradeLayout.getLayoutParams();
                        upgradeParams.setMargins(0, 0, 0, 0);
                        holder.upgradeLayout.setLayoutParams(upgradeParams);

                        CommonUtils.setBackgroundCompat(holder.previewLayout, ContextCompat.getDrawable(activity, R.drawable.bg_card));
                        CommonUtils.setBackgroundCompat(holder.upgradeLayout, ContextCompat.getDrawable(activity, R.drawable.upgrade_mask));

                        UiHelper.tintView(holder.previewLayout, ColorStateList.valueOf(bgColor));
                        UiHelper.tintView(holder.upgradeLayout, ColorStateList.valueOf(bgColor));
                    }

                    // The status label shows Fault or Offline; an offline card also hides the
                    // upgrade mask and shows its preview when resources are ready.
                    if (isFaultState) {
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(R.string.fault);
                    } else if (item.isOnline() || item.isLanOnline()) {
                        holder.statusText.setVisibility(View.GONE);
                    } else {
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(R.string.offline);
                        holder.upgradeLayout.setVisibility(View.GONE);
                        if (type.getStatus() == DeviceType.Status.Normal) {
                            holder.previewMain.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        /**
         * Dividers are updated from the new list before the items are added; the list then scrolls
         * back to the top.
         */
        @Override
        public void addItems(List<BaseDevice> items) {
            updateDividers(items);
            super.addItems(items);
            recyclerView.smoothScrollToPosition(0);
        }

        /**
         * Same list object the adapter holds, so changes made through it change the adapter.
         */
        List<BaseDevice> getItems() {
            return this.items;
        }

        /**
         * Despite its name, this only rebinds the card of dev fully, with no payload.
         */
        void setOnItemLongClickListener(BaseDevice dev) {
            refreshDeviceItem(dev, null);
        }

        /**
         * Matches by device id, stores the new object and notifies with the payload. Row i is
         * notified at i + 1 when a header exists, since the header is row 0.
         */
        void refreshDeviceItem(BaseDevice dev, String payload) {
            for (int i = 0; i < items.size(); i++) {
                BaseDevice device = items.get(i);
                if (dev.getDeviceId().equals(device.getDeviceId())) {
                    items.set(i, dev);
                    if (getHeader() != null) {
                        notifyItemChanged(i + 1, payload);
                    } else {
                        notifyItemChanged(i, payload);
                    }
                }
            }
        }

        void refreshTypeItems(String modelId) {
            refreshTypeItemsWithPayload(modelId, null);
        }

        /**
         * Notifies every card of the model, applying the same header offset as refreshDeviceItem;
         * a null payload means a full rebind.
         */
        void refreshTypeItemsWithPayload(String modelId, String payload) {
            for (int i = 0; i < items.size(); i++) {
                BaseDevice device = items.get(i);
                if (modelId.equals(device.getModelId())) {
                    if (getHeader() != null) {
                        notifyItemChanged(i + 1, payload);
                    } else {
                        notifyItemChanged(i, payload);
                    }
                }
            }
        }

        /**
         * Holds the views of one device_list_item. itemRoot must be a FrameLayout, since bindItem
         * reads its RecyclerView layout params and upgradeLayout uses FrameLayout params.
         */
        class DeviceViewHolder extends HeaderFooterViewHolder {
            public FrameLayout itemRoot;
            RelativeLayout previewLayout, loadingLayout, loadLayout;
            View previewMain;
            View upgradeLayout;
            RoundProgressBar upgradeProgress, loadProgress;
            TextView titleText, statusText;
            ImageView deviceImage;
            View failLayout;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                itemRoot = (FrameLayout) itemView;
                previewLayout = (RelativeLayout) itemView.findViewById(R.id.preview_layout);
                previewMain = itemView.findViewById(R.id.preview_layout_main);
                loadingLayout = (RelativeLayout) itemView.findViewById(R.id.device_loading);
                loadLayout = (RelativeLayout) itemView.findViewById(R.id.device_load_layout);
                upgradeLayout = itemView.findViewById(R.id.device_upgrade_layout);
                upgradeProgress = (RoundProgressBar) itemView.findViewById(R.id.device_upgrade_percent);
                titleText = (TextView) itemView.findViewById(R.id.title_txt);
                deviceImage = (ImageView) itemView.findViewById(R.id.device);
                loadProgress = (RoundProgressBar) itemView.findViewById(R.id.roundProgressBar);
                failLayout = itemView.findViewById(R.id.fail_layout);
                statusText = (TextView) itemView.findViewById(R.id.device_status);
            }
        }
    }
}
