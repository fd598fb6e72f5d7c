/*
 * Screen for entering a numeric device attribute value, either as a scene condition or as an
 * action, and returning it to the caller. processLogic reads the attribute, its range, the earlier
 * value and the comparison code from the launching Intent and restores any earlier choice. After
 * that, each option click sets opt to 4, 3 or 5, and each option click or text change re-runs
 * updateConfirmButton. On confirm, onClick checks the text format and the min–max range, and only
 * then sets RESULT_OK with aid, value, opt and valueName and finishes. Condition mode shows the
 * comparison settings; action mode hides them and needs only a value.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.BaseActivity;

import java.util.regex.Pattern;

public class SmartSceneDeviceAttributeNumberActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    // 是条件页面还是动作页面
    private boolean isConditionOrAction = true;
    private TextView titleView;
    private TextView nameView;
    private EditText valueEdit;
    private TextView confirmButton;
    private View settingLayout;
    private TextView option1View;
    private TextView option2View;
    private TextView option3View;

    private String name;
    private int aid;
    private String aidName;
    /**
     * Bounds read from int extras and widened to long; both default to 0, so with neither extra
     * only a value equal to 0 passes the confirm check.
     */
    private long max;
    private long min;
    private String value;
    /**
     * Comparison code: 4 for option1View, 3 for option2View and 5 for option3View; 0 or any other
     * value means none is chosen, which keeps confirm disabled in condition mode.
     */
    private int opt;
    // 是否已选中
    private boolean selected = false;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // For message 10049 with an Integer payload: a payload other than 10049 finishes this
            // screen and still reaches the base handler, while a payload equal to 10049 returns
            // early and never reaches super. A non-Integer payload falls through to super.
            case 10049:
                if (msg.obj instanceof Integer) {
                    // 值与消息本身相同时不处理
                    if (((Integer) msg.obj).intValue() != msg.what) {
                        finish();
                        break;
                    }
                    return;
                }
                break;

            default:
                break;
        }
        super.dispatchMessage(msg);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_device_attribute_number);
    }

    @Override
    protected void findViewById() {
        titleView = (TextView) findViewById(R.id.title);
        confirmButton = (TextView) findViewById(R.id.btn_fun_text);
        option1View = (TextView) findViewById(R.id.opt_tv1);
        option2View = (TextView) findViewById(R.id.opt_tv2);
        option3View = (TextView) findViewById(R.id.opt_tv3);
        valueEdit = (EditText) findViewById(R.id.value_et);
        nameView = (TextView) findViewById(R.id.name_tv);
        settingLayout = findViewById(R.id.setting_layout);
    }

    @Override
    protected void setListener() {
        confirmButton.setOnClickListener(this);
        option1View.setOnClickListener(this);
        option2View.setOnClickListener(this);
        option3View.setOnClickListener(this);
        valueEdit.addTextChangedListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        isConditionOrAction = getIntent().getBooleanExtra("isConditionOrAction", isConditionOrAction);
        name = getIntent().getStringExtra("name");
        aid = getIntent().getIntExtra("aid", 0);
        aidName = getIntent().getStringExtra("aidName");
        max = getIntent().getIntExtra("max", 0);
        min = getIntent().getIntExtra("min", 0);
        value = getIntent().getStringExtra("value");
        // 是否已经选中
        selected = getIntent().getBooleanExtra("isSelected", selected);
        opt = getIntent().getIntExtra("opt", 0);

        titleView.setText(name);
        confirmButton.setText(R.string.confirm);
        confirmButton.setVisibility(View.VISIBLE);
        // Shows the accepted range in the hint, e.g. "(0~100)" for min 0 and max 100.
        valueEdit.setHint(getResources().getString(R.string.please_input) + "(" + min + "~" + max + ")");
        nameView.setText(aidName);

        // 若是已选中状态，进入数字类型属性选择时，对应选中状态
        if (selected) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(getResources().getColor(R.color.white));
            if (isConditionOrAction) {
                // 条件类型才有比较方式设置
                settingLayout.setVisibility(View.VISIBLE);
                resetOptionStyles();
                // Uses the same code-to-view mapping as onClick: 3 lights option2View, 4 lights
                // option1View, 5 lights option3View, and any other code leaves all three in the
                // reset style.
                switch (opt) {
                    case 3:
                        option2View.setTextColor(getResources().getColor(R.color.white));
                        option2View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
                        break;
                    case 4:
                        option1View.setTextColor(getResources().getColor(R.color.white));
                        option1View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
                        break;
                    case 5:
                        option3View.setTextColor(getResources().getColor(R.color.white));
                        option3View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
                        break;
                    default:
                        break;
                }
            } else {
                settingLayout.setVisibility(View.GONE);
            }
            // setText fires onTextChanged if the watcher is already registered, in which case
            // updateConfirmButton re-decides the button state from opt and the text. A null value
            // leaves the field empty.
            valueEdit.setText(value);
            // 选择最后一位显示
            valueEdit.setSelection(valueEdit.getText().length());
        } else {
            // Without an earlier selection, confirm starts disabled and no option is highlighted
            // here, even if a non-zero opt came in.
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
            if (isConditionOrAction) {
                // 条件类型才有比较方式设置
                settingLayout.setVisibility(View.VISIBLE);
            } else {
                settingLayout.setVisibility(View.GONE);
            }
        }
    }

    // 重置所有按钮样式
    private void resetOptionStyles() {
        option1View.setTextColor(getResources().getColor(R.color.c9));
        option2View.setTextColor(getResources().getColor(R.color.c9));
        option3View.setTextColor(getResources().getColor(R.color.c9));
        option1View.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
        option2View.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
        option3View.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
    }

    // 更新确定按钮
    private void updateConfirmButton() {
        // Only emptiness is checked here; format and range are checked on confirm. Condition mode
        // also needs a code of 3, 4 or 5, so typing before picking an option keeps the button
        // disabled.
        if (isConditionOrAction) {
            if ((opt == 3
                    || opt == 4
                    || opt == 5)
                    && !TextUtils.isEmpty(valueEdit.getText().toString())) {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
            }
        } else {
            if (!TextUtils.isEmpty(valueEdit.getText().toString())) {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_fun_text) {
            String value = valueEdit.getText().toString();
            // 若是小数位最多两位数
            Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
            // The pattern allows a dot with zero decimals, such as "7.", so the endsWith check
            // rejects that case.
            if (pattern.matcher(value).matches() && !value.endsWith(".")) {
                double realValue = Double.valueOf(value);
                // 数值合法性判断
                if (realValue < min || realValue > max) {
                    CommonUtils.showShortToast(CommonUtils.getString(R.string.smart_scene_number_hint, new Object[]{min, max}));
                } else {
                    // The field is updated only on success, so a failed attempt leaves the earlier
                    // value untouched.
                    this.value = value;
                    // 只有输入正确后才返回参数，表示点击了确定
                    Intent intent = new Intent();
                    intent.putExtra("aid", aid);
                    intent.putExtra("value", this.value);
                    intent.putExtra("opt", opt);
                    intent.putExtra("valueName", aidName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                CommonUtils.showShortToast(CommonUtils.getString(R.string.smart_scene_number_hint, new Object[]{min, max}));
            }
        } else if (id == R.id.opt_tv1) {
            // Resetting all three styles first ensures that only the clicked option stays
            // highlighted.
            resetOptionStyles();
            option1View.setTextColor(getResources().getColor(R.color.white));
            option1View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            opt = 4;
            updateConfirmButton();
        } else if (id == R.id.opt_tv2) {
            resetOptionStyles();
            option2View.setTextColor(getResources().getColor(R.color.white));
            option2View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            opt = 3;
            updateConfirmButton();
        } else if (id == R.id.opt_tv3) {
            resetOptionStyles();
            option3View.setTextColor(getResources().getColor(R.color.white));
            option3View.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            opt = 5;
            updateConfirmButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 输入变化时更新确定按钮
        updateConfirmButton();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
