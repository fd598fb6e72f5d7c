/*
 * Fills the whole view with one solid color and animates that color along a list of colors tied to
 * integer thresholds. setColors and setValues supply parallel comma-separated lists, and both must
 * be called before setValue or setHasDuration, which read them. setValue clamps the target, picks
 * a direction and a per-step delay, then posts message 0 to the inner handler. Message 0 sets up
 * the current segment's end value and colors, and message 1 moves currentValue by step, blends the
 * paint color and redraws until it reaches the segment end or the target, then hands control back
 * to message 0. The view and the handler share mBackPaint and the flag, colorFlag and valueFlag
 * fields.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Gradient extends View {

    private MyHandler mHandler;
    /**
     * Amount currentValue moves on each message 1; it is also the blend amount passed to
     * computeGradientColor, so a larger step gives fewer, coarser color changes.
     */
    private int step = 1;
    /**
     * Direction of the running animation: true while currentValue rises toward the target, false
     * while it falls.
     */
    private boolean flag = true;
    private Paint mBackPaint;
    private float mWidth;
    private float mHeight;
    /**
     * Set by setColors and cleared by the next message 0, which then recomputes the color at
     * currentValue from the new color list.
     */
    private boolean colorFlag = false;
    /**
     * Set when setValue repeats the current nonzero value right after new colors were given;
     * message 0 then paints the target's color at once instead of animating.
     */
    private boolean valueFlag = false;
    /**
     * Kept so that setValue can split the color list again on every call.
     */
    private String colors;

    public Gradient(Context context) {
        super(context);
        initPaints();
    }

    public Gradient(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public Gradient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);
        // The no-argument Handler constructor binds to the Looper of the thread that builds the
        // view, so all messages are handled on that thread.
        mHandler = new MyHandler();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Uses the size assigned by the layout pass.
        mWidth = right - left;
        mHeight = bottom - top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
    }

    private void drawBackground(Canvas canvas) {
        mBackPaint.setStyle(Paint.Style.FILL);
        // Draws a rectangle over the full laid-out area in whatever color the handler last set;
        // before any color is set, the Paint's default color is used.
        canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
    }

    public void setColors(String colors) {
        this.colors = colors;
        // Entries are not trimmed, and each one must be accepted by Color.parseColor when it is
        // used; color i pairs with threshold i from setValues.
        mHandler.colorArray = this.colors.split(",");
        colorFlag = true;
    }

    public void setValues(String values) {
        // Entries are parsed with Integer.parseInt when used; segment i runs from valueArray[i] to
        // valueArray[i + 1], so the thresholds are read in rising order.
        mHandler.valueArray = values.split(",");
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * hasDuration为false时直接显示第一个颜色，否则按time（秒）渐变到value对应的颜色
     */
    public void setValue(float value, String time, boolean hasDuration) {
        // Without a duration the first color is shown at once and the handler state is left as it
        // is.
        if (!hasDuration) {
            if (mHandler.colorArray.length > 0) {
                mBackPaint.setColor(Color.parseColor(mHandler.colorArray[0]));
                postInvalidate();
            }
        } else {
            // Clamps the target to the last threshold, e.g. with thresholds "0,50,100" a value of
            // 130 becomes 100.
            if (value >= Integer.parseInt(mHandler.valueArray[mHandler.valueArray.length - 1])) {
                value = Integer.parseInt(mHandler.valueArray[mHandler.valueArray.length - 1]);
            }
            // Exact float comparison against the handler's int currentValue; a match only counts
            // right after setColors and for a nonzero value.
            if (value == mHandler.currentValue && colorFlag == true && value != 0) {
                valueFlag = true;
            }
            mHandler.colorArray = colors.split(",");
            // An equal value also selects the falling direction.
            if (mHandler.currentValue < value) {
                flag = true;
            } else {
                flag = false;
            }
            // The fraction is dropped by the int cast, so 42.7 is stored as a target of 42.
            if (value == 0 || mHandler.valueArray.length < 1 || value < Integer.parseInt(mHandler.valueArray[mHandler.valueArray.length - 1])) {
                mHandler.value = (int) value;
            } else {
                mHandler.value = Integer.parseInt(mHandler.valueArray[mHandler.valueArray.length - 1]);
            }
            int a = Integer.parseInt(mHandler.valueArray[mHandler.valueArray.length - 1]);
            int b = 1;
            if (a != 0)
                b = a;
            // Milliseconds per message 1, spread over the full range: time "5" with a last
            // threshold of 100 gives 5 * 1000 / 100 = 50 ms; integer division gives 0 when the
            // last threshold exceeds time * 1000. b stays 1 when the last threshold is 0, so there
            // is no division by zero.
            mHandler.duration = Integer.parseInt(time) * 1000 / b;
            // Drops any pending or delayed messages so that only one animation chain runs before
            // the new one starts with message 0.
            mHandler.removeMessages(0);
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 为true时停止动画，重置各参数并设置初始颜色
     */
    public void setHasDuration(String time) {
        // Boolean.parseBoolean treats only "true" (in any case) as true; any other string,
        // including null, leaves everything unchanged.
        if (Boolean.parseBoolean(time)) {
            mHandler.removeMessages(0);
            mHandler.removeMessages(1);
            mHandler.currentColor = 0;
            mHandler.segmentIndex = 0;
            mHandler.value = 0;
            mHandler.currentValue = 0;
            mHandler.endColor = 0;
            mHandler.startColor = 0;
            mHandler.endValue = 0;
            if (mHandler.colorArray.length > 0) {
                mBackPaint.setColor(Color.parseColor(mHandler.colorArray[0]));
                postInvalidate();
            }
        }
    }

    /**
     * Holds the animation state and runs it as a loop of messages: 0 chooses the next segment or
     * ends the animation, and 1 performs one timed step.
     */
    private class MyHandler extends Handler {
        /**
         * Delay between steps in milliseconds; it keeps this default until setValue computes a new
         * one.
         */
        private long duration = 20;
        String[] colorArray;
        String[] valueArray;
        int value = 0;
        /**
         * Index of the segment that currentValue is in; a falling animation can take it down to
         * -1, which the guards in message 0 and message 1 then stop on.
         */
        int segmentIndex = 0;
        int currentValue = 0;
        int currentColor = 0;
        int startColor = 0;
        int endColor = 0;
        int endValue = 0;

        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    // With both the target and the position at zero, the first color is painted
                    // and no further message is sent.
                    if (value == 0 && currentValue == 0) {
                        currentColor = Color.parseColor(colorArray[0]);
                        mBackPaint.setColor(currentColor);
                        postInvalidate();
                    } else {
                        // Jumps straight to the color for value: the last color when value is at
                        // the top threshold, otherwise the blend inside segmentIndex, e.g.
                        // thresholds "0,50,100" at segment 0 and value 25 give the halfway color
                        // between the first two colors.
                        if (valueFlag) {
                            if (value >= Integer.parseInt(valueArray[valueArray.length - 1])) {
                                currentColor = Color.parseColor(colorArray[colorArray.length - 1]);
                            } else if (segmentIndex < valueArray.length - 1) {
                                currentColor = computeGradientColor(Color.parseColor(colorArray[segmentIndex]),
                                        Color.parseColor(colorArray[segmentIndex + 1]), Math.abs(value - Integer.parseInt(valueArray[segmentIndex])),
                                        Integer.parseInt(valueArray[segmentIndex + 1]), Integer.parseInt(valueArray[segmentIndex]));
                            } else {
                                currentColor = Color.parseColor(colorArray[0]);
                            }
                            valueFlag = false;
                            mBackPaint.setColor(currentColor);
                            postInvalidate();
                        } else {
                            if (colorFlag) {
                                if (segmentIndex > -1 && segmentIndex < colorArray.length - 1) {
                                    // Here strep is the offset of currentValue into the segment
                                    // and the last argument is the segment start, so the result is
                                    // the color at that fraction of the segment rather than a
                                    // single step.
                                    currentColor = computeGradientColor(Color.parseColor(colorArray[segmentIndex]),
                                            Color.parseColor(colorArray[segmentIndex + 1]), Math.abs(currentValue - Integer.parseInt(valueArray[segmentIndex])),
                                            Integer.parseInt(valueArray[segmentIndex + 1]), Integer.parseInt(valueArray[segmentIndex]));
                                }
                                colorFlag = false;
                            }
                            if (flag) {
                                // The next step runs only while a next threshold exists,
                                // currentValue has not passed it and the target is still above;
                                // otherwise the chain stops here.
                                if (segmentIndex < valueArray.length - 1 && currentValue <= Integer.parseInt(valueArray[segmentIndex + 1]) && currentValue < value) {
                                    endValue = Integer.parseInt(valueArray[segmentIndex + 1]);
                                    // A currentColor of 0 is taken to mean no color has been
                                    // painted yet, so the blend starts from the first color toward
                                    // the second.
                                    if (currentColor == 0) {
                                        startColor = Color.parseColor(colorArray[0]);
                                        currentColor = startColor;
                                        endColor = Color.parseColor(colorArray[1]);
                                    } else {
                                        startColor = currentColor;
                                        if (segmentIndex < colorArray.length - 1) {
                                            endColor = Color.parseColor(colorArray[segmentIndex + 1]);
                                        } else {
                                            endColor = Color.parseColor(colorArray[colorArray.length - 1]);
                                        }
                                    }
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    if (currentValue > value) {
                                        // Pulls currentValue back to the target when the rise
                                        // stopped above it.
                                        currentValue = value;
                                    }
                                }
                            } else {
                                // The falling mirror of the rising case: it heads for the start of
                                // the current segment and that segment's own color.
                                if (segmentIndex > -1 && currentValue >= Integer.parseInt(valueArray[segmentIndex]) && currentValue > value && segmentIndex < colorArray.length) {
                                    endValue = Integer.parseInt(valueArray[segmentIndex]);
                                    startColor = currentColor;
                                    endColor = Color.parseColor(colorArray[segmentIndex]);
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    if (currentValue < value) {
                                        // Pulls currentValue up to the target when the fall
                                        // stopped below it.
                                        currentValue = value;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (flag) {
                        // Each step blends from the color now shown toward endColor, then reposts
                        // itself after duration ms; the loop ends once currentValue reaches
                        // endValue or the target.
                        if (currentValue < endValue && currentValue < value) {
                            startColor = currentColor;
                            currentColor = computeGradientColor(startColor, endColor, step, endValue, currentValue);
                            mBackPaint.setColor(currentColor);
                            currentValue += step;
                            this.sendEmptyMessageDelayed(1, duration);
                            postInvalidate();
                        } else {
                            // After a segment end is reached, the index moves to the next segment
                            // and message 0 sets up that segment or finishes.
                            if (segmentIndex < valueArray.length - 1 && currentValue >= Integer.parseInt(valueArray[segmentIndex + 1])) {
                                segmentIndex++;
                            }
                            mHandler.sendEmptyMessage(0);
                        }
                    } else {
                        if (currentValue > endValue && currentValue > value) {
                            startColor = currentColor;
                            currentColor = computeGradientColor(startColor, endColor, step, endValue, currentValue);
                            mBackPaint.setColor(currentColor);
                            currentValue -= step;
                            this.sendEmptyMessageDelayed(1, duration);
                            postInvalidate();
                        } else {
                            // Stepping below a segment start moves the index down, possibly to -1.
                            if (segmentIndex > -1 && currentValue <= Integer.parseInt(valueArray[segmentIndex])) {
                                segmentIndex--;
                            }
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                    break;
            }
        }

        /**
         * Moves each channel strep/|valueRange - currentValue| of the way to the end color, e.g.
         * red from 0 toward 200 with strep 1, valueRange 10 and currentValue 0 gives 20; the next
         * call from 20 at currentValue 1 gives 20 + 180 / 9 = 40, so repeated steps blend
         * linearly.
         */
        private int computeGradientColor(int startColor, int endColor, float strep, float valueRange, int currentValue) {
            int redStart = Color.red(startColor);
            int blueStart = Color.blue(startColor);
            int greenStart = Color.green(startColor);
            int redEnd = Color.red(endColor);
            int blueEnd = Color.blue(endColor);
            int greenEnd = Color.green(endColor);

            int red = -1;
            int blue = -1;
            int green = -1;
            if (valueRange != currentValue) {
                // Clamping strep to the remaining distance makes an overlarge step land exactly on
                // the end color.
                strep = Math.min(strep, Math.abs(valueRange - currentValue));
                red = (int) (redStart + ((redEnd - redStart) * strep  / Math.abs(valueRange - currentValue)));
                blue = (int) (blueStart + ((blueEnd - blueStart) * strep  / Math.abs(valueRange - currentValue)));
                green = (int) (greenStart + ((greenEnd - greenStart) * strep / Math.abs(valueRange - currentValue)));
            } else {
                // With no distance left the end color is returned, which also avoids dividing by
                // zero.
                return endColor;
            }

            // Color.rgb builds a fully opaque color, so any alpha in the colors is dropped.
            return Color.rgb(red, green, blue);
        }
    }
}
