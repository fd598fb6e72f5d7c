/*
 * Opens the phone dialer with the configured value as the number, but only when that value is
 * digits only. Otherwise it does nothing, and it returns true in every case.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.XmlViewContainer;

public class DialAction extends BaseAction {

    @Override
    public boolean perform(final XmlViewContainer container, Context context,
            Object... args) {
        if (value != null) {
            if (CommonUtils.isDigitsOnly(value)) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + value));
                context.startActivity(intent);
            }
        }
        return true;
    }
}
