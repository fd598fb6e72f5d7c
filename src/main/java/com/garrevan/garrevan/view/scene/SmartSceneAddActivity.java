/*
 * Runs the screen that creates, views or edits a smart scene: a list of trigger conditions plus an
 * ordered list of actions, with delay rows placed between them. The "isAddOrLookOrEdit" intent
 * extra picks the mode, and "isRecommendOrCustom" switches between a recommended scene, whose
 * device rows may need a concrete device chosen, and a user-made scene. The scene and both lists
 * sit in public static fields, so a new instance opened for editing works on the same scene the
 * viewing instance shows. Results come back as numbered messages through dispatchMessage. Saving
 * folds the delay rows into per-action cumulative delays before the scene goes to ServerRequests.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityImmersionHelper;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenu;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenuCreator;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenuItem;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenuListView;
import com.ixritec.scene.bean.ExtraDevice;
import com.ixritec.scene.bean.SceneRecommendDevice;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the TextWatcher for the name field, though the watcher is attached only in add mode.
 * Acts as the click listener for the header button, the add icons, the condition type label and
 * the on/off switch.
 */
public class SmartSceneAddActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * conditionType is set straight from the tapped row index in showConditionTypeMenu, so these
     * two values must match the order of the entries in smart_scene_add_condition_menu.
     */
    public static final int CONDITION_TYPE_ONE = 0;
    public static final int CONDITION_TYPE_ALL = 1;

    public static final int ACTION_TYPE_DEVICE = 1;
    public static final int ACTION_TYPE_SCENE = 2;

    /**
     * Values of the "isAddOrLookOrEdit" extra; processLogic falls back to MODE_ADD when the extra
     * is absent.
     */
    public static final int MODE_ADD = 3;
    public static final int MODE_VIEW = 4;
    public static final int MODE_EDIT = 5;

    private static String TAG = SmartSceneAddActivity.class.getSimpleName();

    /**
     * Shared by every instance of this screen. View and edit mode read scene in processLogic
     * without a null check, so a caller must set it before starting the activity. The edit
     * instance opened from view mode gets no scene in its intent and depends on this field alone.
     */
    public static SmartScene scene;
    /**
     * processLogic points these at fresh lists on every launch. A view-mode instance left
     * underneath keeps adapters bound to the older lists until message 10068 makes it rebuild
     * them.
     */
    public static ArrayList<SmartSceneCondition> conditions;
    public static ArrayList<SmartSceneAction> actions;

    private View topView, actionAddLayout, topRecommendLayout;
    private CommonDialog loadingDialog;
    private TextView titleView, functionButton, conditionTypeView, switchView, nameView;
    private EditText nameEdit;
    private SwipeMenuListView conditionListView, actionListView;
    private ImageView conditionAddIcon, actionAddIcon, delayAddIcon;
    private View nameEditLayout, conditionAddLayout;
    private ScrollView scrollView;

    /**
     * Read from the intent in loadViewLayout; initImmersionBar and processLogic both branch on it,
     * so they rely on loadViewLayout having set it first.
     */
    private boolean isRecommend = false;
    private int conditionType = CONDITION_TYPE_ONE, mode = MODE_ADD;

    private ConditionAdapter conditionAdapter;
    private ActionAdapter actionAdapter;
    /**
     * Taken from the "position" extra and only passed through to ServerRequests.switchSmartScene;
     * -1 when the caller gives none.
     */
    private int position = -1;

    /**
     * Used only to post releaseScrollLockTask, which lets the ScrollView intercept touches again
     * after a row swipe ends.
     */
    private Handler delayHandler = new Handler();

    private Runnable releaseScrollLockTask = new Runnable() {
        @Override
        public void run() {
            scrollView.requestDisallowInterceptTouchEvent(false);
        }
    };

    /**
     * Handles results that other code posts with HandlerRegistry. Every case except the early
     * return under 10049 ends by passing the message on to the base class.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        // Save succeeded. The shared scene is updated in place with the name, the condition type
        // and the conditions list. buildActionList(true) reuses the action objects, so each device
        // row in actions has its orderNo and delay overwritten with the folded values. Message
        // 10068 is then sent with the scene and the screen closes.
        case 10064:
            if (mode != MODE_VIEW) {
                dismissLoading();
                // 创建成功，setSceneFroms，setSceneTos是两个集合
                scene.setConditionType(conditionType);
                scene.setName(nameEdit.getText().toString());
                scene.setSceneFroms(conditions);

                scene.setSceneTos(buildActionList(true));
                // A view-mode instance of this screen reacts to 10068 by redrawing from this
                // scene. This instance ignores it because it is not in view mode.
                HandlerRegistry.sendMsg(10068, scene);
                finish();
            }

            break;
        // Save failure. It is acted on only in edit mode: the loading dialog is closed and any
        // server text is shown as a toast.
        case 10065:
            if (mode == MODE_EDIT) {
                dismissLoading();
                if (msg.obj != null) CommonUtils.showShortToast((String) msg.obj);
            }
            break;

        // Switch succeeded. The payload map's "status" Integer becomes the scene status. Status 0
        // shows the "open" label, offering to turn the scene on, and any other value shows
        // "close".
        case 10045:
            dismissLoading();
            if (msg.obj instanceof Map) {

                HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
                int newStatus = (Integer) data.get("status");

                scene.setStatus(newStatus);
                if (scene.getStatus() == 0) {
                    switchView.setText(R.string.smart_scene_status_open);
                } else {
                    switchView.setText(R.string.smart_scene_status_close);
                }

            }
            break;
        case 10046:
            dismissLoading();
            break;
        // Asks for a list to be redrawn. A payload of 1 means the condition list and 2 means the
        // action list. In view mode, or when the payload equals the message code itself, the
        // method returns without calling the base class.
        case 10049:
            if (msg.obj instanceof Integer) {
                int whichList = (Integer) msg.obj;
                if (whichList != msg.what && mode != MODE_VIEW) {
                    if (whichList == 1) {
                        conditionAdapter.notifyDataSetChanged();
                        // Every list change in this class is followed by this height recomputation
                        // for the changed list, so keep the call next to notifyDataSetChanged.
                        ActivityInitializer.setListViewHeight(conditionListView);
                        updateSaveButton();
                    } else if (whichList == 2) {
                        actionAdapter.notifyDataSetChanged();
                        ActivityInitializer.setListViewHeight(actionListView);

                        // The delay icon is shown only while at least one action row exists.
                        // showDelayPicker(-1) reads the last row to decide between replacing a
                        // trailing delay and adding a new one, and an empty list has no last row.
                        if (actions.size() > 0) {
                            if (delayAddIcon.getVisibility() == View.GONE) {
                                delayAddIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (delayAddIcon.getVisibility() == View.VISIBLE) {
                                delayAddIcon.setVisibility(View.GONE);
                            }
                        }
                        updateSaveButton();
                    }
                } else {
                    return;
                }
            }
            break;
        // 10058 closes the screen once the loading dialog is dismissed. 10059 keeps the screen and
        // only shows the server's text.
        case 10058:
            dismissLoading();
            finish();
            break;
        case 10059:
            dismissLoading();
            if (msg.obj != null) CommonUtils.showShortToast((String) msg.obj);
            break;
        // Sent by the edit instance after a successful save. A view-mode instance takes the new
        // scene object, hides the editing controls again and rebuilds both lists into new
        // ArrayLists through initSceneLists.
        case 10068:
            if (msg.obj instanceof SmartScene) {

                if (mode == MODE_VIEW) {
                    // 这里修正数据以及ui控件
                    scene = (SmartScene) msg.obj;

                    // 更新ui
                    titleView.setText(scene.getName());
                    nameEditLayout.setVisibility(View.GONE);
                    conditionAddLayout.setVisibility(View.GONE);
                    actionAddLayout.setVisibility(View.GONE);
                    conditionTypeView.setCompoundDrawables(null, null, null, null);
                    conditionTypeView.setTextColor(getResources().getColor(R.color.c9));
                    conditions = new ArrayList<SmartSceneCondition>();
                    actions = new ArrayList<SmartSceneAction>();
                    initSceneLists();

                    // Enable value 1 gets the active background directly. For any other value,
                    // updateSwitchButton decides the background from the scene's enable value and,
                    // for recommended scenes, from its device rows.
                    if (scene.getEnable() == 1) {
                        switchView.setBackgroundResource(R.drawable.btn_bg_login_blue);
                    } else {
                        updateSwitchButton();
                    }
                    if (scene.getStatus() == 0) {
                        switchView.setText(R.string.smart_scene_status_open);
                    } else {
                        switchView.setText(R.string.smart_scene_status_close);
                    }

                }
            }
            break;
        case 10069:
            if (msg.obj != null) CommonUtils.showShortToast((String) msg.obj);
            break;
        // The server returned devices that can be bought for a product row with no device
        // (requested by changeSceneStatus). An empty or null list only shows a toast. Otherwise
        // the buy dialog opens.
        case 10072:
            dismissLoading();
            ArrayList<SceneRecommendDevice> devices = (ArrayList<SceneRecommendDevice>) msg.obj;
            if (devices == null || devices.size() == 0) {
                CommonUtils.showShortToast(R.string.recommend_scene_no_recommend_device);
                break;
            }
            showRecommendDialog(devices);
            break;
        // Request for recommended devices failed: the loading dialog is closed and the server
        // text, if any, is shown.
        case 10073:
            dismissLoading();
            if (msg.obj != null) CommonUtils.showShortToast((String) msg.obj);
            break;
        default:
            break;
        }
        super.dispatchMessage(msg);
    }

    /**
     * Only recommended scenes change the layout. The top area grows to 198 dp and shows the
     * scene's image, with a colour placeholder, under a status bar that the immersion helper
     * styles.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_add_look_edit);
        isRecommend = getIntent().getBooleanExtra("isRecommendOrCustom", isRecommend);
        if (isRecommend) {
            topView = findViewById(R.id.top);
            topView.setFitsSystemWindows(true);
            topRecommendLayout = findViewById(R.id.top_recommend_layout);
            topRecommendLayout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
            // The cast requires the top view's parent to be a LinearLayout; other parent types
            // would throw ClassCastException here.
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
            linearParams.height = CommonUtils.dpToPx(this, 198);
            topView.setLayoutParams(linearParams);
            // In add mode scene may still be null at this point, so the image is loaded only when
            // a scene exists.
            if (scene != null) ImageLoader.showImageOrPlaceholder(topView, scene.getFileId(), R.color.weak_white);

            ActivityImmersionHelper.apply(this);
        }

    }

    /**
     * Recommended scenes start a default ImmersionBar on this activity in place of the base
     * class's setup, so the header image layout from loadViewLayout is not restyled.
     */
    @Override
    protected void initImmersionBar() {
        if (isRecommend) {
            mImmersionBar = ImmersionBar.with(this);
            mImmersionBar.init();
        } else {
            super.initImmersionBar();
        }

    }

    /**
     * In view mode the header image is loaded again each time the screen returns to the front, so
     * it tracks a scene replaced through message 10068. Custom scenes instead force light status
     * bar text again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mode == MODE_VIEW) {
            if (isRecommend) {
                if (scene != null) ImageLoader.showImageOrPlaceholder(topView, scene.getFileId(), R.color.weak_white);
            } else {
                mImmersionBar.statusBarDarkFont(false).init();
            }
        }
    }

    @Override
    protected void findViewById() {
        titleView = (TextView) findViewById(R.id.title);

        functionButton = (TextView) findViewById(R.id.btn_fun_text);

        nameEdit = (EditText) findViewById(R.id.name_edit);
        conditionTypeView = (TextView) findViewById(R.id.condition_type_tv);
        conditionListView = (SwipeMenuListView) findViewById(R.id.condition_list_view);
        actionListView = (SwipeMenuListView) findViewById(R.id.action_list_view);

        conditionAddIcon = (ImageView) findViewById(R.id.condition_add_iv);
        actionAddIcon = (ImageView) findViewById(R.id.action_add_iv);
        delayAddIcon = (ImageView) findViewById(R.id.delay_add_iv);
        nameEditLayout = findViewById(R.id.name_edit_layout);
        conditionAddLayout = findViewById(R.id.condition_add_layout);
        actionAddLayout = findViewById(R.id.action_add_layout);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        switchView = (TextView) findViewById(R.id.switch_tv);

        nameView = (TextView) findViewById(R.id.name_tv);

    }

    @Override
    protected void setListener() {
        // The condition type label is not registered here. It gets its listener only in edit mode
        // in processLogic, so in add mode the type is chosen through the add-condition icon.
        functionButton.setOnClickListener(this);
        conditionAddIcon.setOnClickListener(this);
        actionAddIcon.setOnClickListener(this);
        delayAddIcon.setOnClickListener(this);
        switchView.setOnClickListener(this);
    }

    /**
     * Reads the mode and position extras, resets the shared lists, then sets up the views for
     * view, edit or add mode. Row taps and swipe-to-delete are wired afterwards, depending on the
     * mode.
     */
    @Override
    protected void processLogic() throws Exception {
        functionButton.setVisibility(View.VISIBLE);

        mode = getIntent().getIntExtra("isAddOrLookOrEdit", MODE_ADD);
        position = getIntent().getIntExtra("position", position);

        conditions = new ArrayList<SmartSceneCondition>();
        actions = new ArrayList<SmartSceneAction>();

        // 界面的初始化
        if (mode == MODE_VIEW) {
            functionButton.setText(R.string.edit);

            // Recommended scenes keep their lists in the VO fields. Copying them into sceneFroms
            // and sceneTos lets initSceneLists read the same fields for both kinds of scene.
            if (isRecommend) {
                functionButton.setVisibility(View.GONE);
                nameView.setText(scene.getName());
                titleView.setText(R.string.recommend_scene_name);

                scene.setSceneFroms(scene.getSceneFromVOS());
                scene.setSceneTos(scene.getSceneToVOS());
            } else {
                titleView.setText(scene.getName());
            }

            nameEditLayout.setVisibility(View.GONE);
            conditionAddLayout.setVisibility(View.GONE);
            actionAddLayout.setVisibility(View.GONE);
            conditionTypeView.setCompoundDrawables(null, null, null, null);
            conditionTypeView.setTextColor(getResources().getColor(R.color.c9));

            // Must run after findViewById, since it writes to the condition type label and binds
            // new adapters to both list views.
            initSceneLists();

            switchView.setVisibility(View.VISIBLE);
            if (scene.getEnable() == 1) {
                switchView.setBackgroundResource(R.drawable.btn_bg_login_blue);
            } else {
                updateSwitchButton();
            }
            if (scene.getStatus() == 0) {
                switchView.setText(R.string.smart_scene_status_open);
            } else {
                switchView.setText(R.string.smart_scene_status_close);
            }

        } else if (mode == MODE_EDIT) {
            // In edit mode the save button starts enabled. With no text watcher attached, it is
            // re-checked only when a 10049 refresh arrives.
            functionButton.setText(R.string.save);
            titleView.setText(scene.getName());
            nameEdit.setText(scene.getName());

            initSceneLists();

            delayAddIcon.setVisibility(View.VISIBLE);
        } else {
            // Add mode starts empty with the save button disabled. updateSaveButton enables it
            // once there is a non-empty name, at least one condition and at least one action.
            conditions = new ArrayList<SmartSceneCondition>();
            actions = new ArrayList<SmartSceneAction>();

            functionButton.setText(R.string.finish);
            titleView.setText(R.string.smart_scene_add_title);
            functionButton.setEnabled(false);
            functionButton.setTextColor(getResources().getColor(R.color.white_dim));
            nameEdit.addTextChangedListener(this);

            // Both adapters take mode != MODE_VIEW as their showArrow flag and isRecommend as
            // their isEditable flag, so isEditable selects the recommended-scene way of drawing
            // rows.
            conditionAdapter = new ConditionAdapter(this, conditions, mode != MODE_VIEW, isRecommend);
            conditionListView.setAdapter(conditionAdapter);

            actionAdapter = new ActionAdapter(this, actions, mode != MODE_VIEW, isRecommend);
            actionListView.setAdapter(actionAdapter);
        }

        // Outside view mode, tapping a row reopens the selector for that index. Index -1, used by
        // the add icons, means adding a new entry.
        if (mode != MODE_VIEW) {
            conditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startConditionSelect(position);
                }
            });

            actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In lists built for custom scenes, type 0 marks a delay row, which is edited
                    // in place with the picker prefilled instead of going to the selector.
                    if (actions.get(position).getType() == 0) {
                        showDelayPicker(position);
                    } else {
                        // 修改跟新增一样，只要把设备信息当条件传过去即可
                        startActionSelect(position);
                    }
                }
            });
        }

        // Swipe-to-delete exists only in edit mode. One creator serves both lists, and its single
        // item has index 0, which is the delete handled below.
        if (mode == MODE_EDIT) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                    // set item width
                    deleteItem.setWidth(90);
                    // set item title
                    deleteItem.setTitle(getResources().getString(R.string.delete));
                    // set item title fontsize
                    deleteItem.setTitleSize(18);
                    // set item title font color
                    deleteItem.setTitleColor(Color.WHITE);

                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };

            // set creator
            conditionListView.setMenuCreator(creator);
            conditionListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    switch (index) {
                    case 0:
                        // The last remaining condition cannot be swiped away; a hint dialog is
                        // shown instead, so an edited scene keeps at least one condition.
                        if (conditions.size() == 1) {
                            showDeleteLastHint();
                        } else {
                            conditions.remove(position);
                            conditionAdapter.notifyDataSetChanged();
                            ActivityInitializer.setListViewHeight(conditionListView);
                        }
                        break;
                    default:
                        break;
                    }

                    return false;
                }
            });

            // Both swipe start and swipe end call holdScrollView, so the outer ScrollView cannot
            // take over the drag while a row is being swiped.
            conditionListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
                @Override
                public void onSwipeStart(int position) {
                    holdScrollView();
                }

                @Override
                public void onSwipeEnd(int position) {
                    holdScrollView();
                }
            });

            conditionTypeView.setOnClickListener(this);

            actionListView.setMenuCreator(creator);
            actionListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    switch (index) {
                    case 0:
                        // Same rule as for conditions: a one-row action list cannot be emptied by
                        // swipe.
                        if (actions.size() == 1) {
                            showDeleteLastHint();
                        } else {
                            // removeAction may also drop a delay row next to the removed device
                            // row, so the list can shrink by two here.
                            removeAction(position);
                            actionAdapter.notifyDataSetChanged();
                            ActivityInitializer.setListViewHeight(actionListView);
                        }
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });

            actionListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
                @Override
                public void onSwipeStart(int position) {
                    holdScrollView();
                }

                @Override
                public void onSwipeEnd(int position) {
                    holdScrollView();
                }
            });
        }
    }

    /**
     * Copies the condition type and conditions from the shared scene and expands its actions into
     * display rows, then binds new adapters to both lists. Recommended and custom scenes expand
     * delays differently.
     */
    private void initSceneLists() {
        conditionTypeView.setVisibility(View.VISIBLE);
        conditionType = scene.getConditionType();
        conditionTypeView.setText(conditionType == CONDITION_TYPE_ONE ? R.string.smart_scene_add_condition_content_one
                : R.string.smart_scene_add_condition_content_all);
        conditions.clear();
        conditions.addAll(scene.getSceneFroms());
        actions.clear();
        // Recommended scenes: each action with a non-zero delay gets its own type-1 delay row in
        // front of it, carrying that action's delay unchanged, not a difference from the previous
        // one.
        if (isRecommend) {
            for (int i = 0; i < scene.getSceneTos().size(); i++) {
                if (scene.getSceneTos().get(i).getDelay() != 0) {
                    SmartSceneAction action = new SmartSceneAction();
                    action.setType(1);
                    action.setDelay(scene.getSceneTos().get(i).getDelay());
                    actions.add(action);
                    if (i == 0) Logger.d(TAG, "1=====initData 延时数据位置有问题");
                }
                actions.add(scene.getSceneTos().get(i));
            }
        } else {
            // Stored delays are cumulative; each increase becomes its own delay entry
            int currentDelay = 0;
            // Example: stored delays 0, 0, 5, 12 on actions A, B, C, D give A, B, delay 5, C,
            // delay 7, D. An action whose delay is below the running total is not added and is
            // only logged.
            for (int i = 0; i < scene.getSceneTos().size(); i++) {
                if (scene.getSceneTos().get(i).getDelay() == currentDelay) {
                    actions.add(scene.getSceneTos().get(i));
                } else if (scene.getSceneTos().get(i).getDelay() > currentDelay) {
                    SmartSceneAction action = new SmartSceneAction();
                    action.setType(0);
                    action.setDelay(scene.getSceneTos().get(i).getDelay() - currentDelay);
                    actions.add(action);
                    currentDelay = scene.getSceneTos().get(i).getDelay();
                    actions.add(scene.getSceneTos().get(i));
                } else {
                    Logger.d(TAG, "=====initData 延时数据有问题，下标i:" + i);
                }
            }
        }

        // Replaces any adapters created earlier, so each call rebinds both list views to the
        // current lists.
        conditionAdapter = new ConditionAdapter(this, conditions, mode != MODE_VIEW, isRecommend);
        conditionListView.setAdapter(conditionAdapter);

        actionAdapter = new ActionAdapter(this, actions, mode != MODE_VIEW, isRecommend);
        actionListView.setAdapter(actionAdapter);

        ActivityInitializer.setListViewHeight(conditionListView);
        ActivityInitializer.setListViewHeight(actionListView);

    }

    /**
     * Removes one action row and keeps delays from piling up. When a device row is removed, the
     * delay row just before it goes too; at index 0, the delay row just after it goes instead.
     * Example: [A, delay 5, B] with B removed becomes [A]. Removing a delay row removes that row
     * only; neighbouring delay rows are just logged.
     */
    private void removeAction(int position) {
        if (actions.get(position).getType() != 0) {
            // 只删除一个设备，与之相连的延时一并删除
            if ((position - 1) > -1) {
                if (actions.get(position - 1).getType() != 0) {
                    actions.remove(position);
                } else {
                    // The device row is removed first, so position - 1 still points at the delay
                    // row before it.
                    actions.remove(position);
                    actions.remove(position - 1);
                }
            } else if ((position + 1) < actions.size()) {
                if (actions.get(position + 1).getType() != 0) {
                    actions.remove(position);
                } else {
                    // After the first removal the following delay row has moved into the same
                    // index, so removing the same index twice drops the device row and then its
                    // delay.
                    actions.remove(position);
                    actions.remove(position);
                    if (position < actions.size()) {
                    }
                }
            } else {
                Logger.d(TAG, "error=====删除了最后一个数据");
                actions.remove(position);
            }
        } else {
            if (position - 1 > -1) {
                if (actions.get(position - 1).getType() == 0) {
                    Logger.d(TAG, "error=====删除延时的时候，上一条也是延时");
                }
                if ((position + 1) < actions.size()) {
                    if (actions.get(position + 1).getType() == 0) {
                        Logger.d(TAG, "error=====删除延时的时候，下一条也是延时");
                        actions.remove(position);
                    } else {
                        actions.remove(position);
                    }
                } else {
                    actions.remove(position);
                }
            } else {
                Logger.d(TAG, "error=====删除的时候，第一条就是延时");
                actions.remove(position);
            }
        }
    }

    /**
     * Enables the header button only when the name is non-empty and both lists have at least one
     * row. Delay rows count as actions here.
     */
    private void updateSaveButton() {
        if (TextUtils.isEmpty(nameEdit.getText().toString()) || conditions.size() <= 0 || actions.size() <= 0) {
            functionButton.setEnabled(false);
            functionButton.setTextColor(getResources().getColor(R.color.white_dim));
        } else {
            functionButton.setEnabled(true);
            functionButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void holdScrollView() {
        // Keep the scroll view from intercepting touches while a list row is being swiped
        scrollView.requestDisallowInterceptTouchEvent(true);
        // Cancelling the pending task before posting again means the lock is released 100 ms after
        // the latest swipe callback, not after the first one.
        delayHandler.removeCallbacks(releaseScrollLockTask);
        delayHandler.postDelayed(releaseScrollLockTask, 100);
    }

    /**
     * In edit mode both the system back key and the header back button go through a confirm dialog
     * whose confirm button closes the screen; other modes leave at once.
     */
    @Override
    public void onBackPressed() {
        if (mode == MODE_EDIT) {
            showExitConfirm();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void back(View v) {
        if (mode == MODE_EDIT) {
            showExitConfirm();
        } else
            super.back(v);

    }

    /**
     * Dispatches clicks by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_fun_text) {
            // In view mode the header button opens a new instance in edit mode, which reads the
            // shared static scene. A scene with status 1 is refused with a toast asking the user
            // to close it first.
            if (mode == MODE_VIEW) {
                if (scene.getStatus() == 1) {
                    CommonUtils.showShortToast(R.string.please_close_scene_before_edit);
                } else {
                    Intent intent = new Intent(SmartSceneAddActivity.this, SmartSceneAddActivity.class);
                    intent.putExtra("isAddOrLookOrEdit", SmartSceneAddActivity.MODE_EDIT);
                    startActivity(intent);
                }
            } else {
                saveScene();
            }
        } else if (id == R.id.condition_add_iv) {
            // 如果没有设置conditionType
            if (conditions.size() == 1 && conditionTypeView.getVisibility() == View.GONE) {
                // 第一次选择条件
                showConditionTypeMenu();
            } else {
                // 添加条件
                startConditionSelect(-1);
            }
        } else if (id == R.id.action_add_iv) {
            startActionSelect(-1);
        } else if (id == R.id.delay_add_iv) {
            // Guarded because showDelayPicker(-1) reads the last action row.
            if (actions.size() > 0) showDelayPicker(-1);
        } else if (id == R.id.condition_type_tv) {
            showConditionTypeMenu();
        } else if (id == R.id.switch_tv) {

            // Switching always needs the server, so it is refused up front when there is no
            // network.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                return;
            }

            switchScene();
        }

    }

    /**
     * Recommended scenes with enable -1 only get a hint. Turning one on (status 0) collects the
     * orderNo and chosen device id of every device condition (type 4) and device action (type 0).
     * A row with no candidate device, or with several and none marked actual, stops the request.
     * Turning off sends no lists. Custom scenes skip all of this and send the flipped status with
     * the scene's rid.
     */
    private void switchScene() {
        if (isRecommend) {
            if (scene.getEnable() == -1) {
                CommonUtils.showShortToast(R.string.smart_scene_switch_scene_hint);
            } else {
                if (scene.getStatus() == 0) // 关闭——>开启
                {
                    // 先判断条件，再判断行为
                    boolean isCanSwitch = true;
                    ArrayList<Integer> conditionFroms = new ArrayList<Integer>();
                    ArrayList<String> conditionDeviceIds = new ArrayList<String>();
                    ArrayList<Integer> actionFroms = new ArrayList<Integer>();
                    ArrayList<String> actionDeviceIds = new ArrayList<String>();

                    for (SmartSceneCondition condition : conditions) {
                        if (condition.getType() == 4) {
                            if (condition.getExtra() == null || condition.getExtra().size() == 0) {
                                isCanSwitch = false;
                                Logger.d(TAG, "switchSmartScene======判断有误1");
                                break;
                            } else {
                                // 如果是多个，要判断是否有被选中的设备--actual
                                if (condition.getExtra().size() > 1) {
                                    int selectIndex = -1;
                                    for (int i = 0; i < condition.getExtra().size(); i++) {
                                        ExtraDevice device = condition.getExtra().get(i);
                                        if (device.getActual() == 1) {
                                            selectIndex = i;
                                            break;
                                        }
                                    }
                                    if (selectIndex == -1) {
                                        isCanSwitch = false;
                                        Logger.d(TAG, "switchSmartScene======判断有误2");
                                        break;
                                    }
                                    conditionFroms.add(condition.getOrderNo());
                                    conditionDeviceIds.add(condition.getExtra().get(selectIndex).getDeviceId());

                                } else {
                                    conditionFroms.add(condition.getOrderNo());
                                    conditionDeviceIds.add(condition.getExtra().get(0).getDeviceId());
                                }
                            }
                        }
                    }

                    if (isCanSwitch) {
                        for (SmartSceneAction action : actions) {
                            if (action.getType() == 0) {
                                if (action.getExtra() == null || action.getExtra().size() == 0) {
                                    isCanSwitch = false;
                                    break;
                                } else {
                                    // 如果是多个，要判断是否有被选中的设备--actual
                                    if (action.getExtra().size() > 1) {
                                        int selectIndex = -1;
                                        for (int i = 0; i < action.getExtra().size(); i++) {
                                            ExtraDevice device = action.getExtra().get(i);
                                            if (device.getActual() == 1) {
                                                selectIndex = i;
                                                break;
                                            }
                                        }
                                        if (selectIndex == -1) {
                                            isCanSwitch = false;
                                            break;
                                        }
                                        actionFroms.add(action.getOrderNo());
                                        actionDeviceIds.add(action.getExtra().get(selectIndex).getDeviceId());
                                    } else {
                                        actionFroms.add(action.getOrderNo());
                                        actionDeviceIds.add(action.getExtra().get(0).getDeviceId());
                                    }
                                }
                            }
                        }
                    }

                    if (!isCanSwitch) {
                        CommonUtils.showShortToast(R.string.smart_scene_switch_scene_hint);
                        return;
                    } else {
                        showLoading(getResources().getString(R.string.operating));
                        // The first argument is 0 here and 1 for custom scenes below. The second
                        // is the target status, 1 when turning on. Recommended scenes are
                        // identified by getId() turned into a string.
                        ServerRequests.switchSmartScene(0, 1, scene.getId() + "", conditionFroms, conditionDeviceIds,
                                actionFroms, actionDeviceIds, position);
                    }

                } else // 开启——>关闭
                {
                    if (scene.getEnable() != 1) {
                        Logger.d(TAG, "switchSmartScene======判断有误3");
                    }
                    showLoading(getResources().getString(R.string.operating));
                    ServerRequests.switchSmartScene(0, 0, scene.getId() + "", null, null, null, null, position);
                }
            }
            return;

        }
        showLoading(getResources().getString(R.string.operating));
        // The target status is 1 when the current status is 0 and 0 otherwise. The reply comes
        // back as 10045 or 10046.
        ServerRequests.switchSmartScene(1, scene.getStatus() == 0 ? 1 : 0, scene.getRid(), null, null, null,
                null, position);
    }

    /**
     * Shows the any/all condition menu in a list dialog. The dialog is shown before setItems is
     * called and its list view is used.
     */
    private void showConditionTypeMenu() {

        final String[] menuItems = getResources().getStringArray(R.array.smart_scene_add_condition_menu);

        final CommonDialog dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_LIST);
        dialog.setTitle(R.string.smart_scene_add_condition_title);
        dialog.show();

        dialog.setItems(menuItems);
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row index is stored directly as the condition type, which is why the
                // menu order must match CONDITION_TYPE_ONE and CONDITION_TYPE_ALL.
                conditionType = position;
                dialog.dismiss();
                conditionTypeView.setVisibility(View.VISIBLE);
                conditionTypeView.setText(menuItems[position]);

                if (mode == MODE_ADD) {
                    // 创建场景时，选好条件类型后直接进入条件选择
                    startConditionSelect(-1);
                }
            }
        });
    }

    /**
     * Builds a new SmartScene from the form rather than changing the shared one. The action rows
     * are copied through buildActionList(false), so the displayed rows keep their delay rows and
     * original values if the save fails.
     */
    private void saveScene() {
        showLoading(getResources().getString(R.string.operating));

        SmartScene scene = new SmartScene();
        scene.setName(nameEdit.getText().toString());
        scene.setConditionType(conditionType);
        scene.setSceneFroms(conditions);
        scene.setSceneTos(buildActionList(false));

        if (mode == MODE_ADD) {
            ServerRequests.createSmartScene(scene);
        } else {
            // The local variable hides the static field, so the class name is needed to reach the
            // shared scene's rid for the edit request.
            ServerRequests.editSmartScene(SmartSceneAddActivity.scene.getRid(), scene);
        }
    }

    /**
     * Copies each field of the action one by one. buildActionList(false) uses it so that stamping
     * orderNo and delay does not touch the rows shown on screen.
     */
    private SmartSceneAction copyAction(SmartSceneAction action) {
        SmartSceneAction newAction = new SmartSceneAction();
        newAction.setType(action.getType());
        newAction.setDelay(action.getDelay());
        newAction.setOrderNo(action.getOrderNo());
        newAction.setValue(action.getValue());
        newAction.setDeviceValueName(action.getDeviceValueName());
        newAction.setDeviceTypeId(action.getDeviceTypeId());
        newAction.setEnumValue(action.getEnumValue());
        newAction.setDeviceId(action.getDeviceId());
        newAction.setDeviceName(action.getDeviceName());
        newAction.setGid(action.getGid());
        newAction.setModelName(action.getModelName());
        newAction.setBuyAddress(action.getBuyAddress());
        newAction.setFileId(action.getFileId());
        newAction.setDvid(action.getDvid());
        newAction.setRid(action.getRid());
        newAction.setSceneName(action.getSceneName());
        newAction.setSceneStatus(action.getSceneStatus());
        newAction.setProductId(action.getProductId());
        newAction.setProductName(action.getProductName());
        newAction.setProductFileId(action.getProductFileId());
        newAction.setProductAttrId(action.getProductAttrId());
        newAction.setExtra(action.getExtra());
        return newAction;
    }

    // Folds the delay entries back into cumulative delays on the following actions
    private ArrayList<SmartSceneAction> buildActionList(boolean isCheckIfRecommend) {
        ArrayList<SmartSceneAction> newActionList = new ArrayList<SmartSceneAction>();
        int orderNo = -1;
        int currentDelay = 0;
        // Example: rows [A, delay 5, B, delay 7, C] give A (orderNo 0, delay 0), B (1, 5), C (2,
        // 12). Delay rows only add to the running total and are not output. A delay after the last
        // device row is therefore dropped.
        for (SmartSceneAction action : actions) {
            SmartSceneAction newAction = isCheckIfRecommend ? action : copyAction(action);
            if (newAction.getType() != 0) {
                orderNo = orderNo + 1;
                newAction.setOrderNo(orderNo);
                newAction.setDelay(currentDelay);
                newActionList.add(newAction);
            } else {
                currentDelay = currentDelay + newAction.getDelay();
            }
        }
        return newActionList;
    }

    /**
     * Shows a bottom sheet with hour (0–23) and minute (0–59) pickers. Position -1 adds a delay;
     * any other value edits the delay row at that index. Delays are stored as minutes.
     */
    private void showDelayPicker(final int position) {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_delay);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        final NumberPicker hourPicker = (NumberPicker) dialog.findViewById(R.id.hour_np);
        final NumberPicker minutePicker = (NumberPicker) dialog.findViewById(R.id.minute_np);
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
        // values change only by scrolling.
        hourPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        if (position == -1) {
            hourPicker.setValue(0);
            minutePicker.setValue(0);
        } else {
            // Splits stored minutes into the two pickers, e.g. 95 gives 1 hour and 35 minutes.
            int delay = actions.get(position).getDelay();
            int hour = delay / 60;
            int minute = delay % 60;
            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zero hours and zero minutes change nothing; the dialog simply closes.
                if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {
                    // no delay
                } else {
                    // The check uses the sum of all delay rows plus the new value, minus the row
                    // being replaced: the edited row, or a trailing delay row that an add
                    // overwrites. Example: existing delays 300 and 600 plus a new 540 total 1440
                    // and are accepted; 541 would total 1441 and be refused.
                    int currentDelay = 0;
                    for (SmartSceneAction action : actions) {
                        currentDelay = action.getType() == 0 ? currentDelay
                                + action.getDelay() : currentDelay;
                    }
                    int newDelay = hourPicker.getValue() * 60 + minutePicker.getValue();
                    int finalDelay = currentDelay + newDelay;
                    if (position != -1) {
                        finalDelay = finalDelay - actions.get(position).getDelay();
                    } else if (actions.get(actions.size() - 1).getType() == 0) {
                        finalDelay = finalDelay - actions.get(actions.size() - 1).getDelay();
                    }

                    if (finalDelay > (24 * 60)) {
                        CommonUtils.showShortToast(R.string.delay_time_no_more_than_one_day);
                        return;
                    }

                    // Adding when the last row is already a delay overwrites that row rather than
                    // placing two delays side by side.
                    if (position == -1) {
                        if (actions.get(actions.size() - 1).getType() == 0) {
                            actions.get(actions.size() - 1).setDelay(newDelay);
                        } else {
                            SmartSceneAction delayAction = new SmartSceneAction();
                            delayAction.setType(0);
                            delayAction.setDelay(newDelay);
                            actions.add(delayAction);
                        }
                    } else {
                        if ((position + 1) < actions.size() - 1) {
                            actions.get(position).setDelay(newDelay);
                        } else {
                            actions.get(position).setDelay(newDelay);
                        }
                    }
                    actionAdapter.notifyDataSetChanged();
                    ActivityInitializer.setListViewHeight(actionListView);
                }
                dialog.dismiss();
            }
        });
        // Anchors the dialog to the bottom of the screen at full width.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.y = 0;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Opens the shared condition/action selector page. The boolean extra tells it that a condition
     * is wanted, and position -1 means a new entry.
     */
    private void startConditionSelect(int position) {
        Intent intent = PageIntents.createIntent("app_smart_scene_condition_or_action");
        intent.putExtra("position", position);
        intent.putExtra("isConditionOrAction", true);
        startActivity(intent);
    }

    /**
     * Same selector page for actions. "isHaveSendNotify" is true when any row has type 3, the type
     * the adapter draws as the phone message row.
     */
    private void startActionSelect(int position) {
        Intent intent = PageIntents.createIntent("app_smart_scene_condition_or_action");
        intent.putExtra("position", position);
        intent.putExtra("isConditionOrAction", false);
        boolean isNew = false;
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getType() == 3) {
                isNew = true;
                break;
            }
        }
        intent.putExtra("isHaveSendNotify", isNew);
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Fires on every edit of the name field, so the header button tracks whether the name is
     * empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void showExitConfirm() {
        CommonDialog.EditDialog dialog = (CommonDialog.EditDialog) EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
        dialog.hideTitleLayout();
        dialog.setContent(getResources().getString(R.string.smart_scene_hint_edit));
        dialog.setConfirmButton(R.string.confirm_back, new CommonDialog.ClickCallback() {

            @Override
            public void onAction() {
                finish();
            }

        });
        dialog.show();
    }

    /**
     * Dialog with only an acknowledge button that cannot be cancelled, shown when a swipe would
     * delete the last condition or action.
     */
    private void showDeleteLastHint() {
        CommonDialog.EditDialog dialog = (CommonDialog.EditDialog) EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
        dialog.hideCancelButton();
        dialog.setCancelable(false);
        dialog.centerTitle();
        dialog.setTitle(getResources().getString(R.string.hint));
        dialog.setContent(getResources().getString(R.string.smart_scene_hint_add));
        dialog.setConfirmButton(R.string.know, new CommonDialog.ClickCallback() {

            @Override
            public void onAction() {

            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick one of a row's candidate devices. devices is the row's own extra list and
     * is changed in place. selectIndex is the index marked actual when the dialog opened, or -1.
     */
    private void showDeviceSelectDialog(final boolean isCondition, final ArrayList<ExtraDevice> devices,
            final int selectIndex) {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_device);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);

        titleView.setText(R.string.smart_scene_recommend_select_device_title);

        final ExtraDeviceAdapter adapter = new ExtraDeviceAdapter(SmartSceneAddActivity.this, devices);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an unselected device clears every actual flag and sets the tapped one,
                // so at most one device is marked. Tapping the already selected one just closes
                // the dialog.
                if (devices.get(position).getActual() == 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        devices.get(i).setActual(0);
                    }
                    devices.get(position).setActual(1);

                    adapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // On any dismiss, including cancel, the list is redrawn and the switch background
                // recomputed only when a device is now selected and it differs from the one at
                // opening. Example: opened with -1, user picks index 2, so the refresh runs.
                int actualIndex = -1;
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getActual() == 1) {
                        actualIndex = i;
                        break;
                    }
                }

                if (actualIndex != -1 && selectIndex != actualIndex) {
                    if (isCondition) {
                        conditionAdapter.notifyDataSetChanged();
                    } else {
                        actionAdapter.notifyDataSetChanged();
                    }
                    updateSwitchButton();
                }
            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.y = 0;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Draws action rows in two ways. With isEditable set (a recommended scene), type 1 is a delay
     * and type 0 is a device with candidate devices. Otherwise type 0 is a delay, 1 switches a
     * scene, 2 runs a scene, 3 is the phone message row and 4 is a device.
     */
    private class ActionAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<SmartSceneAction> actions;
        private boolean showArrow, isEditable;

        public ActionAdapter(Context context, ArrayList<SmartSceneAction> actions, boolean showArrow,
                boolean isEditable) {
            this.context = context;
            this.actions = actions;
            this.showArrow = showArrow;
            this.isEditable = isEditable;
        }

        public int getCount() {
            return actions != null ? actions.size() : 0;
        }

        /**
         * Returns null, and getItemId returns 0, so callers work from the row position and read
         * the activity's lists directly.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_add_action, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_image_iv);
                holder.arrow = (ImageView) convertView.findViewById(R.id.item_arrow_iv);
                holder.leftText1 = (TextView) convertView.findViewById(R.id.item_left_tv1);
                holder.leftText2 = (TextView) convertView.findViewById(R.id.item_left_tv2);
                holder.rightText1 = (TextView) convertView.findViewById(R.id.item_right_tv1);
                holder.rightText2 = (TextView) convertView.findViewById(R.id.item_right_tv2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Captured as final by the click listeners below. They are attached again on every
            // bind, so a recycled row always acts on its current action.
            final SmartSceneAction action = actions.get(position);
            if (isEditable) {

                if (action.getType() == 1) {
                    holder.icon.setImageResource(R.drawable.scene_delay);
                    holder.leftText1.setText(R.string.smart_scene_action_delay);
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(formatDelay(action.getDelay()));
                    holder.rightText2.setVisibility(View.GONE);
                } else if (action.getType() == 0) {
                    // With no product image id the row shows the default drawable straight away;
                    // otherwise loadActionIcon gets the id and no gid or device id.
                    if (action.getProductFileId() == null) {
                        holder.icon.setImageResource(R.drawable.scene_device_bg);
                    } else {
                        loadActionIcon(holder.icon, action.getProductFileId(), null, null);
                    }

                    if (action.getDeviceTypeId() == 1) // integer
                    {
                        holder.leftText1.setText(action.getDeviceValueName() + " " + action.getValue());
                    } else if (action.getDeviceTypeId() == 2) // boolean
                    {
                        // Boolean values are compared as the strings "1" and "0"; any other value
                        // leaves the text empty and is logged.
                        if (String.valueOf(1).equals(action.getValue())) {
                            holder.leftText1.setText(action.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(action.getValue())) {
                            holder.leftText1.setText(action.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_off));
                        } else {
                            Logger.d(TAG, "ActionAdapter====类型出错21");
                            holder.leftText1.setText("");
                        }
                    } else if (action.getDeviceTypeId() == 5) {
                        // enum
                        holder.leftText1.setText(action.getDeviceValueName() + " " + action.getEnumValue());
                    } else {
                        Logger.d(TAG, "ActionAdapter====类型出错22");
                        holder.leftText1.setText("");
                    }
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(action.getProductName());
                    // No candidate devices shows the "lack device" label. One candidate sets its
                    // name but keeps the label hidden. Several show the chosen device's name, or a
                    // "select" prompt when none is marked actual.
                    if (action.getExtra() == null || action.getExtra().size() == 0) {
                        holder.rightText2.setText(R.string.smart_scene_lack_device);
                        holder.rightText2.setVisibility(View.VISIBLE);
                    } else {
                        if (action.getExtra().size() == 1) {
                            holder.rightText2.setText(action.getExtra().get(0).getDeviceName());
                            holder.rightText2.setVisibility(View.GONE);
                        } else {
                            int selectIndex = -1;
                            for (int i = 0; i < action.getExtra().size(); i++) {
                                ExtraDevice device = action.getExtra().get(i);
                                if (device.getActual() == 1) {
                                    selectIndex = i;
                                    break;
                                }
                            }

                            if (selectIndex == -1) {
                                holder.rightText2.setText(R.string.select_devices);
                            } else {
                                holder.rightText2.setText(action.getExtra().get(selectIndex).getDeviceName());
                            }
                            holder.rightText2.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Logger.d(TAG, "ActionAdapter====类型出错23");
                }

                // 这里目前只设置设备的，isEditable = ture 的状态
                holder.rightText2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only device rows react. With no candidates the tap asks the server for
                        // devices to buy; otherwise the device picker opens on the row's extra
                        // list, with the current choice marked.
                        if (action.getType() == 0) {
                            if (action.getExtra() == null || action.getExtra().size() == 0) {
                                changeSceneStatus(action.getProductId(), false);
                                return;
                            }
                            int selectIndex = -1;
                            for (int i = 0; i < action.getExtra().size(); i++) {
                                ExtraDevice device = action.getExtra().get(i);
                                if (device.getActual() == 1) {
                                    selectIndex = i;
                                    break;
                                }
                            }
                            showDeviceSelectDialog(false, (ArrayList<ExtraDevice>) action.getExtra(), selectIndex);
                        }
                    }
                });
            } else {
                if (action.getType() == 1) {
                    holder.icon.setImageResource(R.drawable.scene_switch_linkage);
                    if (action.getSceneStatus() == 0) {
                        holder.leftText1.setText(R.string.smart_scene_action_status_close);
                    } else if (action.getSceneStatus() == 1) {
                        holder.leftText1.setText(R.string.smart_scene_action_status_open);
                    } else {
                        holder.leftText1.setText("");
                        Logger.d(TAG, "ActionAdapter====类型出错1");
                    }
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(action.getSceneName());
                    holder.rightText2.setVisibility(View.GONE);
                } else if (action.getType() == 2) {
                    holder.icon.setImageResource(R.drawable.scene_execute_linkage);
                    holder.leftText1.setText(R.string.smart_scene_action_status_execute);
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(action.getSceneName());
                    holder.rightText2.setVisibility(View.GONE);
                } else if (action.getType() == 3) {
                    holder.icon.setImageResource(R.drawable.scene_phone);
                    holder.leftText1.setText(R.string.smart_scene_action_send2);
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(R.string.smart_scene_action_send1);
                    holder.rightText2.setVisibility(View.GONE);
                } else if (action.getType() == 4) {
                    loadActionIcon(holder.icon, action.getFileId(), action.getGid(), action.getDeviceId());

                    if (action.getDeviceTypeId() == 1) // integer
                    {
                        holder.leftText1.setText(action.getDeviceValueName() + " " + action.getValue());
                    } else if (action.getDeviceTypeId() == 2) // boolean
                    {
                        if (String.valueOf(1).equals(action.getValue())) {
                            holder.leftText1.setText(action.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(action.getValue())) {
                            holder.leftText1.setText(action.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_off));
                        } else {
                            Logger.d(TAG, "ActionAdapter====类型出错2");
                            holder.leftText1.setText("");
                        }
                    } else if (action.getDeviceTypeId() == 5) {
                        // enum
                        holder.leftText1.setText(action.getDeviceValueName() + " " + action.getEnumValue());
                    } else {
                        Logger.d(TAG, "ActionAdapter====类型出错3");
                        holder.leftText1.setText("");
                    }
                    holder.leftText2.setVisibility(View.GONE);
                    // A row with no device id shows its model name and a visible "lack device"
                    // label; tapping that label opens the buy page.
                    if (action.getDeviceId() != null) {
                        holder.rightText1.setText(action.getDeviceName());
                        holder.rightText2.setVisibility(View.GONE);
                    } else {
                        holder.rightText2.setText(R.string.smart_scene_lack_device);
                        holder.rightText1.setText(action.getModelName());
                        holder.rightText2.setVisibility(View.VISIBLE);
                    }

                } else if (action.getType() == 0) {
                    holder.icon.setImageResource(R.drawable.scene_delay);
                    holder.leftText1.setText(R.string.smart_scene_action_delay);
                    // 这里进行转换一下，delay分钟数改成“xxh xxm”的格式
                    holder.leftText2.setVisibility(View.GONE);

                    holder.rightText1.setText(formatDelay(action.getDelay()));
                    holder.rightText2.setVisibility(View.GONE);
                } else {
                    holder.icon.setImageResource(R.drawable.scene_device_bg);
                    holder.leftText1.setText("");
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText("");
                    holder.rightText2.setVisibility(View.GONE);
                    Logger.d(TAG, "====类型出错4");
                }

                holder.rightText2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the web page from the row's buy address, titled with the model
                        // name.
                        if (action.getType() == 4) {
                            // 这个点击暂时只有前往购买
                            Intent intent = PageIntents.createIntent("app_web");
                            intent.putExtra("title", action.getModelName());
                            intent.putExtra("url", action.getBuyAddress());
                            startActivity(intent);
                        }
                    }
                });
            }

            if (showArrow) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.arrow.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Turns minutes into the hours/minutes label using the string resources. Example: 45 gives
         * "45" plus the minutes text, 75 gives "1" plus the hours text, then "15" plus the minutes
         * text.
         */
        private String formatDelay(int delay) {
            int delayHour = delay / 60;
            int delayMinute = delay % 60;
            String time = "";
            if (delayHour == 0) {
                time = delayMinute + context.getResources().getString(R.string.minutes);
            } else {
                time = delayHour + context.getResources().getString(R.string.hours) + delayMinute
                        + context.getResources().getString(R.string.minutes);
            }
            return time;
        }

        /**
         * Only when no file id is given does it look for a cached bitmap, first under the gid and,
         * when the gid is null, under the model id of the device found by id. A gid with no cached
         * bitmap does not fall back to the device id. On a miss it loads the file id, or shows the
         * placeholder.
         */
        private void loadActionIcon(ImageView iconView, final String modelFileId, String gid, String deviceId) {
            boolean isLoadSuccess = false;
            if (modelFileId == null) {
                // 根据gid去内存中拿图片，若gid拿不到，去拿deviceId，

                if (gid != null) {
                    Bitmap bitmap = AvatarCache.getBitmap(gid, true);
                    if (bitmap != null) {
                        iconView.setImageBitmap(bitmap);
                        isLoadSuccess = true;
                    }
                } else if (deviceId != null) {
                    BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
                    if (device != null) {
                        Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), true);
                        if (bitmap != null) {
                            iconView.setImageBitmap(bitmap);
                            isLoadSuccess = true;
                        }
                    }
                }
            }

            if (!isLoadSuccess) ImageLoader.showImageOrPlaceholder(iconView, modelFileId, R.drawable.scene_device_bg);
        }

        private class ViewHolder {
            private ImageView icon, arrow;
            private TextView leftText1, leftText2;
            private TextView rightText1, rightText2;
        }
    }

    /**
     * Draws condition rows the same two ways as the action adapter, split on isEditable
     * (isRecommend). Type 0 is manual, 1 timed, 2 PM value, 3 weather and 4 a device. For device
     * rows the candidate device label sits in leftText2.
     */
    private class ConditionAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<SmartSceneCondition> conditions;
        private boolean showArrow, isEditable;

        public ConditionAdapter(Context context, ArrayList<SmartSceneCondition> conditions, boolean showArrow,
                boolean isEditable) {
            this.context = context;
            this.conditions = conditions;
            this.showArrow = showArrow;
            this.isEditable = isEditable;
        }

        public int getCount() {
            return conditions != null ? conditions.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_image_iv);
                holder.arrow = (ImageView) convertView.findViewById(R.id.item_arrow_iv);
                holder.leftText1 = (TextView) convertView.findViewById(R.id.item_left_tv1);
                holder.leftText2 = (TextView) convertView.findViewById(R.id.item_left_tv2);
                holder.rightText1 = (TextView) convertView.findViewById(R.id.item_right_tv1);
                holder.rightText2 = (TextView) convertView.findViewById(R.id.item_right_tv2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final SmartSceneCondition condition = conditions.get(position);
            if (isEditable) {
                if (condition.getType() == 0) {
                    holder.icon.setImageResource(R.drawable.scene_manual);
                    holder.leftText1.setText(R.string.smart_scene_condition_execute);
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(R.string.smart_scene_condition_execute_condition);
                    holder.rightText2.setVisibility(View.GONE);
                } else if (condition.getType() == 1) {
                    holder.icon.setImageResource(R.drawable.scene_timing);
                    holder.leftText1.setText(R.string.smart_scene_condition_timing);
                    holder.leftText2.setVisibility(View.GONE);
                    try {
                        // Editable rows store the time as minutes of the day in a string value. A
                        // value that cannot be parsed leaves the text blank.
                        holder.rightText1.setText(formatTime(Integer.valueOf(condition.getValue())));
                    } catch (Exception e) {
                        holder.rightText1.setText("");
                        Logger.d(TAG, "ConditionAdapter====类型出错21");
                    }
                    holder.rightText2.setVisibility(View.GONE);

                } else if (condition.getType() == 2) {
                    holder.icon.setImageResource(R.drawable.scene_pm);
                    holder.leftText1.setText(context.getResources().getString(R.string.smart_scene_condition_pm));
                    holder.leftText2.setVisibility(View.GONE);
                    // PM comparison ids are 1 and 2; only id 1 adds the "ug/m³" unit.
                    if (condition.getOptTypeId() == 1) {
                        holder.rightText1.setText(context.getResources().getString(R.string.smart_scene_opt_1)
                                + condition.getValue() + "ug/m³");
                    } else if (condition.getOptTypeId() == 2) {
                        holder.rightText1.setText(context.getResources().getString(R.string.smart_scene_opt_2)
                                + condition.getValue());
                    } else {
                        holder.rightText1.setText("");
                        Logger.d(TAG, "ConditionAdapter====类型出错22");
                    }
                    holder.rightText2.setVisibility(View.GONE);
                } else if (condition.getType() == 3) {
                    holder.icon.setImageResource(R.drawable.scene_weather);
                    holder.leftText1.setText(context.getResources().getString(R.string.smart_scene_condition_weather));
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(condition.getValue());
                    holder.rightText2.setVisibility(View.GONE);
                } else if (condition.getType() == 4) {
                    if (condition.getProductFileId() == null) {
                        holder.icon.setImageResource(R.drawable.scene_device_bg);
                    } else {
                        loadConditionIcon(holder.icon, condition.getProductFileId(), null, null);
                    }
                    holder.leftText1.setText(condition.getProductName());
                    if (condition.getDeviceTypeId() == 1) // integer
                    {
                        String opt = "";
                        // Numeric device conditions use comparison ids 3, 4 and 5. Any other id
                        // leaves the comparison text empty but still shows the value.
                        if (condition.getOptTypeId() == 3) {
                            opt = context.getResources().getString(R.string.smart_scene_opt_3);
                        } else if (condition.getOptTypeId() == 4) {
                            opt = context.getResources().getString(R.string.smart_scene_opt_4);
                        } else if (condition.getOptTypeId() == 5) {
                            opt = context.getResources().getString(R.string.smart_scene_opt_5);
                        } else {
                            Logger.d(TAG, "ConditionAdapter====类型出错23");
                        }
                        holder.rightText1.setText(condition.getDeviceValueName() + " " + opt + " " + condition.getValue());
                    } else if (condition.getDeviceTypeId() == 2) // boolean
                    {
                        if (String.valueOf(1).equals(condition.getValue())) {
                            holder.rightText1.setText(condition.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(condition.getValue())) {
                            holder.rightText1.setText(condition.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_off));
                        } else {
                            Logger.d(TAG, "ConditionAdapter====类型出错24");
                            holder.rightText1.setText("");
                        }
                    } else if (condition.getDeviceTypeId() == 5) {
                        // enum
                        holder.rightText1.setText(condition.getDeviceValueName() + " " + condition.getEnumValue());
                    } else {
                        Logger.d(TAG, "ConditionAdapter====类型出错25");
                        holder.rightText1.setText("");
                    }
                    holder.rightText2.setVisibility(View.GONE);

                    // Same candidate rules as action rows, but on leftText2. No candidates shows
                    // "lack device", one keeps the name hidden, and several show the chosen name
                    // or the "select" prompt.
                    if (condition.getExtra() == null || condition.getExtra().size() == 0) {
                        holder.leftText2.setText(R.string.smart_scene_lack_device);
                        holder.leftText2.setVisibility(View.VISIBLE);
                    } else {
                        if (condition.getExtra().size() == 1) {
                            holder.leftText2.setText(condition.getExtra().get(0).getDeviceName());
                            holder.leftText2.setVisibility(View.GONE);
                        } else {
                            int selectIndex = -1;
                            for (int i = 0; i < condition.getExtra().size(); i++) {
                                ExtraDevice device = condition.getExtra().get(i);
                                if (device.getActual() == 1) {
                                    selectIndex = i;
                                    break;
                                }
                            }

                            if (selectIndex == -1) {
                                holder.leftText2.setText(R.string.select_devices);
                            } else {
                                holder.leftText2.setText(condition.getExtra().get(selectIndex).getDeviceName());
                            }
                            holder.leftText2.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.scene_device_bg);
                    holder.leftText1.setText("");
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText("");
                    holder.rightText2.setVisibility(View.GONE);
                    Logger.d(TAG, "ConditionAdapter====类型出错26");
                }

                holder.leftText2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the label on a device row with no candidates asks the server for
                        // devices to buy. With candidates it opens the picker with the currently
                        // marked index.
                        if (condition.getType() == 4) {
                            if (condition.getExtra() == null || condition.getExtra().size() == 0) {
                                changeSceneStatus(condition.getProductId(), true);
                                return;
                            }

                            int selectIndex = -1;
                            for (int i = 0; i < condition.getExtra().size(); i++) {
                                ExtraDevice device = condition.getExtra().get(i);
                                if (device.getActual() == 1) {
                                    selectIndex = i;
                                    break;
                                }
                            }
                            showDeviceSelectDialog(true, (ArrayList<ExtraDevice>) condition.getExtra(), selectIndex);
                        }
                    }
                });
            } else {
                // 根据type显示不同的布局
                if (condition.getType() == 0) {
                    holder.icon.setImageResource(R.drawable.scene_manual);
                    holder.leftText1.setText(R.string.smart_scene_condition_execute);
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(R.string.smart_scene_condition_execute_condition);
                    holder.rightText2.setVisibility(View.GONE);
                } else if (condition.getType() == 1) {
                    holder.icon.setImageResource(R.drawable.scene_timing);
                    holder.leftText1.setText(R.string.smart_scene_condition_timing);
                    holder.leftText2.setVisibility(View.GONE);
                    // Non-editable rows keep the time in getTime(), which is divided by 60 before
                    // formatTime divides again. Example: 30600 gives 510, shown as "08:30".
                    holder.rightText1.setText(formatTime(condition.getTime() / 60));
                    if (condition.getTimerType() == 2) {
                        holder.rightText2.setText(R.string.smart_scene_condition_timing_condition1);
                    } else if (condition.getTimerType() == 1) {
                        holder.rightText2.setText(R.string.smart_scene_condition_timing_condition2);
                    } else {
                        holder.rightText2.setText("");
                        Logger.d(TAG, "ConditionAdapter====类型出错1");
                    }

                    holder.rightText2.setVisibility(View.VISIBLE);

                } else if (condition.getType() == 2) {
                    holder.icon.setImageResource(R.drawable.scene_pm);
                    holder.leftText1.setText(context.getResources().getString(R.string.smart_scene_condition_pm));
                    holder.leftText2.setVisibility(View.GONE);
                    if (condition.getOptTypeId() == 1) {
                        holder.rightText1.setText(context.getResources().getString(R.string.smart_scene_opt_1)
                                + condition.getValue() + "ug/m³");
                    } else if (condition.getOptTypeId() == 2) {
                        holder.rightText1.setText(context.getResources().getString(R.string.smart_scene_opt_2)
                                + condition.getValue());
                    } else {
                        holder.rightText1.setText(condition.getValue());
                        Logger.d(TAG, "ConditionAdapter====类型出错2");
                    }
                    holder.rightText2.setVisibility(View.GONE);
                } else if (condition.getType() == 3) {
                    holder.icon.setImageResource(R.drawable.scene_weather);
                    holder.leftText1.setText(context.getResources().getString(R.string.smart_scene_condition_weather));
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText(condition.getValue());
                    holder.rightText2.setVisibility(View.GONE);
                } else if (condition.getType() == 4) {
                    loadConditionIcon(holder.icon, condition.getFileId(), condition.getGid(), condition.getDeviceId());
                    // A bound device shows its name. Otherwise the model name shows with a visible
                    // "lack device" label that opens the buy page.
                    if (condition.getDeviceId() != null) {
                        holder.leftText1.setText(condition.getDeviceName());
                        holder.leftText2.setVisibility(View.GONE);
                    } else {
                        holder.leftText1.setText(condition.getModelName());
                        holder.leftText2.setText(R.string.smart_scene_lack_device);
                        holder.leftText2.setVisibility(View.VISIBLE);
                    }

                    if (condition.getDeviceTypeId() == 1) // integer
                    {
                        String opt = "";
                        if (condition.getOptTypeId() == 3) {
                            opt = context.getResources().getString(R.string.smart_scene_opt_3);
                        } else if (condition.getOptTypeId() == 4) {
                            opt = context.getResources().getString(R.string.smart_scene_opt_4);
                        } else if (condition.getOptTypeId() == 5) {
                            opt = context.getResources().getString(R.string.smart_scene_opt_5);
                        } else {
                            Logger.d(TAG, "ConditionAdapter====类型出错3");
                        }
                        holder.rightText1.setText(condition.getDeviceValueName() + " " + opt + " " + condition.getValue());
                    } else if (condition.getDeviceTypeId() == 2) // boolean
                    {
                        if (String.valueOf(1).equals(condition.getValue())) {
                            holder.rightText1.setText(condition.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(condition.getValue())) {
                            holder.rightText1.setText(condition.getDeviceValueName() + " "
                                    + context.getResources().getString(R.string.switch_off));
                        } else {
                            Logger.d(TAG, "ConditionAdapter====类型出错4");
                            holder.rightText1.setText("");
                        }
                    } else if (condition.getDeviceTypeId() == 5) {
                        // enum
                        holder.rightText1.setText(condition.getDeviceValueName() + " " + condition.getEnumValue());
                    } else {
                        Logger.d(TAG, "ConditionAdapter====类型出错5");
                        holder.rightText1.setText("");
                    }
                    holder.rightText2.setVisibility(View.GONE);
                } else {
                    holder.icon.setImageResource(R.drawable.scene_device_bg);
                    holder.leftText1.setText("");
                    holder.leftText2.setVisibility(View.GONE);
                    holder.rightText1.setText("");
                    holder.rightText2.setVisibility(View.GONE);
                    Logger.d(TAG, "ConditionAdapter====类型出错6");
                }

                holder.leftText2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (condition.getType() == 4) {
                            Intent intent = PageIntents.createIntent("app_web");
                            intent.putExtra("title", condition.getModelName());
                            intent.putExtra("url", condition.getBuyAddress());
                            startActivity(intent);
                        }
                    }
                });
            }

            if (showArrow) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.arrow.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Splits minutes into a zero-padded "HH:MM" string, e.g. 510 gives "08:30".
         */
        private String formatTime(int delay) {
            int delayHour = delay / 60;
            int delayMinute = delay % 60;
            String hour = padTwoDigits(delayHour);
            String minute = padTwoDigits(delayMinute);

            String time = hour + ":" + minute;
            return time;
        }

        /**
         * Pads single digits with a leading zero: 9 gives "09" and 10 gives "10".
         */
        private String padTwoDigits(int time) {
            return time > 9 ? String.valueOf(time) : ("0" + time);
        }

        /**
         * Same order as loadActionIcon. The cache lookups run only when no file id is given, the
         * gid takes precedence over the device id, and a miss falls back to ImageLoader with a
         * placeholder.
         */
        private void loadConditionIcon(ImageView iconView, final String modelFileId, String gid, String deviceId) {
            boolean isLoadSuccess = false;
            if (modelFileId == null) {
                // 根据gid去内存中拿图片，若gid拿不到，去拿deviceId，

                if (gid != null) {
                    Bitmap bitmap = AvatarCache.getBitmap(gid, true);
                    if (bitmap != null) {
                        iconView.setImageBitmap(bitmap);
                        isLoadSuccess = true;
                    }
                } else if (deviceId != null) {
                    BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
                    if (device != null) {
                        Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), true);
                        if (bitmap != null) {
                            iconView.setImageBitmap(bitmap);
                            isLoadSuccess = true;
                        }
                    }
                }
            }

            if (!isLoadSuccess) ImageLoader.showImageOrPlaceholder(iconView, modelFileId, R.drawable.scene_device_bg);
        }

        private class ViewHolder {
            private ImageView icon, arrow;
            private TextView leftText1, leftText2;
            private TextView rightText1, rightText2;
        }
    }

    /**
     * Shows the loading dialog and requests buyable devices for the product, passing 1 for a
     * condition row and 2 for an action row. The reply arrives as 10072 or 10073.
     */
    private void changeSceneStatus(String productId, boolean isCondition) {
        showLoading(getResources().getString(R.string.operating));
        ServerRequests.getRecommendSceneLockDevices(5, isCondition ? 1 : 2, productId);
    }

    /**
     * Each call replaces loadingDialog. dismissLoading clears the field after dismissing, so
     * calling it again does nothing.
     */
    private void showLoading(String title) {
        loadingDialog = EngineFactory.getEngine(SmartSceneAddActivity.this);
        loadingDialog.setTitle(title);
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows the list of devices that can be bought, each with a buy button. The dialog is given to
     * the adapter after showing, so a buy tap can close it.
     */
    private void showRecommendDialog(final ArrayList<SceneRecommendDevice> devices) {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_device);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);

        titleView.setText(R.string.smart_scene_recommend_lock_device_title);

        RecommendDeviceAdapter adapter = new RecommendDeviceAdapter(SmartSceneAddActivity.this, devices);
        listView.setAdapter(adapter);

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

        adapter.setDialog(dialog);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.y = 0;
        window.setAttributes(lp);
    }

    /**
     * Rows for buyable devices: the checkbox is hidden and the buy button is shown.
     */
    private class RecommendDeviceAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<SceneRecommendDevice> devices;
        private Dialog dialog;

        public RecommendDeviceAdapter(Context context, ArrayList<SceneRecommendDevice> devices) {
            this.context = context;
            this.devices = devices;
        }

        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            RecommendDeviceHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_scene_device, parent, false);
                holder = new RecommendDeviceHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.device_icon_iv);
                holder.nameText = (TextView) convertView.findViewById(R.id.device_name_tv);
                holder.selectStatus = (ImageView) convertView.findViewById(R.id.select_status_iv);
                holder.buyButton = (TextView) convertView.findViewById(R.id.buy_device_tv);
                convertView.setTag(holder);
            } else {
                holder = (RecommendDeviceHolder) convertView.getTag();
            }

            loadIcon(holder.icon, devices.get(position).getModelFileId());
            holder.nameText.setText(devices.get(position).getModelName());
            holder.selectStatus.setVisibility(View.GONE);
            holder.buyButton.setVisibility(View.VISIBLE);

            // position is final, so the listener opens the buy page of the device bound to this
            // row, then closes the dialog if one was set.
            holder.buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = PageIntents.createIntent("app_web");
                    intent.putExtra("title", devices.get(position).getModelName());
                    intent.putExtra("url", devices.get(position).getBuyAddress());
                    SmartSceneAddActivity.this.startActivity(intent);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            return convertView;
        }

        private class RecommendDeviceHolder {
            private ImageView icon, selectStatus;
            private TextView nameText, buyButton;
        }

        private void loadIcon(ImageView iconView, final String modelFileId) {
            ImageLoader.showImageOrPlaceholder(iconView, modelFileId, R.drawable.scene_device_bg);
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * Rows for a row's candidate devices: the checkbox image follows each device's actual flag,
     * with 0 shown unchecked, and the buy button is hidden.
     */
    private class ExtraDeviceAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<ExtraDevice> devices;

        public ExtraDeviceAdapter(Context context, ArrayList<ExtraDevice> devices) {
            this.context = context;
            this.devices = devices;
        }

        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ExtraDeviceHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_scene_device, parent, false);
                holder = new ExtraDeviceHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.device_icon_iv);
                holder.nameText = (TextView) convertView.findViewById(R.id.device_name_tv);
                holder.selectStatus = (ImageView) convertView.findViewById(R.id.select_status_iv);
                holder.buyButton = (TextView) convertView.findViewById(R.id.buy_device_tv);
                convertView.setTag(holder);
            } else {
                holder = (ExtraDeviceHolder) convertView.getTag();
            }

            loadDeviceIcon(holder.icon, devices.get(position).getDeviceId());
            holder.nameText.setText(devices.get(position).getDeviceName());
            if (devices.get(position).getActual() == 0) {
                holder.selectStatus.setImageResource(R.drawable.checkbox_normal);
            } else {
                holder.selectStatus.setImageResource(R.drawable.checkbox_pressed);
            }
            holder.buyButton.setVisibility(View.GONE);

            return convertView;
        }

        private class ExtraDeviceHolder {
            private ImageView icon, selectStatus;
            private TextView nameText, buyButton;
        }

        /**
         * Uses the cached avatar of the device's model when the device is known and a bitmap is
         * cached; otherwise the default drawable.
         */
        private void loadDeviceIcon(ImageView iconView, String deviceId) {
            boolean isLoadSuccess = false;
            if (!isLoadSuccess) {
                BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
                if (device != null) {
                    Bitmap bitmap = AvatarCache.getBitmap(device.getModelId(), true);
                    if (bitmap != null) {
                        iconView.setImageBitmap(bitmap);
                        isLoadSuccess = true;
                    }
                }
            }

            if (!isLoadSuccess) iconView.setImageResource(R.drawable.scene_device_bg);
        }
    }

    /**
     * Sets only the switch background. For recommended scenes it is active only when enable is not
     * -1 and every device condition (type 4) and device action (type 0) has at least one
     * candidate, with one marked actual when there are several. Custom scenes are active whenever
     * enable is not 0.
     */
    private void updateSwitchButton() {
        // 是否可以相应switch
        boolean isEnable = false;
        if (isRecommend) {
            if (scene.getEnable() == -1) {
                isEnable = false;
            } else {
                isEnable = true;
            }

            if (isEnable) {
                for (int i = 0; i < conditions.size(); i++) {
                    if (conditions.get(i).getType() == 4) {
                        ArrayList<ExtraDevice> extra = (ArrayList<ExtraDevice>) conditions.get(i).getExtra();
                        if (extra == null || extra.size() == 0) {
                            Logger.d(TAG, "setSwitchButtonStatus======判断有误1");
                            isEnable = false;
                            break;
                        } else {
                            if (extra.size() > 1) {
                                int selectIndex = -1;
                                for (int f = 0; f < extra.size(); f++) {
                                    ExtraDevice device = extra.get(f);
                                    if (device.getActual() == 1) {
                                        selectIndex = i;
                                        break;
                                    }
                                }
                                if (selectIndex == -1) {
                                    isEnable = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (isEnable) {
                for (int i = 0; i < actions.size(); i++) {
                    if (actions.get(i).getType() == 0) {
                        ArrayList<ExtraDevice> extra = (ArrayList<ExtraDevice>) actions.get(i).getExtra();
                        if (extra == null || extra.size() == 0) {
                            Logger.d(TAG, "setSwitchButtonStatus======判断有误2");
                            isEnable = false;
                            break;
                        } else {
                            if (extra.size() > 1) {
                                int selectIndex = -1;
                                for (int f = 0; f < extra.size(); f++) {
                                    ExtraDevice device = extra.get(f);
                                    if (device.getActual() == 1) {
                                        selectIndex = i;
                                        break;
                                    }
                                }
                                if (selectIndex == -1) {
                                    isEnable = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (isEnable) {
                switchView.setBackgroundResource(R.drawable.btn_bg_login_blue);
            } else {
                switchView.setBackgroundResource(R.drawable.btn_bg_login_disable);
            }

        } else {
            if (scene.getEnable() != 0) {
                isEnable = true;
            }

            if (isEnable) {
                switchView.setBackgroundResource(R.drawable.btn_bg_login_blue);
            } else {
                switchView.setBackgroundResource(R.drawable.btn_bg_login_disable);
            }
        }

    }
}
