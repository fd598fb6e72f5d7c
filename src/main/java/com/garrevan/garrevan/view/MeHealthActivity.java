/*
 * Shows today's step count from DBUtil on a titled page.
 */
package com.garrevan.garrevan.view;

import android.widget.TextView;

import com.garrevan.base.data.DBUtil;
import com.garrevan.baseapp.R;

/**
 * Today's step count, as recorded by the step counter.
 */
public class MeHealthActivity extends BaseActivity {
    private TextView stepsText;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_me_health);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        stepsText = (TextView) findViewById(R.id.me_health_steps);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.me_health_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume rather than once in processLogic, so the count is current each time the
        // page comes back to the front.
        stepsText.setText(getString(R.string.me_health_steps, DBUtil.getInstance().getTodaySteps()));
    }
}
