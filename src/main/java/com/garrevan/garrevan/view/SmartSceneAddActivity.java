/*
 * Builds a smart scene from two parts, a condition (fromData) and an action (toData), each picked
 * on a separate settings screen that is started for a result. In edit mode, processLogic fills
 * both parts from the "scene_item" JSON extra. onActivityResult stores each returned JSON string
 * and its array, then redraws the summary through showConditionInfo or showActionInfo. Both of
 * those render the "info" of every array item through getInfoText. The finish button asks for a
 * name, and for a new scene it sends addSmartScene with both arrays; dispatchMessage then either
 * closes the screen or shows an error toast, depending on the message code.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.core.CommonDialog.EditDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加智能场景，分两步，1、设置条件 2、设置执行状态
 */
public class SmartSceneAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which of the two parts a returned result belongs
     * to.
     */
    public static final int REQUEST_CODE_CONDITION = 1000;
    public static final int REQUEST_CODE_ACTION = 1001;

    /**
     * Extras for the settings screen: EXTRA_FROM says whether it edits the condition (1) or the
     * action (2), and EXTRA_RESULT carries the previous JSON for that part, which is null when the
     * part is not set yet.
     */
    public static final String EXTRA_FROM = "from";
    public static final int FROM_CONDITION = 1;
    public static final int FROM_ACTION = 2;
    public static final String EXTRA_RESULT = "result";

    public static final String TAG = SmartSceneAddActivity.class.getSimpleName();
    /**
     * 条件设置按钮
     */
    private View conditionBtn;
    /** 任务设置按钮 */
    private View actionBtn;

    private TextView conDevName, actionDevName;

    private TextView conDevDesc, actionDevDesc;

    private TextView titleText;

    private View conditionBtnContainer, actionBtnContainer, actionDescContainer;

    /** fromData */
    private JSONArray fromData;
    /** toData */
    private JSONArray toData;

    private String sceneId;
    /**
     * Set only when a "scene_item" extra is present; it pre-fills the name dialog and stops the
     * confirm callback from calling addSmartScene.
     */
    private boolean isEditMode = false;

    private int _scenePos;
    private View finishText;

    /**
     * Read from the edited scene's JSON together with name; name becomes the initial text of the
     * name dialog.
     */
    private int enable;

    private String name;


    @Override
    protected void dispatchMessage(Message msg) {
        // Codes 2021 and 2027 close the screen, and codes 2022 and 2028 toast the String in
        // msg.obj when it is not null; every message is then passed on to super.
        switch (msg.what) {
            case 2021:
            case 2027:
                finish();
                break;
            case 2022:
            case 2028:
                String errorMessage = (String) msg.obj;
                if (errorMessage != null) {
                    CommonUtils.showShortToast(errorMessage);
                }
                break;
        }
        super.dispatchMessage(msg);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_add);
    }

    @Override
    protected void findViewById() {
        conditionBtn = findViewById(R.id.conditon_btn);
        actionBtn = findViewById(R.id.action_btn);

        finishText = findViewById(R.id.finish_txt);
        conDevName = (TextView) findViewById(R.id.con_dev_name);
        conDevDesc = (TextView) findViewById(R.id.con_dev_desc);
        actionDevName = (TextView) findViewById(R.id.action_dev_name);
        actionDevDesc = (TextView) findViewById(R.id.action_dev_desc);
        titleText = (TextView) findViewById(R.id.title);

        conditionBtnContainer = findViewById(R.id.condition_btn_container);
        actionBtnContainer = findViewById(R.id.action_btn_container);
        actionDescContainer = findViewById(R.id.action_desc_container);
    }

    /**
     * 控件事件侦听
     */
    @Override
    protected void setListener() {
        conditionBtn.setOnClickListener(this);
        actionBtn.setOnClickListener(this);
        finishText.setOnClickListener(this);
        conDevDesc.setOnClickListener(this);
        actionDevDesc.setOnClickListener(this);
        // 允许TextView滚动
        actionDevDesc.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void processLogic() throws Exception {
        String editJson = getIntent().getStringExtra("scene_item");
        _scenePos = getIntent().getIntExtra("scene_item_pos", 0);
        Logger.info(TAG, "editJson=" + editJson);

        // A non-null scene_item extra means an existing scene is being edited, so finish starts
        // enabled and the title changes.
        if(editJson != null){
            isEditMode = true;
            finishText.setEnabled(true);
            titleText.setText(R.string.edit_smart_scene);

            // getString and getInt throw JSONException when a key is missing, and that exception
            // leaves processLogic uncaught here.
            JSONObject editScene = new JSONObject(editJson);
            sceneId = editScene.getString("id");
            name = editScene.getString("name");
            enable = editScene.getInt("enable");


            JSONObject fromObj = new JSONObject();
            fromData = editScene.getJSONArray("fromData");
            // Only the first item's did is looked up; fromData is already assigned at this point,
            // so it stays set even when the device is unknown, while fromJson stays null and the
            // condition summary keeps its default views.
            String did = fromData.getJSONObject(0).getString("did");
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(did);
            if(device != null) {
                // The wrapper has the same keys that onActivityResult and showConditionInfo read
                // (fromData and dname), so a later settings round trip receives the same shape.
                fromObj.put("fromData", fromData);
                fromObj.put("dname", device.getName());
                fromObj.put("did", did);

                fromJson = fromObj.toString();

                showConditionInfo(fromObj);
            }

            JSONObject toObj = new JSONObject();
            toData = editScene.getJSONArray("toData");
            did = toData.getJSONObject(0).getString("did");
            device = DeviceManager2.getInstance().findDeviceById(did);
            if(device != null) {
                toObj.put("toData", toData);
                toObj.put("dname", device.getName());
                toObj.put("did", did);

                toJson = toObj.toString();
                showActionInfo(toObj);
            }
        }
    }

    private String toJson;

    private String fromJson;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.con_dev_desc || id == R.id.conditon_btn) {
// 做条件设置
            Intent activityIntent = PageIntents.createIntent("app_smart_con_setting");
            activityIntent.putExtra(EXTRA_RESULT, fromJson);
            activityIntent.putExtra(EXTRA_FROM, FROM_CONDITION);

            startActivityForResult(activityIntent, REQUEST_CODE_CONDITION);
        } else if (id == R.id.action_dev_desc || id == R.id.action_btn) {
// 做执行设置
            Intent actionIntent = PageIntents.createIntent("app_smart_con_setting");
            actionIntent.putExtra(EXTRA_RESULT, toJson);
            actionIntent.putExtra(EXTRA_FROM, FROM_ACTION);

            startActivityForResult(actionIntent, REQUEST_CODE_ACTION);
        } else if (id == R.id.finish_txt) {
            // Checks run in order (network, then server connection, then both arrays set), and
            // only the first failing check shows its toast.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                if(fromData == null || toData == null){
                    CommonUtils.showShortToast(R.string.tip_not_set_condition);
                }else {
                    dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT_INPUT);
                    dialog.setTitle(R.string.add_smart_scene_name);
                    if (isEditMode) {
                        dialog.setContent(name);
                    }
                    ((EditDialog) dialog).setMaxLength(8);
                    ((EditDialog) dialog).getEditView().setSingleLine(true);
                    CommonUtils.restrictInput(((EditDialog) dialog).getEditView(), 0);
                    dialog.setConfirmButton(null, new ClickCallback() {
                        @Override
                        public void onAction() {
                            // This local name shadows the field; an empty entry only shows a toast
                            // and leaves the dialog's content as it is.
                            String name = ((EditDialog) dialog).getEditView().getText().toString();
                            if (TextUtils.isEmpty(name)) {
                                CommonUtils.showShortToast(R.string.scene_name_not_null);
                            } else {
                                if (!isEditMode) {
                                    MachtalkSDK.getRequestManager().addSmartScene(name, fromData, toData);
                                }
                            }
                        }
                    });
                    dialog.show();
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent or RESULT_CANCELED leaves every field and button state unchanged.
        if (data != null) {
            if (resultCode != RESULT_CANCELED) {
                String result = data.getExtras().getString("data");
                Logger.info(TAG, "联动数据：" + result);
                try {
                    JSONObject rst = new JSONObject(result);
                    switch (requestCode) {
                        case REQUEST_CODE_CONDITION:
                            // The summary is drawn before the array is stored, so if the JSON
                            // lacks "dname" or the array, the exception skips the assignments and
                            // the previous fromData and fromJson stay in place.
                            showConditionInfo(rst);
                            fromData = rst.getJSONArray("fromData");
                            fromJson = result;
                            break;
                        case REQUEST_CODE_ACTION:
                            showActionInfo(rst);
                            toData = rst.getJSONArray("toData");
                            toJson = result;
                            break;
                    }
                } catch (JSONException e) {
						e.printStackTrace();
				}
                // Once a condition exists the action button is enabled, and finish is enabled only
                // when both JSON strings exist; for example, after only a condition has been set,
                // action is enabled and finish stays disabled.
                if(fromJson != null){
                    actionBtn.setEnabled(true);
                }

                if(fromJson != null && toJson != null){
                    finishText.setEnabled(true);
                }else{
                    finishText.setEnabled(false);
                }
            }
            // super only receives results whose data intent is not null.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the add-condition button container so that the device name and description take its
     * place.
     */
    private void showConditionInfo(JSONObject rst) throws JSONException {
        conditionBtnContainer.setVisibility(View.GONE);
        conDevName.setText(rst.getString("dname"));
        conDevDesc.setText(getInfoText(rst, 1));
    }

    private void showActionInfo(JSONObject rst) throws JSONException {
        actionBtnContainer.setVisibility(View.GONE);
        actionDescContainer.setVisibility(View.VISIBLE);
        actionDevName.setVisibility(View.VISIBLE);
        actionDevName.setText(rst.getString("dname"));
        actionDevDesc.setText(getInfoText(rst, 2));
    }

    /**
     * A value of 1 reads fromData and any other value reads toData; the "info" strings are joined
     * with newlines and the trailing one is removed, so items "A" and "B" give "A\nB", and an
     * empty array gives "".
     */
    private String getInfoText(JSONObject rst, int action) throws JSONException {
        StringBuilder builder = new StringBuilder();
        JSONArray data = action == 1 ? rst.getJSONArray("fromData") : rst.getJSONArray("toData");
        for(int i=0;i<data.length();i++){
            JSONObject item = data.getJSONObject(i);
            builder.append(item.getString("info")).append("\n");
        }
        if(builder.length() > 0){
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder.toString();
    }

}
