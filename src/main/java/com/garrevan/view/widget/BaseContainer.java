/*
 * Activity base for device screens that routes every root message to handleMsg, which does nothing
 * unless a subclass overrides it.
 */
package com.garrevan.view.widget;

import android.os.Message;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;

/**
 * 显示设备界面的Activity基类（XML界面、HTML5界面、子页面、帮助页）：持有当前设备，
 * 把根Activity未处理的消息交给handleMsg。
 */
public class BaseContainer extends RootActivity {

	/** 界面所属的设备 */
	protected BaseDevice device = null;

	@Override
	protected void handleRootMsg(Message msg) {
		handleMsg(msg);
	}

	/**
	 * 处理广播给界面的消息。
	 */
	protected void handleMsg(Message msg) {
	}
}
