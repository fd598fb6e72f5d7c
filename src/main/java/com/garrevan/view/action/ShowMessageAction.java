/*
 * Posts handler message 2033 with the current page's device id through HandlerRegistry and always
 * returns true.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.view.container.XmlViewContainer;

public class ShowMessageAction extends BaseAction {

	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args) {
		HandlerRegistry.sendMsg(2033,container.getPageInfo().getDeviceId());
		return true;
	}

	
}
