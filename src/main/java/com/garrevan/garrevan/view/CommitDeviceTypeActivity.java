/*
 * Collects a brand name and a model from two text fields and reports them through MachtalkSDK's
 * request manager, returning RESULT_OK to the caller when the report succeeds. Commit is enabled
 * only while both trimmed fields are non-empty. The reporting flag is set when a request is sent
 * and cleared by a timeout, a cancel, or error code 10179. It decides whether a failed reply still
 * closes the screen.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONObject;

public class CommitDeviceTypeActivity extends BaseActivity implements TextWatcher {

    private EditText brandNameEdit;
    private EditText deviceModelEdit;
    private Button commitButton;
    private boolean reporting;

    @Override
    protected void dispatchMessage(Message msg) {
        // 1034 and 1035 go to onReportResult with true and false; 9001 and 9010 only clear the
        // reporting flag.
        switch (msg.what) {
        case 1034:
            onReportResult(msg, true);
            break;
        case 1035:
            onReportResult(msg, false);
            break;
        case 9001:
            onReportTimeout();
            break;
        case 9010:
            onReportCancelled();
            break;
        }
    }

    protected void onReportCancelled() {
        reporting = false;
    }

    protected void onReportTimeout() {
        reporting = false;
    }

    protected void onReportResult(Message msg, boolean result) {
        if (result) {
            closeDialog();
            CommonUtils.showShortToast(R.string.report_brand_model_success);
            this.setResult(RESULT_OK);
            finish();
        } else {
            closeDialog();
            // A failure payload is either a JSONObject or a plain String. A JSONObject carries a
            // numeric code, which ErrorCodeManager turns into text; a missing code becomes -1, and
            // unmapped codes get a generic fail message. A String is shown as is.
            if (msg.obj instanceof JSONObject) {
                JSONObject data = (JSONObject) msg.obj;
                int code = data.optInt("code", -1);
                String errStr = ErrorCodeManager.getInstance().getMessageByCode(code);
                if (errStr == null) {
                    errStr = getString(R.string.report_brand_model_fail);
                }
                CommonUtils.showShortToast(errStr);
                // Only code 10179 clears reporting, which keeps the screen open below.
                if (code == 10179) {
                    reporting = false;
                }
            } else if (msg.obj instanceof String) {
                String error = (String) msg.obj;
                if (error != null) {
                    CommonUtils.showShortToast(error);
                }
            }

            // Any other failure leaves reporting true, so while the server is connected the screen
            // still closes with RESULT_OK. E.g. a 1035 reply with any code but 10179 finishes the
            // screen, but the same reply after a 9001 timeout does not.
            if (reporting && MachtalkSDK.getMessageManager().isServerConnected()) {
                this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_commit_device_type);

    }

    @Override
    protected void findViewById() {
        super.findViewById();
        brandNameEdit = (EditText) findViewById(R.id.edit_brand_name);
        deviceModelEdit = (EditText) findViewById(R.id.edit_device_model);
        commitButton = (Button) findViewById(R.id.btn_commit);
    }

    @Override
    protected void setListener() {
        brandNameEdit.addTextChangedListener(this);
        deviceModelEdit.addTextChangedListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.commit_aircondition_type);
    }

    @Override
    public void back(View v) {
        // Both the title-bar back and the hardware back key report RESULT_CANCELED.
        this.setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        finish();
    }

    public void commit(View v) {
        // When offline, a tap only shows a toast and sends nothing. Otherwise the dialog is shown
        // and reporting is set before the request, so the flag is already true when the reply is
        // handled.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        } else {
            showDialog(getString(R.string.operating), 50, false);
            reporting = true;
            MachtalkSDK.getRequestManager().reportDeviceBrand(
                    CommonUtils.getTrimmedText(brandNameEdit),
                    CommonUtils.getTrimmedText(deviceModelEdit));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher, so an edit in either one re-checks both. Whitespace-only
        // text counts as empty; e.g. a brand of "  " disables the button.
        if (TextUtils.isEmpty(CommonUtils.getTrimmedText(brandNameEdit))
                || TextUtils.isEmpty(CommonUtils.getTrimmedText(deviceModelEdit))) {
            commitButton.setEnabled(false);
        } else {
            commitButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
