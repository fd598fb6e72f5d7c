/*
 * Lists smart scenes held in the static sceneList JSON array, opens one for editing on a tap or
 * from a long-press menu, deletes one after confirmation, and starts the add screen. Requests go
 * out through MachtalkSDK's request manager, and replies come back as messages to dispatchMessage,
 * which replaces or trims sceneList, updates the adapter and calls updateViewState.
 * updateViewState picks the list, a spinner, a retry view or an empty view from whether sceneList
 * is null, empty or non-empty, together with isLoading. Because sceneList is static, onStart loads
 * the list only while it is still null and the server is connected. deleteSourceList records which
 * array a pending delete position refers to.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能场景列表，可以：<br>
 * 1、删除智能场景<br>
 * 2、从header进入添加智能场景<br>
 */
public class SmartSceneListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    /**
     * Extra keys read by the add screen to enter edit mode with the chosen scene's JSON and its
     * position.
     */
    public static final String EXTRA_SCENE_ITEM = "scene_item";
    public static final String EXTRA_SCENE_ITEM_POS = "scene_item_pos";

    /**
     * Indexes into the long-press options array; they must match the order of the strings built in
     * onItemLongClick.
     */
    private static final int OPTION_EDIT = 0;
    private static final int OPTION_DELETE = 1;

    private ListView sceneListView;
    private SwipeRefreshLayout refreshLayout;

    /** 新增按钮 */
    private View addButton;


    private ImageButton funButton;

    /**
     * Static, so it outlives this activity and is shared by all instances; null means the list has
     * never been loaded, which updateViewState treats differently from an empty array.
     */
    public static JSONArray sceneList = null;

    private SmartSceneAdapter sceneAdapter;

    private TextView  titleView5;

    /**
     * Set on long press and passed to delSmartScene in confirmDelete; the delete reply handled as
     * 2025 carries it back in msg.obj.
     */
    private int selectedPosition;

    /** The list that the position of the pending delete request refers to. */
    private JSONArray deleteSourceList;

    private View noSceneView;

    private View loadingFailView, loadingProgress;

    private View exceptionLayout;

    /**
     * True from a load request until a list or error reply arrives; while sceneList is null, it
     * decides between the spinner and the retry view.
     */
    private boolean isLoading = false;


    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // Code 2029 is posted by the retry view and by pull-to-refresh, and both this code and
            // 2021 reload the list from the server.
            case 2021:
            case 2029:
                loadSceneList();
                break;
            // A list reply carries a JSONObject whose "data" array replaces sceneList; a malformed
            // reply becomes an empty array, so the empty view is shown instead of the retry view.
            case 2023:
                isLoading = false;
                refreshLayout.setRefreshing(false);
                JSONObject result = (JSONObject) msg.obj;
                try {
                    sceneList = result.getJSONArray("data");
                } catch (JSONException e) {
                    Logger.error(TAG, "服务器联动规则列表数据异常" + e.getMessage());
                    sceneList = new JSONArray();
                }
                if (sceneList != null) {
                    // The adapter is created on the first non-null list and is only updated after
                    // that.
                    if (sceneAdapter == null) {
                        sceneAdapter = new SmartSceneAdapter(this, sceneList);
                        sceneListView.setAdapter(sceneAdapter);
                    } else {
                        sceneAdapter.setScenes(sceneList);
                    }
                }
                updateViewState(sceneList);
                break;
            // Error replies keep the current list and toast the message; with a null list and
            // isLoading now false, updateViewState shows the retry view.
            case 2024:
            case 2026:
            case 2028:
                isLoading = false;
                refreshLayout.setRefreshing(false);
                String errorMessage = (String) msg.obj;
                if (errorMessage != null) {
                    CommonUtils.showShortToast(errorMessage);
                }
                updateViewState(sceneList);
                break;
            case 2025:
                // The position is the one given to delSmartScene in confirmDelete. It is only
                // correct if the list has not been replaced since, otherwise the list is reloaded.
                if (sceneList != deleteSourceList) {
                    loadSceneList();
                    break;
                }
                // Clears the marker so that a later reply cannot match this delete.
                deleteSourceList = null;
                int pos = (Integer) msg.obj;
                try {
                    // When the removal throws, the assignment is skipped and sceneList keeps its
                    // previous contents.
                    sceneList = CommonUtils.removeJsonItem(sceneList, pos);
                } catch (JSONException e) {
                    Logger.error(TAG, "删除智能场景后，刷新界面出错");
                    e.printStackTrace();
                }
                if (sceneList != null) {
                    if (sceneAdapter == null) {
                        sceneAdapter = new SmartSceneAdapter(this, sceneList);
                        sceneListView.setAdapter(sceneAdapter);
                    } else {
                        sceneAdapter.setScenes(sceneList);
                    }
                }
                updateViewState(sceneList);
                break;
            // A non-null scene triggers a reload, whose result arrives later as 2023; in the
            // meantime, the adapter is refreshed with the current list.
            case 2027:
                JSONObject scene = (JSONObject) msg.obj;
                if (scene != null) {
                    loadSceneList();
                }
                if (sceneAdapter != null) {
                    sceneAdapter.setScenes(sceneList);
                }
                updateViewState(sceneList);
                break;

        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_list);
    }

    @Override
    protected void findViewById() {
        sceneListView = (ListView) findViewById(R.id.smart_scene_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        noSceneView = findViewById(R.id.no_smart_scene);
        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgress = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);

        funButton = (ImageButton) findViewById(R.id.btn_fun1);
        addButton = findViewById(R.id.btn_smart_add);
        titleView5 = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void setListener() {
        funButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        loadingFailView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        sceneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {

                try {
                    // Stored for confirmDelete, which sends it with the delete request.
                    selectedPosition = pos;


                    String[] options = {getString(R.string.edit_scene), getString(R.string.del_smart_scene)};
                    // Captured as final so that both menu actions act on the scene that was
                    // long-pressed.
                    final JSONObject item = sceneList.getJSONObject(pos);

                    dialog = EngineFactory.createEngine(SmartSceneListActivity.this, EngineFactory.TYPE_LIST);
                    dialog.setTitle(item.getString("name"));

                    dialog.setItems(options);


                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case OPTION_EDIT:
                                    openEditor(pos, item);
                                    break;
                                case OPTION_DELETE:
                                    try {
                                        confirmDelete(item.getString("name"), item.getString("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press, so the item click listener does not also
                // open the editor.
                return true;
            }
        });

        sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
                try {
                    JSONObject item = sceneList.getJSONObject(i);
                    openEditor(i, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Scenes whose devices cannot be found only get a toast; otherwise the add screen opens in
     * edit mode with the scene's JSON and position.
     */
    private void openEditor(int selectedPosition, JSONObject selectedItem) {
        if(!isSceneValid(selectedItem)){
            CommonUtils.showShortToast(this, R.string.tip_smart_scene_cannot_edit);
        } else {
            Intent intent = PageIntents.createIntent("app_smart_scene_add");
            intent.putExtra(EXTRA_SCENE_ITEM, selectedItem.toString());
            intent.putExtra(EXTRA_SCENE_ITEM_POS, selectedPosition);
            startActivity(intent);
        }
    }

    /**
     * True only when the first did in fromData and the first did in toData both resolve to known
     * devices; a missing key or an empty array throws JSONException and the result stays false.
     */
    private boolean isSceneValid(JSONObject scene) {
        boolean valid = false;
        try {
            String did = scene.getJSONArray("fromData").getJSONObject(0).getString("did");
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(did);
            if(device != null) {
                did = scene.getJSONArray("toData").getJSONObject(0).getString("did");
                device = DeviceManager2.getInstance().findDeviceById(did);
                if(device != null)
                    valid = true;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return valid;
    }

    private void confirmDelete(String name, final String id) {
        CommonDialog deleteDialog = EngineFactory.createEngine(SmartSceneListActivity.this, EngineFactory.TYPE_EDIT);
        deleteDialog.setTitle(R.string.del_smart_scene);
        deleteDialog.setContent(String.format(getString(R.string.del_smart_scene_confirm), name));
        deleteDialog.show();
        deleteDialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                // 执行删除操作
                deleteSourceList = sceneList;
                MachtalkSDK.getRequestManager().delSmartScene(id, selectedPosition);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads only for a session with a password, only while no list is cached, and only when
        // the server is connected, so returning to this screen with a cached list sends no
        // request.
        if (UserSession.hasPassword()) {
            if (sceneList == null && MachtalkSDK.getMessageManager().isServerConnected()) {
                loadSceneList();
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView5.setText(R.string.service_smart_mode);
        funButton.setVisibility(View.VISIBLE);
        funButton.setImageResource(R.drawable.ic_add);
        refreshLayout.setColorSchemeResources(R.color.relation_icon);
        // Shows the list cached by an earlier instance immediately, before any reload.
        if (sceneList != null) {
            sceneAdapter = new SmartSceneAdapter(this, sceneList);
            sceneListView.setAdapter(sceneAdapter);
        }

        String title = getIntent().getStringExtra("title");
        if (null == title)
            titleView5.setText(getString(R.string.smart_mode));
        else
            titleView5.setText(title);

        // With no cache and no load started yet, isLoading is false and the retry view is shown.
        updateViewState(sceneList);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons start the add screen with no scene extra, so it opens in add mode.
        if (id == R.id.btn_smart_add || id == R.id.btn_fun1) {
            Intent activityIntent = PageIntents.createIntent("app_smart_scene_add");
            startActivity(activityIntent);
        } else if (id == R.id.loading_fail) {
            // isLoading is set before posting 2029 so that the following updateViewState call
            // shows the spinner instead of the retry view.
            isLoading = true;
            HandlerRegistry.sendMsg(2029);
            updateViewState(sceneList);
        }
    }

    /**
     * Worked cases: null with isLoading true shows the spinner, null with isLoading false shows
     * the retry view, an empty array shows the no-scene view and hides the add button, and a
     * non-empty array shows the list.
     */
    private void updateViewState(JSONArray sceneList) {
        // Any running animation is stopped first, so it is restarted only in the loading case.
        LoadingAnimator.stopLoading(loadingProgress);

        if (sceneList == null) {
            exceptionLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            if (isLoading) {
                LoadingAnimator.startLoading(loadingProgress);
                loadingProgress.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
                noSceneView.setVisibility(View.GONE);
            } else {
                loadingProgress.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
                noSceneView.setVisibility(View.GONE);
            }

            funButton.setVisibility(View.VISIBLE);
        } else {
            if (sceneList.length() > 0) {
                refreshLayout.setVisibility(View.VISIBLE);
                exceptionLayout.setVisibility(View.GONE);
                funButton.setVisibility(View.VISIBLE);
            } else {
                exceptionLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
                noSceneView.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                funButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Posts the same message as the retry view, which the 2029 case turns into loadSceneList.
        HandlerRegistry.sendMsg(2029);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingAnimator.stopLoading(loadingProgress);
    }

    private void loadSceneList() {
        // Set before the request so that updateViewState shows the spinner until a 2023 or error
        // reply clears it.
        isLoading = true;
        MachtalkSDK.getRequestManager().getSmartSceneList();
    }

}
