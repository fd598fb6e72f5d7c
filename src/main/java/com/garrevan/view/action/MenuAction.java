/*
 * Posts fixed message id 9003 through HandlerRegistry and always reports success; it reads no
 * configured fields.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.view.container.XmlViewContainer;

/**
 * 显示菜单页.
 */

public class MenuAction extends BaseAction {
    @Override
    public boolean perform(final XmlViewContainer container, final Context context, final Object... data) {
        HandlerRegistry.sendMsg(9003);
        return true;
    }
}
