/*
 * Shows either an integer range or a comma-separated label list in a NumberPicker whose internal
 * index runs from 0 to the label count minus one. calcDispValues builds the labels from min, max
 * and step (or from dispArray) and resets the picker's range. setValue and show turn a value into
 * an index as (value - min) / step, clamped to the label range. show also resolves expression
 * values, styles the wheel paint and the center EditText, and swaps private picker fields by
 * reflection. The value-change and scroll-state callbacks update operaValue, share the isScrolling
 * flag to hide or show the center text, and fire "change" and "up" listeners.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.font.TypefaceLoader;

import java.lang.reflect.Field;

public class NumberView extends BaseView implements NumberPicker.OnScrollListener {

    private final static String TAG = NumberView.class.getSimpleName();
    private String dividerColor = null;
    private String centerColor = "#E8374A"; // 中心字体的颜色
    private String centerSize = "30";
    private String fontFace;
    /**
     * With fixZero "true", labels 0 to 9 get a leading zero.
     */
    private String fixZero = "true";
    /**
     * When dispArray is non-empty, it replaces the numeric range: its comma-separated entries
     * become the labels and min is forced to "0".
     */
    private String dispArray; // 自定义数据集合
    /**
     * Picker index i maps to dispValues[i].
     */
    private String[] dispValues;
    private String textColor;
    /**
     * Set by onScrollStateChange and read by onValueChange, so the center text is not re-shown in
     * the middle of a scroll.
     */
    private boolean isScrolling; // 是否正在滚动

    public NumberView(Context context) {
        super(context);
        view = new NumberPicker(context);
        ((NumberPicker) view).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        view.setId(viewId);
        // 默认最大值，最小值，显示步长
        min = "0";
        max = "100";
        step = "1";
    }

    @Override
    public View updateView(View updateView) {
        // A fresh NumberPicker is supplied when the caller passes none, before the base class
        // handles the update.
        if (updateView == null) {
            updateView = new NumberPicker(context);
        }
        return super.updateView(updateView);
    }

    @Override
    public String getValue() {
        // An empty value falls back to min and is stored, so later calls return the same thing.
        if (TextUtils.isEmpty(operaValue)) {
            operaValue = min;
        }
        return operaValue;
    }

    @Override
    public void setValue(String value, boolean init) {
        if (TextUtils.isEmpty(value)) {
            value = min;
        }

        super.setValue(value, init);
        // A non-numeric value is stored by the super call, but the picker is not moved.
        if (!CommonUtils.isDecimal(value)) {
            Logger.d(TAG, "NumberView的值必须为数字" + value);
            return;
        }

        NumberPicker numberPicker = (NumberPicker) view;
        int stepValue = Integer.parseInt(step);
        if (stepValue <= 0) {
            Logger.d(TAG, "NumberView步长不能小于或等于0" + step);
            return;
        }
        int integerValue = (int) Double.parseDouble(value);
        // A value off the step grid is only logged; the division below floors it onto the grid.
        if (integerValue % stepValue != 0) {
            Logger.d(TAG, "无效的NumberView值" + value);
        }
        // Labels are built on first use; if the range is invalid, nothing is selected.
        if (dispValues == null) {
            if (!calcDispValues(numberPicker)) {
                return;
            }
        }

        int valueMin = Integer.parseInt(min);
        // Worked example: min=0, step=5, value=12 gives (12-0)/5 = 2, which selects the third
        // label, "10". Values below min clamp to index 0, and values past the end clamp to
        // dispValues.length - 1.
        int valueIndex = Math.min(Math.max((integerValue - valueMin) / stepValue, 0),
                dispValues.length - 1);

        numberPicker.setValue(valueIndex);
    }

    @Override
    public void setMax(String max, boolean init) {
        super.setMax(max, init);
    }

    @Override
    public void setMin(String min, boolean init) {
        super.setMin(min, init);
    }

    @Override
    public void setStep(String step, boolean init) {
        super.setStep(step, init);
    }

    // 更新标签显示
    // 在NumberPicker控件可见时有效。
    // 刷新是需要较多时间，尽量不要使用。
    public void refresh() {
        // Rebuilds the labels from the current min, max and step (or dispArray) and resets the
        // picker's index range.
        NumberPicker numberPicker = (NumberPicker) view;
        calcDispValues(numberPicker);
    }

    // 设置动作事件
    // 值改变事件，上事件。
    @Override
    public void setEventListener() {
        ((NumberPicker) view).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int pickerValueIndex, int newVal) {
                // get the center editText of numberpicker
                for (int i = 0; i < picker.getChildCount(); i++) {
                    View child = picker.getChildAt(i);
                    if (child instanceof EditText) {
                        // 未滚动时显示中间值
                        if (!isScrolling && centerSize != null) {
                            child.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // With dispArray, getValue yields the index as text. Otherwise it yields the
                // label, which may carry fixZero padding, such as "05".
                if (!TextUtils.isEmpty(dispArray)) {
                    operaValue = String.valueOf(newVal);
                } else {
                    operaValue = String.valueOf(dispValues[newVal]);
                }
                if (null != listeners) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("change")) {
                            DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
                        }

                    }

                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        NumberPicker numberPicker = (NumberPicker) view;
        numberPicker.setOnScrollListener(this);
        Logger.info(TAG, "Step=" + this.step + " min=" + this.min + " max=" + this.max);

        // 如果数据个数不合法，不显示控件。
        if (!calcDispValues(numberPicker)) {
            return;
        }

        // An empty value becomes min, and index 0 is selected at once.
        if (TextUtils.isEmpty(value)) {
            value = min;
            numberPicker.setValue(0);
        }
        // Values containing "{" or "@" are resolved through ExpressionUtils. A null result, or
        // text unchanged by resolution, falls back to min.
        if(value.contains("{") || value.contains("@")) {
        	String result = ExpressionUtils.replaceVariables(xmlContainer, value);
        	if(result == null || result.equals(value)) {
        		value = min;
        	} else {
        		value = result;
        	}
        }
        // Anything still not all digits falls back to min before parsing.
        if (!CommonUtils.isDigitsOnly(value)) {
            Logger.d("NumberView", "value值错误：" + value);
            value = min;
        }
        operaValue = value;
        int valueMin = Integer.parseInt(min);
        int stepNumber = Integer.parseInt(step);
        int valueInt = Integer.parseInt(value);
        // calcDispValues checks step only for numeric ranges, so with dispArray this check is what
        // guards the division.
        if (stepNumber > 0) {
            int valueIndex = Math.min(Math.max((valueInt - valueMin) / stepNumber, 0),
                    dispValues.length - 1);
            numberPicker.setValue(valueIndex);
        }

        // centerSize defaults to "30", so this styling block runs unless centerSize has been
        // cleared.
        if (!TextUtils.isEmpty(textColor) || !TextUtils.isEmpty(centerSize)
                || !TextUtils.isEmpty(fontFace)) {
            // This paint replaces the picker's private mSelectorWheelPaint by reflection, so it
            // draws the wheel labels.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);

            // When size is -100000, the Paint keeps its default text size.
            if (size != -100000) {
                paint.setTextSize(size);
            }
            if (!TextUtils.isEmpty(textColor)) {
                paint.setColor(Color.parseColor(textColor));
            }
            if (!TextUtils.isEmpty(fontFace)) {
                paint.setTypeface(TypefaceLoader.load(context, fontFace));
            } else {
            	Typeface typeface = TypefaceLoader.getDefault();
            	if(typeface != null)
            		paint.setTypeface(typeface);
            }
            resetProperty(numberPicker, "mSelectorWheelPaint", paint);

            // get the center editText of numberpicker
            for (int i = 0; i < numberPicker.getChildCount(); i++) {
                View child = numberPicker.getChildAt(i);
                // Only the first EditText child is styled. centerSize is scaled by xmlContainer
                // and applied in pixels.
                if (child instanceof EditText) {
                    ((EditText) child).setFocusable(true);
                    ((EditText) child).setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                    ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, xmlContainer.scaleSize(centerSize));
                    ((EditText) child).setTextColor(Color.parseColor(centerColor));
                    Typeface typeface;
                    if (!TextUtils.isEmpty(fontFace)) {
                        typeface = TypefaceLoader.load(context, fontFace);
                    } else {
                    	typeface = TypefaceLoader.getDefault();
                    }
                    if(typeface != null)
                    	((EditText) child).setTypeface(typeface);
                    break;
                }
            }
        }
        if (dividerColor != null) {
            // set the divider property in NumberPicker Class by using a color or an image
            Drawable mSelectionDivider = dividerColor.startsWith("#") ? new ColorDrawable(
                    Color.parseColor(dividerColor)) : loadImg(dividerColor);
            resetProperty(numberPicker, "mSelectionDivider", mSelectionDivider);
        }
    }

    /**
     * Searches only the fields declared on the object's runtime class, not its superclasses. It
     * makes the first field with a matching name accessible and sets it. A missing field does
     * nothing, and reflection errors are printed and then swallowed.
     */
    private void resetProperty(Object obj, String propertyName, Object newValue) {
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(propertyName)) {
                field.setAccessible(true);
                try {
                    field.set(obj, newValue);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Returns false on max < min or step <= 0. In that case dispValues keeps its previous entries
     * and the picker is left untouched.
     */
    private boolean calcDispValues(NumberPicker numberPicker) {
        // The old labels are saved so that a failed rebuild can restore them.
        String[] previousValues = dispValues;
        dispValues = null;
        if (!TextUtils.isEmpty(this.dispArray)) {
            dispValues = this.dispArray.split(",");
            // 支持国际化
            for (int i = 0; i < dispValues.length; i++) {
                // Entries starting with "@" are replaced by localized strings from
                // PropertiesLoader.
                if (dispValues[i].startsWith("@")) {
                    dispValues[i] = PropertiesLoader.getLocalizedString(xmlContainer.getPageInfo(), dispValues[i]);
                }
            }
            this.min = "0";
        } else {
            int stepInt = Integer.valueOf(this.step);
            int maxInt = Integer.valueOf(this.max);
            int minInt = Integer.valueOf(this.min);
            if (maxInt < minInt) {
                Logger.d(TAG, "NumberView:最大值不能小于最小值");
                dispValues = previousValues;
                return false;
            } else if (stepInt <= 0) {
                Logger.d(TAG, "NumberView步长不能小于或等于0" + this.step);
                dispValues = previousValues;
                return false;
            } else {
                // Worked example: min=0, max=10, step=3 gives 10/3+1 = 4 labels, plus one for the
                // remainder 1, so 5. The labels are "00","03","06","09", and then 12 exceeds max,
                // so the last label is "10".
                int dispNum = (maxInt - minInt) / stepInt + 1;
                int mod = (maxInt - minInt) % stepInt;
                if (mod != 0) {
                    dispNum++;
                }
                int dispVal;
                dispValues = new String[dispNum];
                for (int i = 0; i < dispNum; i++) {
                    dispVal = stepInt * i + minInt;
                    if (dispVal <= maxInt) {
                        // 个位数补零
                        if (dispVal >= 0 && dispVal < 10 && Boolean.parseBoolean(this.fixZero)) {
                            dispValues[i] = "0" + String.valueOf(dispVal);
                        } else {
                            dispValues[i] = String.valueOf(dispVal);
                        }

                    } else {
                        dispValues[i] = this.max;
                    }
                }
            }
        }
        // Displayed values are cleared before the index range changes and set again afterwards, so
        // the old array is never paired with the new range.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(dispValues.length - 1);
        numberPicker.setDisplayedValues(dispValues);
        return true;
    }

    @Override
    public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
        // get the center editText of numberpicker
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                EditText centerEditText = (EditText) child;
                // 未开始滚动 SCROLL_STATE_IDLE(静止)
                if (scrollState == 0) {
                    isScrolling = false;
                    if (centerSize != null) {
                        centerEditText.setVisibility(View.VISIBLE);
                    }

                    if (null != listeners) {
                        for (final Listener listener : listeners) {
                            if (listener.getType().equals("up")) {
                                // Each "up" listener runs 100 ms after the wheel settles, through
                                // a Handler on the calling thread's Looper.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceViewHelper
                                                .runCondition(xmlContainer, listener.getCondition());
                                    }
                                }, 100);
                            }

                        }

                    }

                } else if (scrollState == 1
                        || scrollState == 2) { // 正在滚动SCROLL_STATE_TOUCH_SCROLL或SCROLL_STATE_FLING(滑动后离开手指)
                    isScrolling = true;
                    // The center EditText stays hidden until the idle state, or until
                    // onValueChange runs while not scrolling.
                    centerEditText.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
