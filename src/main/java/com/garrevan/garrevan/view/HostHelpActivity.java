/*
 * Shows the host help layout and sets its title; it adds nothing else to the base activity's
 * hooks.
 */
package com.garrevan.garrevan.view;

import com.garrevan.baseapp.R;

/**
 * 
 * 主机帮助界面
 *
 */
public class HostHelpActivity extends BaseActivity {

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_host_help);

	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.title_host_help);
	}

}
