package com.garrevan.garrevan.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * Why adding (or resetting) a device may have failed, and what to check, opened from the bind
 * screen with the bind type ("bind", "rebind", "reset") and the device model name.
 */
public class BindFailReasonActivity extends BaseActivity {
    private TextView modelText;
    private TextView reasonsText;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_bind_fail_reason);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        modelText = (TextView) findViewById(R.id.bind_fail_model);
        reasonsText = (TextView) findViewById(R.id.bind_fail_reasons);
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        boolean reset = "reset".equals(intent.getStringExtra("bindDevice"));
        titleView.setText(reset ? R.string.txt_reset_fail_reason : R.string.txt_fail_reason);
        reasonsText.setText(reset ? R.string.bind_fail_reasons_reset : R.string.bind_fail_reasons_bind);
        String modelName = intent.getStringExtra("device_model_name");
        if (TextUtils.isEmpty(modelName)) {
            modelName = intent.getStringExtra("device_model");
        }
        if (TextUtils.isEmpty(modelName)) {
            modelText.setVisibility(View.GONE);
        } else {
            modelText.setText(modelName);
        }
    }
}
