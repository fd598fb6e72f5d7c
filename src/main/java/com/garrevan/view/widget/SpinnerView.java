/*
 * Builds a drop-down list shown in a PopupWindow anchored below another view. A vertical
 * LinearLayout inside a ScrollView is filled with one TextView per visible child, with optional
 * dividers between rows. showDrop calls layout(), rebuilds the rows in initDrop and then registers
 * listeners, so the popup exists before a dismiss handler is attached. Tapping a row runs that
 * child's listener conditions and closes the popup. The window is created once and reused, while
 * rows are rebuilt on every opening.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.UiHelper;

/** 下拉列表 */
public class SpinnerView extends BaseView {
    /**
     * Created on first use in initDrop and reused on later openings.
     */
    private PopupWindow popupWindow = null;
    private String divider; // 分割线 图片或颜色值
    /**
     * offX and offY are parsed with Integer.parseInt on every showDrop and passed as offsets to
     * showAsDropDown.
     */
    private String offX = "0";
    private String offY = "0";
    /**
     * The popup's content; it wraps the LinearLayout rows so a long list can scroll.
     */
    private android.widget.ScrollView layout = null;
    /**
     * A "#" value is a color, a value with a comma builds a drawable from its first two parts, and
     * anything else is loaded as an image.
     */
    private String itemBkImg = null; // item 背景图片或颜色值
    /**
     * Parsed with Integer.parseInt for each divider and used directly as the divider's pixel
     * height.
     */
    private String dividerHeight = "1"; // 分割线高度

    /**
     * The inner LinearLayout becomes view and gets this view's id, while the ScrollView around it
     * is what the popup shows.
     */
    public SpinnerView(Context context) {
        super(context);
        layout = new android.widget.ScrollView(context);

        view = new LinearLayout(context);
        layout.addView(view);

        this.view.setId(viewId);
    }

