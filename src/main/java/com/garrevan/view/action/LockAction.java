/*
 * Locks a device page for user input when run, optionally behind a mask covering a vertical band
 * of the screen. It parses its string settings into flags and then applies them to the page root
 * through DeviceViewHelper.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.widget.BaseView;

public class LockAction extends BaseAction {
    private String exclude = null;//排除控件
    private String enable = null;//是否可以操作
    private String mask = null;//是否带遮罩层
    private boolean enabled = false;//是否可以操作
    private boolean masked = false;//是否带遮罩层
    /**
     * Control ids from exclude that setChildrenEnabled leaves out; the array is kept from an
     * earlier perform when exclude is blank.
     */
    private String[] array = null;
    private String startY = null;
    private String endY = null;

    @Override
    public boolean perform(XmlViewContainer container, Context context, Object... data) {
        if (exclude != null && !exclude.trim().equals("")) {
            array = exclude.split(",");
        }

        {
            // Any value other than null or "false" counts as true; the same rule applies to mask.
            if (enable != null && !enable.equals("false")) {
                enabled = true;
            } else {
                enabled = false;
            }
        }

        {
            if (mask != null && !mask.equals("false")) {
                masked = true;
            } else {
                masked = false;
            }
        }

        BaseView root = container.getRoot();
        boolean flag = false;

        /** 处理屏幕可视区域范围 */
        if (root != null) {
            // -1 marks an unset bound. Set bounds are scaled to screen size and multiplied by
            // expandScale + 1.
            float minY = -1, maxY = -1;

            if (startY != null) {
                minY = container.scaleSize(startY) * (container.getExpandScale() + 1);
            }

            if (endY != null) {
                maxY = container.scaleSize(endY) * (container.getExpandScale() + 1);
            }
            DeviceViewHelper.setPanelVisible(container, masked, minY, maxY);

            DeviceViewHelper.setChildrenEnabled(container.getPageInfo(), root, enabled, array, masked);
            flag = true;
        }
        // False only when the container has no root view, in which case nothing is changed.
        return flag;
    }

}
