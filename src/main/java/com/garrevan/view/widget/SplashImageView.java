/*
 * Wraps a custom SplashImage pointer widget. show() sizes it from the view's rounded width and
 * height, then applies pointer size and pointer image from string fields. The callback set in
 * setEventListener runs "move" listeners on each progress report, and "stop" listeners only when
 * tracking ends with isStop true.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.SplashImage;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

/**
 * show() sets the initial operaValue; the progress callback updates it as the pointer moves.
 */
public class SplashImageView extends BaseView {

    private String pointer; // 指针
    private String speed; // 指针速度
    private String pointerWidth; // 指针宽度
    private String pointerHeight; // 指针高度

    /**
     * Creates the SplashImage and gives it this view's id; all sizing waits until show().
     */
    public SplashImageView(Context context) {
        super(context);
        view = new SplashImage(context);
        view.setId(viewId);
    }

    @Override
    public String getValue() {
        return operaValue;
    }

    /**
     * Only delegates to the base class; no color reaches the SplashImage here.
     */
    @Override
    public void setColor(String color, boolean isdynamic) {
        super.setColor(color, isdynamic);
    }

    @Override
    public void setEventListener() {

        ((SplashImage) view).setSplashListener(new SplashImage.OnSplashChangeListener() {

            @Override
            public void onStopTrackingTouch(SplashImage seekBar, boolean isStop) {
                // A stop report with isStop false runs nothing.
                if (listeners != null && isStop) {
                    for (Listener me持继 : listeners) {
                        if (me持继.getType().equals("stop")) {
                            DeviceViewHelper.runCondition(xmlContainer, me持继.getCondition());
                        }
                    }
                }
            }

            @Override
            public void onProgressTrackingTouch(SplashImage seekBar, int progress) {
                // Set before the listener check, so getValue follows the pointer even when no
                // listeners are registered.
                operaValue = String.valueOf(progress);
                if (listeners != null) {
                    for (Listener me持继 : listeners) {
                        if (me持继.getType().equals("move")) {
                            DeviceViewHelper.runCondition(xmlContainer, me持继.getCondition());
                        }
                    }
                }
            }
        });
    }

    @SuppressWarnings({ "deprecation" })
    @Override
    public void show() {
        // init runs after super.show() and takes w and h rounded to ints. The pointer settings are
        // applied only after init.
        super.show();

        SplashImage spImage = ((SplashImage) view);
        spImage.init(CommonUtils.roundToInt(this.w), CommonUtils.roundToInt(this.h));
        if (!TextUtils.isEmpty(pointerWidth)) {
            spImage.setPointerWidth((int) xmlContainer.scaleSize(pointerWidth));
        }

        if (!TextUtils.isEmpty(pointerHeight)) {
            spImage.setPointerHeight((int) xmlContainer.scaleSize(pointerHeight));
        }
        if (!TextUtils.isEmpty(speed)) {
            spImage.setPointerHeight((int) xmlContainer.scaleSize(speed));
        }
        if (!TextUtils.isEmpty(pointer)) {
            spImage.setDrawable(loadImg(pointer));
        }

        // Seeds operaValue with the configured value until the first progress report replaces it.
        operaValue = value;
        spImage.refreshView();
    }
}