    /**
     * Reads the LinearLayout's layout params without a null check; adding it to the ScrollView in
     * the constructor gives it params.
     */
    private void initDrop() {
        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (children != null) {
            layout.removeAllViews();

            // len counts children marked "true" and is used to skip the divider after the last
            // row. For example, 3 rows get 2 dividers.
            int len = children.size();
            for (final BaseView item : children) {
                if (!"true".equals(item.getVisiable())) {
                    len--;
                }
            }

            int index = 0;
            for (final BaseView item : children) {
                // This cast runs for every child, so each child must be an ItemView.
                if ("true".equals(((ItemView) item).getVisiable())) {
                    android.widget.TextView tv = new android.widget.TextView(context);
                    Drawable bkImg = getItemBkImg();
                    if (bkImg != null) {
                        UiHelper.setViewBackground(tv, bkImg);
                    }

                    // The row is added before its params are read below, because it only has
                    // LinearLayout params once attached. Adding it before the divider puts each
                    // divider under its row.
                    layout.addView(tv);

                    index++;
                    // index counts the visible rows so far. With len 3, dividers follow rows 1 and
                    // 2 but not row 3, and none are added when divider is null.
                    if ((index != len) && (divider != null)) {
                        View divider_view = new View(context);
                        layout.addView(divider_view);

                        ViewGroup.LayoutParams lp = divider_view.getLayoutParams();
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = Integer.parseInt(dividerHeight);

                        if (divider.startsWith("#")) {
                            divider_view.setBackgroundColor(Color.parseColor(divider));
                        } else {
                            CommonUtils.setBackgroundCompat(divider_view, loadImg(divider));
                        }
                    }

                    String text = item.getText();
                    int txtSize = item.getSize();
                    String txtColor = item.getColor();
                    if (text != null) {
                        tv.setText(text);
                    }
                    if (txtColor != null) {
                        tv.setTextColor(Color.parseColor(txtColor));
                    }
                    // Text size is applied only when it differs from -100000, and is taken as
                    // pixels.
                    if (txtSize != -100000) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                    }
                    // Each row's handler uses its own item. It runs all of that item's listener
                    // conditions regardless of type and then dismisses the popup.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.listeners != null) {
                                for (Listener item_condition : item.listeners) {
                                    DeviceViewHelper.runCondition(xmlContainer, item_condition.getCondition());
                                }
                            }

                            popupWindow.dismiss();
                        }
                    });

                    LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    // Width and height are overridden only when they differ from -100000;
                    // otherwise the row keeps the LinearLayout's defaults.
                    if (item.getW() != -100000) {
                        textLayoutParams.width = item.getW();
                    }
                    if (item.getH() != -100000) {
                        textLayoutParams.height = item.getH();
                    }

                    String gravity = item.getGravity();
                    if (gravity != null) {
                        int gra = 0;
                        // Matching is by substring. "hcenter" and "vcenter" are removed before
                        // checking for full "center".
                        if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                            gra |= Gravity.CENTER;
                        }
                        if (gravity.contains("hcenter")) {
                            gra |= Gravity.CENTER_HORIZONTAL;
                        }
                        if (gravity.contains("vcenter")) {
                            gra |= Gravity.CENTER_VERTICAL;
                        }
                        if (gravity.contains("bottom")) {
                            gra |= Gravity.BOTTOM;
                        }
                        if (gravity.contains("top")) {
                            gra |= Gravity.TOP;
                        }
                        if (gravity.contains("left")) {
                            gra |= Gravity.LEFT;
                        }
                        if (gravity.contains("right")) {
                            gra |= Gravity.RIGHT;
                        }
                        tv.setGravity(gra);
                    }
                }
            }
        }

        // Pop
        if (popupWindow == null) {
            // Width comes from w rounded to an int. -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so
            // the height follows the rows. Because the window is built only once, later changes to
            // w or bkImg do not reach it.
            popupWindow = new PopupWindow(this.layout, CommonUtils.roundToInt(w), -2);
            popupWindow.setFocusable(true); // 设置pop获得焦点
            popupWindow.setOutsideTouchable(true); // 设置pop窗以外区域可以触发popup消失
            popupWindow.update();

            if (bkImg != null) {
                if (bkImg.startsWith("#")) {
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bkImg)));
                } else {
                    popupWindow.setBackgroundDrawable(loadImg(bkImg));
                }
            } else {
                // Without bkImg, the popup falls back to the library's dialog_drawable resource.
                popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_drawable));
            }
        }
    }

    /**
     * tag names the anchor view in container. findView must return a view for that tag, or
     * showAsDropDown is given nothing to anchor to.
     */
    public void showDrop(XmlViewContainer container, String tag) {
        layout();

        initDrop();
        setEventListener();

        int offsetx = Integer.parseInt(offX);
        int offsety = Integer.parseInt(offY);

        popupWindow.showAsDropDown(container.findView(tag).getView(), offsetx, offsety);
    }

    /**
     * Acts only on "dismiss" listeners and only once the popup exists, which is why showDrop calls
     * it after initDrop. Each call replaces any dismiss listener set earlier on the window.
     */
    @Override
    protected void setEventListener(final Listener listener) {
        if ((popupWindow != null) && "dismiss".equals(listener.getType())) {
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
                }
            });
        }
    }

    /**
     * Closes each child before the base class.
     */
    @Override
    public void close() {
        if (children != null) {
            for (BaseView view : children) {
                view.close();
            }

            super.close();
        }
    }

    /**
     * Called once per row. indexOf(",") > 0 means a comma that is not the first character. For
     * example, "a.png,b.png" sends both names to buildDrawable, and any parts after the second are
     * ignored.
     */
    private Drawable getItemBkImg() {
        Drawable bkImg = null;
        if (itemBkImg != null) {
            if (itemBkImg.indexOf(",") > 0) {
                String[] imgs = itemBkImg.split(",");
                bkImg = buildDrawable(imgs[0], imgs[1]);
            } else {
                if (itemBkImg.startsWith("#")) {
                    bkImg = new ColorDrawable(Color.parseColor(itemBkImg));
                } else {
                    bkImg = loadImg(itemBkImg);
                }
            }
        }

        return bkImg;
    }
}
