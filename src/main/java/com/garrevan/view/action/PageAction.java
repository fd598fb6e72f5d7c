/*
 * Opens another page of the same container by name, or otherwise starts an activity from an intent
 * action tagged with the default app category.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.content.Intent;

import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.DeviceViewHelper;

public class PageAction extends BaseAction {
    private String action;

    @Override
    public boolean perform(final XmlViewContainer container, final Context context, final Object... data) {
        // name takes precedence over action; if neither is set, nothing happens, but true is still
        // returned.
        if (name != null) {
            DeviceViewHelper.openPage(container, name);
        } else if (action != null) {
            final Intent intent = new Intent(action);
            intent.addCategory(ThirdPartyAppConfig.defaultAppName);
            context.startActivity(intent);
        }
        return true;
    }
}
