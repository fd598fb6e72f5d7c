/*
 * Shows the service help screen with its title set, and answers each click routed to processClick
 * with a short toast saying the feature is not developed.
 */
package com.garrevan.garrevan.view;

import android.view.View;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;

/**
 * 
 * 服务帮助界面
 *
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_help);
	}
	
	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.service_help);
	}
	
	/**
	 * 事件点击
	 * @param v
	 */
	public void processClick(View v) {
		CommonUtils.showShortToast(R.string.no_develop);
	}
}
