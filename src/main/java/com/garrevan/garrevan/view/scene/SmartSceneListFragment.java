/*
 * Shows smart scenes in two sections on one pull-to-refresh screen: a recommended list fetched ten
 * at a time, and a custom list fetched page by page with a load-more gesture. Requests go out
 * through ServerRequests, and each reply comes back as a message on the registered handler.
 * dispatchMessage switches on the message code and updates the lists, adapters, state layouts and
 * dialogs. Fields such as pageIndex, total, editPosition, editName, retryPending and failCount
 * carry context from a request to its reply. The handler is registered in onCreate and removed in
 * onDestroy, and views must be bound before listeners are set and initViews runs.
 */
package com.garrevan.garrevan.view.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.scene.bean.SmartScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能场景列表界面
 */
public class SmartSceneListFragment extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {

    private static String TAG = SmartSceneListFragment.class.getSimpleName();
    protected View rootView;
    private Activity activity;
    private PullToRefreshLayout pullRefreshLayout;
    private ListView recommendListView;
    private ListView customListView;
    private View failLayout;
    private View recommendFailLayout;
    private View customFailLayout;
    private View recommendNullLayout;
    private View customNullLayout;
    private View resultLayout;
    private ImageView failImg;
    private ImageView recommendFailImg;
    private ImageView customFailImg;
    private ImageView recommendNullImg;
    private ImageView customNullImg;
    private ImageView resultIv;
    private TextView recommendSceneTv;
    private TextView customSceneTv;
    private TextView resultTv;
    private TextView recommendLoadingTitle;
    private TextView recommendLoadingContent;
    private TextView customLoadingTitle;
    private TextView customLoadingContent;
    private SceneListAdapter recommendAdapter;
    private SceneListAdapter customAdapter;
    private List<SmartScene> recommendScenes;
    private List<SmartScene> customScenes;
    private int pageIndex = 1;
    private int pageSize = 10;
    private int total;
    private int editPosition;
    private String editName;
    private CommonDialog loadingDialog;
    /**
     * Messages are dispatched only while the fragment is added, so a reply arriving after
     * detachment never touches views that may no longer exist. Returning true marks every message
     * as handled.
     */
    private HandlerRegistry handler = new HandlerRegistry(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isAdded()) {
                dispatchMessage(msg);
            }
            return true;
        }
    });
    /**
     * Hides the execution result banner. It is posted with a one-second delay whenever a result is
     * shown.
     */
    private Runnable hideResultRunnable = new Runnable() {

        @Override
        public void run() {
            resultLayout.setVisibility(View.GONE);
        }
    };
    // 同时加载推荐和自定义场景时，两次都失败才显示整体失败界面
    private int failCount = 0;
    /**
     * Set to true only by the whole-screen retry and by pull-to-refresh, which are the two paths
     * that send both requests together. Section retries and load-more clear it, so a single
     * failure afterwards updates only its own section.
     */
    private boolean retryPending = false;

    @SuppressLint("StringFormatMatches")
    private void dispatchMessage(Message msg) {
        // Each case replies to a request sent elsewhere in this class. Cases that read positions
        // rely on editPosition or on the position carried in the message still matching the
        // current list.
        switch (msg.what) {
            // 获取推荐场景成功
            case 10041:
                failLayout.setVisibility(View.GONE);
                recommendFailLayout.setVisibility(View.GONE);
                recommendSceneTv.setVisibility(View.VISIBLE);
                recommendScenes.clear();
                List<SmartScene> recommends = (List<SmartScene>) msg.obj;
                // An empty or null result shows the recommended empty layout instead of the list.
                // It ends the refresh with code 1, which is the same code the failure paths use,
                // while a non-empty result ends it with 0.
                if (recommends == null || recommends.size() == 0) {
                    pullRefreshLayout.refreshFinish(1);
                    recommendNullLayout.setVisibility(View.VISIBLE);
                    recommendListView.setVisibility(View.GONE);
                } else {
                    pullRefreshLayout.refreshFinish(0);
                    recommendNullLayout.setVisibility(View.GONE);
                    recommendListView.setVisibility(View.VISIBLE);
                    recommendScenes.addAll(recommends);
                }
                recommendAdapter.notifyDataSetChanged();
                // Re-measures the list after its data changes; both ListViews sit inside one
                // scrolling layout.
                ActivityInitializer.adjustListView(recommendListView);
                break;
            // 获取推荐场景失败
            case 10042:
                // During a combined load, each failure of either request counts toward failCount.
                // For example, if the recommended request fails first, failCount becomes 1 and
                // only the recommended section shows its failure layout. When the custom first
                // page then fails, failCount reaches 2 and the whole-screen failure layout
                // replaces both sections.
                if (retryPending) {
                    failCount++;
                }
                if (retryPending && failCount == 2) {
                    showRecommendFail();
                    retryPending = false;
                    break;
                }
                failLayout.setVisibility(View.GONE);
                pullRefreshLayout.refreshFinish(1);
                recommendSceneTv.setVisibility(View.VISIBLE);
                recommendFailLayout.setVisibility(View.VISIBLE);
                recommendNullLayout.setVisibility(View.GONE);
                recommendListView.setVisibility(View.GONE);
                recommendScenes.clear();
                recommendAdapter.notifyDataSetChanged();
                ActivityInitializer.adjustListView(recommendListView);
                break;
            // 获取自定义场景成功
            case 10043:
                Map<String, Object> customSceneMap = (Map<String, Object>) msg.obj;
                // The server total is stored on every page, and onLoadMore compares it with the
                // loaded count to decide whether another page exists.
                total = (Integer) customSceneMap.get("total");
                failLayout.setVisibility(View.GONE);
                customFailLayout.setVisibility(View.GONE);
                customSceneTv.setVisibility(View.VISIBLE);
                customNullLayout.setVisibility(View.GONE);
                // Rows are cleared only for the first page, so later pages are appended to what is
                // already shown.
                if (pageIndex == 1) {
                    customScenes.clear();
                }
                List<SmartScene> customs = (List<SmartScene>) customSceneMap.get("result");
                // An empty first page shows the custom empty layout and disables pull-up. An empty
                // later page ends load-more with code 2, the same code onLoadMore uses when
                // everything is loaded.
                if (customs == null || customs.size() == 0) {
                    if (pageIndex == 1) {
                        customNullLayout.setVisibility(View.VISIBLE);
                        customListView.setVisibility(View.GONE);
                        pullRefreshLayout.setCanPullUp(false);
                    } else {
                        pullRefreshLayout.setCanPullUp(true);
                        pullRefreshLayout.loadMoreFinish(2);
                    }
                } else {
                    pullRefreshLayout.setCanPullUp(true);
                    if (pageIndex == 1) {
                        customListView.setVisibility(View.VISIBLE);
                    } else {
                        pullRefreshLayout.loadMoreFinish(0);
                    }
                    // pageIndex advances only when rows arrive. For example, after a first page of
                    // ten rows it becomes 2, so the next load-more requests page 2, and an empty
                    // or failed page leaves it unchanged for a retry. Only the recommended
                    // branches end the pull-down refresh indicator; this branch never does.
                    pageIndex++;
                    customScenes.addAll(customs);
                }
                customAdapter.notifyDataSetChanged();
                ActivityInitializer.adjustListView(customListView);
                break;
            // 获取自定义场景失败
            case 10044:
                // Counting toward failCount only applies to the first page, because only a
                // first-page request is sent together with the recommended one.
                if (pageIndex == 1) {
                    if (retryPending) {
                        failCount++;
                    }
                    if (retryPending && failCount == 2) {
                        showRecommendFail();
                        retryPending = false;
                        break;
                    }
                    failLayout.setVisibility(View.GONE);
                    customNullLayout.setVisibility(View.GONE);
                    customSceneTv.setVisibility(View.VISIBLE);
                    customFailLayout.setVisibility(View.VISIBLE);
                    customListView.setVisibility(View.GONE);
                    customScenes.clear();
                    customAdapter.notifyDataSetChanged();
                    ActivityInitializer.adjustListView(customListView);
                    pullRefreshLayout.setCanPullUp(false);
                } else {
                    failLayout.setVisibility(View.GONE);
                    customNullLayout.setVisibility(View.GONE);
                    customSceneTv.setVisibility(View.VISIBLE);
                    pullRefreshLayout.setCanPullUp(true);
                    pullRefreshLayout.loadMoreFinish(1);
                }
                break;
            // 切换推荐、自定义场景开关状态成功
            case 10045:
                // The map carries a type (0 means recommended and 1 means custom) and the row
                // position. Any other type value changes nothing.
                if (msg.obj instanceof Map) {
                    HashMap<String, Integer> enableSceneMap = (HashMap<String, Integer>) msg.obj;
                    int recommendOrCustom = enableSceneMap.get("type");
                    int position = enableSceneMap.get("position");
                    if (recommendOrCustom == 0) {
                        recommendScenes.get(position).setEnable(1);
                        // Flips the row status: 0 becomes 1, and any other value becomes 0. The
                        // row is also marked enabled.
                        if (recommendScenes.get(position).getStatus() == 0) {
                            recommendScenes.get(position).setStatus(1);
                        } else {
                            recommendScenes.get(position).setStatus(0);
                        }
                        recommendAdapter.notifyDataSetChanged();
                    } else if (recommendOrCustom == 1) {
                        customScenes.get(position).setEnable(1);
                        if (customScenes.get(position).getStatus() == 0) {
                            customScenes.get(position).setStatus(1);
                        } else {
                            customScenes.get(position).setStatus(0);
                        }
                        customAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // 切换推荐、自定义场景开关状态失败
            case 10046:
                if (null != msg.obj) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;
            // 执行场景成功
            case 10047:
                // The pending hide is removed before a new one is posted, so a second result
                // within the second restarts the one-second timer. Without this, the earlier
                // callback would hide the newer banner too soon.
                handler.removeCallbacks(hideResultRunnable);
                handler.postDelayed(hideResultRunnable, 1000);
                String name = (String) msg.obj;
                resultIv.setImageResource(R.drawable.scene_execute_success);
                resultTv.setText(getString(R.string.scene_execute_success, name));
                resultTv.setTextColor(activity.getResources().getColor(R.color.scene_execute_success));
                resultLayout.setVisibility(View.VISIBLE);
                break;
            // 执行场景失败
            case 10048:
                if (null != msg.obj && msg.obj instanceof Map) {
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    if (null != map) {
                        handler.removeCallbacks(hideResultRunnable);
                        handler.postDelayed(hideResultRunnable, 1000);
                        resultIv.setImageResource(R.drawable.scene_execute_fail);
                        resultTv.setText(getString(R.string.scene_execute_fail, map.get("name")));
                        resultTv.setTextColor(activity.getResources().getColor(R.color.scene_execute_fail));
                        resultLayout.setVisibility(View.VISIBLE);
                        CommonUtils.showShortToast(map.get("error"));
                    }
                }
                break;
            // 重新加载自定义场景
            case 10058:
                // Resetting to page 1 makes the success branch clear the custom list before adding
                // the reloaded rows.
                pageIndex = 1;
                requestCustomScenes();
                break;
            // 编辑自定义场景成功
            case 10064:
                // An editPosition of -1 means the change was not a rename started from this
                // screen. Item clicks set -1 before opening the detail page, so the whole custom
                // list is reloaded from page 1. Otherwise the stored name is applied to the row in
                // place.
                if (editPosition == -1) {
                    pageIndex = 1;
                    requestCustomScenes();
                } else {
                    dismissLoading();
                    customScenes.get(editPosition).setName(editName);
                    customAdapter.notifyDataSetChanged();
                    ActivityInitializer.adjustListView(customListView);
                }
                break;
            // 编辑自定义场景失败
            case 10065:
                // Edit failures are reported only for renames started here. With editPosition at
                // -1 there is no loading dialog of this screen to close.
                if (editPosition != -1) {
                    dismissLoading();
                    if (null != msg.obj) {
                        CommonUtils.showShortToast((String) msg.obj);
                    }
                }
                break;
            // 删除自定义场景成功
            case 10066:
                dismissLoading();
                // Removes the row at the position saved in confirmDelete when the request was
                // sent.
                customScenes.remove(editPosition);
                customAdapter.notifyDataSetChanged();
                ActivityInitializer.adjustListView(customListView);
                if (customScenes.size() == 0) {
                    customNullLayout.setVisibility(View.VISIBLE);
                    customListView.setVisibility(View.GONE);
                }
                // Keeps total aligned with the loaded count. For example, if 12 of 12 rows are
                // loaded and one is deleted, both values become 11 and onLoadMore still reports
                // that nothing more is left.
                total--;
                break;
            // 删除自定义场景失败
            case 10067:
                dismissLoading();
                if (null != msg.obj) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is cached here and used later for dialogs, intents, resources and network
        // checks.
        activity = getActivity();
        // Registration is undone in onDestroy.
        handler.addSelf(handler);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, and it is detached from its old parent
        // before being returned because a view can have only one parent. onViewCreated still runs
        // again afterwards, so views are rebound and both lists are rebuilt and reloaded.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createContentView(inflater);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        bindViews(rootView);
        setListeners();
        initViews();
    }

    private View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_smart_scene_list, null);
    }

    private void bindViews(View rootView) {
        pullRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
        recommendListView = (ListView) rootView.findViewById(R.id.recommend_scene_lv);
        customListView = (ListView) rootView.findViewById(R.id.custom_scene_lv);
        recommendSceneTv = (TextView) rootView.findViewById(R.id.recommend_scene_tv);
        customSceneTv = (TextView) rootView.findViewById(R.id.custom_scene_tv);
        failLayout = rootView.findViewById(R.id.fail_layout);
        recommendFailLayout = rootView.findViewById(R.id.recommend_fail_layout);
        customFailLayout = rootView.findViewById(R.id.custom_fail_layout);
        // The state layouts share the same child ids, so each child is looked up inside its own
        // container. A lookup from the root would return the first match only.
        failImg = (ImageView) failLayout.findViewById(R.id.fail_img);
        recommendFailImg = (ImageView) recommendFailLayout.findViewById(R.id.fail_img);
        customFailImg = (ImageView) customFailLayout.findViewById(R.id.fail_img);
        recommendNullLayout = rootView.findViewById(R.id.recommend_null_layout);
        recommendNullImg = (ImageView) recommendNullLayout.findViewById(R.id.fail_img);
        recommendLoadingTitle = (TextView) recommendNullLayout.findViewById(R.id.tv_loading_fail_title);
        recommendLoadingContent = (TextView) recommendNullLayout.findViewById(R.id.tv_loading_fail_content);
        customNullLayout = rootView.findViewById(R.id.custom_null_layout);
        customNullImg = (ImageView) customNullLayout.findViewById(R.id.fail_img);
        customLoadingTitle = (TextView) customNullLayout.findViewById(R.id.tv_loading_fail_title);
        customLoadingContent = (TextView) customNullLayout.findViewById(R.id.tv_loading_fail_content);
        resultIv = (ImageView) rootView.findViewById(R.id.result_iv);
        resultTv = (TextView) rootView.findViewById(R.id.result_tv);
        resultLayout = rootView.findViewById(R.id.result_layout);
    }

    private void setListeners() {
        failLayout.setOnClickListener(this);
        recommendFailLayout.setOnClickListener(this);
        customFailLayout.setOnClickListener(this);
        customNullLayout.setOnClickListener(this);
        pullRefreshLayout.setOnRefreshListener(this);
        // Long-pressing a custom row opens the rename and delete menu; returning true stops a
        // normal click from firing as well.
        customListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showEditMenu(position);
                return true;
            }
        });
        recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing editPosition marks any later edit reply as coming from the detail page,
                // which makes dispatchMessage reload the list. The chosen scene is handed over
                // through a static field on the target activity, not through the intent.
                editPosition = -1;
                Intent intent = new Intent(activity, SmartSceneAddActivity.class);
                intent.putExtra("isAddOrLookOrEdit", 4);
                intent.putExtra("isRecommendOrCustom", true);
                intent.putExtra("position", position);
                SmartSceneAddActivity.scene = recommendScenes.get(position);
                startActivity(intent);
            }
        });
        customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editPosition = -1;
                Intent intent = new Intent(activity, SmartSceneAddActivity.class);
                intent.putExtra("isAddOrLookOrEdit", 4);
                intent.putExtra("isRecommendOrCustom", false);
                intent.putExtra("position", position);
                SmartSceneAddActivity.scene = customScenes.get(position);
                startActivity(intent);
            }
        });
    }

    private void showEditMenu(int position) {
        // The menu index decides the action: index 0 renames and index 1 deletes. Its text is
        // reused as the title of the follow-up dialog, and the menu closes after any choice.
        final String[] menuItems = getResources().getStringArray(R.array.smart_scene_edit_dialog_menu);
        final CommonDialog dialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_LIST);
        dialog.setTitle(customScenes.get(position).getName());
        dialog.setItems(menuItems);
        dialog.show();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                switch (which) {
                    // 重命名
                    case 0:
                        showRenameDialog(position, menuItems[which]);
                        break;
                    // 删除
                    case 1:
                        confirmDelete(position, menuItems[which]);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    private void confirmDelete(int position, String title) {
        CommonDialog alert = EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT);
        alert.setTitle(title);
        alert.setContent(getString(R.string.tip_del, customScenes.get(position).getName()));
        alert.show();
        alert.setConfirmButton(null, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                // With no network, the dialog's action returns before the loading dialog is shown,
                // so nothing needs to be dismissed.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                    return;
                }
                showLoading(activity.getString(R.string.operating));
                // The position is saved before the request so the delete reply can remove the same
                // row.
                editPosition = position;
                ServerRequests.deleteSmartScene(customScenes.get(position).getRid());
            }
        });
    }

    private void showRenameDialog(int position, String title) {
        final CommonDialog.EditDialog editDialog = (CommonDialog.EditDialog) EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT_INPUT);
        editDialog.setTitle(title);
        editDialog.setContent(customScenes.get(position).getName());
        // The new name is limited to 40 characters, and input is restricted by the shared helper
        // with mode 0.
        editDialog.setMaxLength(40);
        CommonUtils.restrictInput(editDialog.getEditView(), 0);
        editDialog.show();
        editDialog.setConfirmButton(null, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                    return;
                }
                showLoading(activity.getString(R.string.operating));
                renameScene(position, editDialog.getEditView().getText().toString());
            }
        });
    }

    private void renameScene(int position, String name) {
        // The position and name are stored before the request, because the success reply carries
        // neither and the row is updated from these fields.
        editPosition = position;
        editName = name;
        ServerRequests.editSmartSceneName(customScenes.get(position).getRid(), name);
    }

    private void showLoading(String content) {
        // The dialog is kept in a field so the reply handlers can close it; dismissLoading clears
        // it again, so repeated dismiss calls do nothing.
        loadingDialog = EngineFactory.getEngine(activity);
        loadingDialog.setTitle(content);
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void initViews() {
        // New lists and adapters are created on every view creation, and the adapters hold these
        // same list objects, so they must be mutated in place rather than replaced.
        recommendScenes = new ArrayList<SmartScene>();
        recommendAdapter = new SceneListAdapter(activity, recommendScenes, true);
        recommendListView.setAdapter(recommendAdapter);
        customScenes = new ArrayList<SmartScene>();
        customAdapter = new SceneListAdapter(activity, customScenes, false);
        customListView.setAdapter(customAdapter);
        // All headers and state layouts start hidden until the first replies decide what to show.
        recommendSceneTv.setVisibility(View.GONE);
        customSceneTv.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        recommendFailLayout.setVisibility(View.GONE);
        customFailLayout.setVisibility(View.GONE);
        recommendNullLayout.setVisibility(View.GONE);
        customNullLayout.setVisibility(View.GONE);
        failImg.setImageResource(R.drawable.icon_face_data);
        recommendFailImg.setImageResource(R.drawable.icon_face_data);
        customFailImg.setImageResource(R.drawable.icon_face_data);
        recommendNullImg.setImageResource(R.drawable.icon_face_scene);
        recommendLoadingTitle.setText(R.string.no_recommend_scene);
        recommendLoadingContent.setVisibility(View.GONE);
        customNullImg.setImageResource(R.drawable.icon_face_scene);
        customLoadingTitle.setText(R.string.smart_scene_add_hint);
        customLoadingContent.setVisibility(View.GONE);
        // Pull-up stays disabled until a first custom page with rows arrives. No request is sent
        // directly here; loading starts through autoRefresh on the pull layout.
        pullRefreshLayout.setCanPullUp(false);
        pullRefreshLayout.autoRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        handler.removeSelf(handler);
    }

    // 获取推荐场景
    private void requestRecommendScenes() {
        // Recommended scenes are not paged and are always requested with a count of 10.
        ServerRequests.getRecommendSmartScenes(10);
    }

    // 获取自定义场景
    private void requestCustomScenes() {
        // Uses the current pageIndex, so callers choose between a reload and the next page by
        // setting pageIndex first.
        ServerRequests.getSmartScenes(pageIndex, pageSize);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every retry first checks the network and the server connection, and shows a toast
        // instead of sending anything if either is down.
        if (id == R.id.fail_layout) {
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                // A whole-screen retry resets the failure counter and sends both requests, just
                // like a refresh. It keeps pageIndex, though, so the custom request uses whatever
                // page is current.
                retryPending = true;
                failCount = 0;
                requestRecommendScenes();
                requestCustomScenes();
            }
        } else if (id == R.id.recommend_fail_layout) {
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                retryPending = false;
                requestRecommendScenes();
            }
        } else if (id == R.id.custom_fail_layout) {
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                // A custom section retry reuses the current pageIndex, so it asks for the same
                // page that failed.
                retryPending = false;
                requestCustomScenes();
            }
        } else if (id == R.id.custom_null_layout) {
            // The empty custom layout opens the add-scene page with mode 3, while list rows open
            // the detail page with mode 4.
            Intent intent = PageIntents.createIntent("app_smart_scene_add_new");
            intent.putExtra("isAddOrLookOrEdit", 3);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout view) {
        // When offline or not connected, the whole-screen failure layout is shown, which also ends
        // the refresh indicator.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            showRecommendFail();
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
            showRecommendFail();
            CommonUtils.showShortToast(R.string.tip_server_unconnect);
        } else {
            retryPending = true;
            failCount = 0;
            // Resetting to page 1 makes the custom reply replace the existing rows instead of
            // appending to them.
            pageIndex = 1;
            requestRecommendScenes();
            requestCustomScenes();
        }
    }

    /**
     * Hides every section and shows only the whole-screen failure layout. It is used both by the
     * refresh checks and when both combined requests fail.
     */
    private void showRecommendFail() {
        failLayout.setVisibility(View.VISIBLE);
        recommendSceneTv.setVisibility(View.GONE);
        customSceneTv.setVisibility(View.GONE);
        recommendFailLayout.setVisibility(View.GONE);
        recommendNullLayout.setVisibility(View.GONE);
        customFailLayout.setVisibility(View.GONE);
        customNullLayout.setVisibility(View.GONE);
        recommendListView.setVisibility(View.GONE);
        customListView.setVisibility(View.GONE);
        // Code 1 ends the refresh as failed, the same code used for recommended failures.
        pullRefreshLayout.refreshFinish(1);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout view) {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            showCustomFail();
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
            showCustomFail();
            CommonUtils.showShortToast(R.string.tip_server_unconnect);
        } else if (total == customScenes.size()) {
            view.loadMoreFinish(2);
        } else {
            // A load-more failure must update only the custom section, so the combined-failure
            // counting is turned off.
            retryPending = false;
            requestCustomScenes();
        }
    }

    private void showCustomFail() {
        // Shows the custom failure layout under the rows already loaded and ends the load-more;
        // the recommended section is left unchanged.
        customSceneTv.setVisibility(View.VISIBLE);
        customFailLayout.setVisibility(View.VISIBLE);
        customNullLayout.setVisibility(View.GONE);
        customListView.setVisibility(View.VISIBLE);
        // Code 1 is the load-more failure code, the same one used when a later page fails in
        // dispatchMessage.
        pullRefreshLayout.loadMoreFinish(1);
    }
}
