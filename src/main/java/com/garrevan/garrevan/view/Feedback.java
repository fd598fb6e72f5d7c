/*
 * Collects a feedback text and a contact detail and submits them either as app-wide feedback or
 * tied to one device. For a logged-in user, processLogic reads the deviceModel and deviceId extras
 * and builds three parallel lists of device names, models and ids from DeviceManager2. Tapping the
 * model field opens FeedbackDialog, whose first option is "APP" and whose other options are the
 * device models; picking one sets useAppModel and the selected device. Text changes in both fields
 * gate the submit button, and dispatchMessage reacts to send results, plain text messages and
 * device-deletion messages.
 */
package com.garrevan.garrevan.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户反馈表
 */
public class Feedback extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * 提交反馈
     */
    private Button submitButton;

    private EditText contactEdit;

    private EditText feedbackEdit;

    private EditText modelEdit;

    private View moreArrow;

    private FeedbackDialog modelDialog;

    /**
     * deviceNames, deviceModels and deviceIds are filled together in loadDevices, so index i
     * refers to the same device in each. They stay null when the user has no password, which makes
     * the picker do nothing.
     */
    private List<String> deviceNames;

    private List<String> deviceModels;

    private List<String> deviceIds;

    /**
     * 上个页面选中的设备名,在手动选择时会赋值
     */
    private String selectedDeviceName;

    /**
     * 上个页面选中的设备Id
     */
    private String selectedDeviceId;

    /**
     * 设备列表
     */
    private List<BaseDevice> devices;

    /**
     * 上个页面传送的设备型号
     */
    private String deviceModel;

    /**
     * 上个页面传送的设备id
     */
    private String deviceId;

    /**
     * 是否直接使用APPmodel
     */
    private boolean useAppModel = true;

    @Override
    protected void dispatchMessage(Message msg)
    {
        switch (msg.what) {
            case 1023:
                handleSendResult(msg, true);
                break;
            case 1024:
                handleSendResult(msg, false);
                break;
            case 2018:
                // Code 2018 carries a text payload; empty or null text shows nothing.
                String msgString = (String) msg.obj;
                if (!TextUtils.isEmpty(msgString)) {
                    CommonUtils.showShortToast(msgString);
                }
                break;
            case 9017:
                handleDeviceDeleted(msg);
                break;
            default:
                break;
        }
    }

    /**
     * On success the progress dialog closes and the page finishes. On failure the page stays open
     * with the typed text, and the error text from msg.obj is shown only when present.
     */
    protected void handleSendResult(Message msg, boolean success)
    {
        if (success) {
            Logger.log(TAG, "Feedback send success!");
            closeDialog();
            CommonUtils.showShortToast(R.string.toast_feedback_sended);
            finish();
        } else {
            Logger.log(TAG, "Feedback send fail!");
            closeDialog();
            String errorMsg = (String) msg.obj;
            if (errorMsg != null) {
                CommonUtils.showShortToast(errorMsg);
            }
        }

    }

    /**
     * Finishes only when the message looked up by the id in msg.obj belongs to the device this
     * page was opened for and its official id is "unbind" or "reset". Without a deviceId extra
     * nothing happens.
     */
    protected void handleDeviceDeleted(Message msg)
    {
        if (msg.obj instanceof String) {
            Msg message = MsgUtil.findMsgById((String) msg.obj);
            if (deviceId != null && message != null) {
                if (deviceId.equals(message.getDeviceId())) {
                    if ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId())) {
                        Logger.log(TAG, "device has been deleted,finish");
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.feedback);
    }

    @Override
    protected void findViewById()
    {
        super.findViewById();
        submitButton = (Button) findViewById(R.id.btn_fun_text);
        contactEdit = (EditText) findViewById(R.id.contact_edit);
        feedbackEdit = (EditText) findViewById(R.id.feedback_edit);
        modelEdit = (EditText) findViewById(R.id.model_edit);
        moreArrow = findViewById(R.id.arrow_more);
    }

    @Override
    protected void setListener()
    {
        submitButton.setOnClickListener(this);
        moreArrow.setOnClickListener(this);
        modelEdit.setOnClickListener(this);
        feedbackEdit.addTextChangedListener(this);
        contactEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.btn_fun_text) {
            submitFeedback();
        } else if (id == R.id.model_edit) {
            showModelPicker();
        } else if (id == R.id.arrow_more) {
            showModelPicker();
        }

    }

    @Override
    protected void processLogic() throws Exception
    {
        // The button starts disabled and grey (cc), the same state onTextChanged sets while either
        // field is blank.
        submitButton.setText(R.string.submit);
        submitButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.service_feedback);
        submitButton.setTextColor(getResources().getColor(R.color.cc));
        submitButton.setEnabled(false);
        loadDeviceInfo();
    }

    /**
     * 提交feedbackEdit
     */
    private void submitFeedback()
    {
        // 未登录时跳转到登录页
        if (!UserSession.hasPassword()) {
            startActivity(PageIntents.createIntent("app_login"));
            return;
        }

        // Only the advice text is required here; the contact text is sent as it is.
        if (NetworkUtil.isNetworkAvailable(Feedback.this)) {
            // 得到用户的联系方式
            String information = contactEdit.getText().toString();
            // 得到用户的意见
            String advice = feedbackEdit.getText().toString();
            if (!TextUtils.isEmpty(advice)) {
                showDialog(getString(R.string.operating), 50, false);
                // When useAppModel is false, the device name and id come from loadDevices or the
                // picker. If no listed device matched the model, both are still null.
                if (useAppModel) {
                    ServerRequests.submitAppFeedback(ThirdPartyAppConfig.appCode, advice, information);
                } else {
                    ServerRequests.submitFeedbackWithImage(ThirdPartyAppConfig.appCode, selectedDeviceName, selectedDeviceId, advice, information);
                }

            } else {
                CommonUtils.showShortToast(R.string.toast_feedback_null);
            }

        } else {
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Both fields must hold non-blank text after trimming; if either is blank, the button is
        // disabled and greyed.
        if (TextUtils.isEmpty(CommonUtils.getTrimmedText(contactEdit))
                || TextUtils.isEmpty(CommonUtils.getTrimmedText(feedbackEdit))) {
            submitButton.setEnabled(false);
            submitButton.setTextColor(getResources().getColor(R.color.cc));
        } else {
            submitButton.setEnabled(true);
            submitButton.setTextColor(getResources().getColor(R.color.txt_title));
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * 加载上个页面传送的设备信息
     */
    private void loadDeviceInfo()
    {
        // Without a password the extras are not read and the lists stay null, so the model field
        // keeps its layout text and the picker does nothing.
        if (UserSession.hasPassword()) {
            deviceModel = getIntent().getStringExtra("deviceModel");
            deviceId = getIntent().getStringExtra("deviceId");
            if (!TextUtils.isEmpty(deviceModel)) {
                modelEdit.setText(deviceModel);
                // Any non-empty model other than "APP" switches submission to the device form.
                if (!deviceModel.equals("APP")) {
                    useAppModel = false;
                }
            }
            initLists();
        }
    }

    private void initLists()
    {
        deviceNames = new ArrayList<String>();
        deviceModels = new ArrayList<String>();
        deviceIds = new ArrayList<String>();
        loadDevices();
    }

    /**
     * 初始化，查询设备列表
     */
    private void loadDevices()
    {
        devices = DeviceManager2.getInstance().getDevices();

        if (devices != null) {
            String name;
            String model;
            String id;
            BaseDevice device;
            for (int i = 0; i < devices.size(); i++) {
                device = devices.get(i);
                model = device.getModel();
                name = device.getName();
                id = device.getDeviceId();
                // A device missing a name, model or id is left out of all three lists at once,
                // which keeps them the same length.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(model) && !TextUtils.isEmpty(id)) {
                    deviceNames.add(name);
                    deviceModels.add(model);
                    deviceIds.add(id);
                    // The loop does not stop on a match, so when several devices share the model,
                    // the last one becomes the selection. Example: models [X, Y, X] with
                    // deviceModel X select the third device.
                    if (!useAppModel && model.equals(deviceModel)) {
                        selectedDeviceName = name;
                        selectedDeviceId = id;
                    }
                }
            }
        }
    }

    /**
     * 弹出设备选择菜单
     */
    private void showModelPicker()
    {
        String currentModelString = modelEdit.getText().toString();

        // Returns without a dialog when the lists were never built, differ in size or are empty.
        if (deviceNames == null || deviceModels == null || deviceNames.size() != deviceModels.size()) {
            return;
        }

        if (deviceNames.size() == 0) {
            return;
        }

        // Option i+1 maps to list index i, so a tap at position p uses index p - 1. Example:
        // models [A, B] give the options [APP, A, B].
        final String[] options = new String[deviceModels.size() + 1];
        // 意见可能针对整个app,没有针对设备
        options[0] = "APP";
        for (int i = 0; i < deviceModels.size(); i++) {
            options[i + 1] = deviceModels.get(i);
        }
        modelDialog = new FeedbackDialog(this);
        CommonUtils.setDialogSize(this, modelDialog.getDialog());
        setupDialogWindow(modelDialog.getDialog());
        modelDialog.setTitle(getResources().getString(R.string.dialog_feedback_title));
        modelDialog.show();
        modelDialog.setItems(options);
        // In app mode the tick goes to "APP". Otherwise it goes to the first option equal to the
        // model field's text, staying at 0 if none matches. Example: the text "B" with [APP, A, B]
        // gives index 2.
        int selectedIndex = 0;
        if (!useAppModel) {
            for (int i = 1; i < options.length; i++) {
                if (options[i].equals(currentModelString)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        modelDialog.getOptionAdapter().setSelectedIndex(selectedIndex);
        modelDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 restores app-wide feedback but leaves selectedDeviceName and
                // selectedDeviceId as they were; they are read only while useAppModel is false.
                modelEdit.setText(options[position]);
                if (position == 0) {
                    useAppModel = true;
                } else {
                    useAppModel = false;
                    String name = deviceNames.get(position - 1);
                    selectedDeviceName = name;
                    selectedDeviceId = deviceIds.get(position - 1);
                }
                modelDialog.getOptionAdapter().setSelectedIndex(position);
                modelDialog.getOptionAdapter().notifyDataSetChanged();
                modelDialog.dismiss();
            }
        });

    }

    private void setupDialogWindow(Dialog dlg)
    {
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 对话框高度为屏幕高度的60%
        lp.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.6);
        window.setAttributes(lp);
    }

    /**
     * List dialog built on CommonDialog's dialog, titleView and listView fields, and closed by a
     * tap outside it. Its OptionAdapter starts with one empty row until setItems replaces the
     * array.
     */
    class FeedbackDialog extends CommonDialog
    {
        public FeedbackDialog(Context context)
        {
            super(context);
            countdownEnabled = false;
            dialog.setContentView(R.layout.feedback_dialog);
            titleView = (TextView) dialog.findViewById(R.id.title);
            listView = (ListView) dialog.findViewById(R.id.dialog_listview);
            dialog.setCanceledOnTouchOutside(true);
            optionAdapter = new OptionAdapter(context, null);
        }

        /**
         * 设置列表项
         */
        @Override
        public void setItems(String[] items)
        {
            // The adapter is attached here rather than in the constructor, so the list shows
            // nothing until setItems runs; showModelPicker calls it right after show().
            listView.setAdapter(optionAdapter);
            optionAdapter.setItems(items);
        }

        public OptionAdapter getOptionAdapter()
        {
            return optionAdapter;
        }

        private OptionAdapter optionAdapter;

        public class OptionAdapter extends BaseAdapter
        {

            private Context context;

            private String[] items;

            private int selectedIndex;

            /**
             * Only stores the position; the tick moves on the next redraw, which is why the item
             * click handler calls notifyDataSetChanged after setting it.
             */
            public void setSelectedIndex(int position)
            {
                selectedIndex = position;
            }

            public OptionAdapter(Context context, String[] items)
            {
                super();
                this.context = context;
                if (items != null) {
                    this.items = items;
                } else {
                    this.items = new String[] { "" };
                }
            }

            @Override
            public int getCount()
            {
                return items.length;
            }

            public String getItemAt(int position)
            {
                return items[position];
            }

            @Override
            public Object getItem(int position)
            {
                return getItemAt(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            // 备忘-构造要展现的数据
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Rows are recycled: a holder is created once per inflated view and kept in its
                // tag, and each call only rebinds the text and the tick.
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.feedback_item, null);

                    viewHolder = new ViewHolder();
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.listview_item_name);
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                if (getItemAt(position) != null) {
                    viewHolder.nameText.setText(getItemAt(position));
                }

                if (position == selectedIndex) {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so row text stays
                    // aligned.
                    viewHolder.iconView.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            public void setItems(String[] items)
            {
                this.items = items;
                // The list is invalidated rather than just notified, so it reloads with the new
                // array and its length.
                notifyDataSetInvalidated();
            }

            class ViewHolder {
                public TextView nameText;

                public ImageView iconView;
            }
        }

    }

}
