/*
 * Draws a vertical level bar: a colored fill rising from the bottom in proportion to currData
 * between min and max, the holder bitmap stretched over the whole view, and the bubble bitmap on
 * top when enabled. The setters only store values, so refreshView has to be called afterwards to
 * redraw.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HolderBar extends View {

    private Paint paint;
    private RectF holderRecf;
    private float mWidth, mHeight;
    private Bitmap holderBitmap;
    private Bitmap bubbleBitmap;

    /**
     * 可以设置的数值属性和其他描述
     */
    private float max = 100;
    private float min = 0;
    private String color = "#82d971";
    /**
     * Must stay within min and max; setCurrData ignores values outside that range.
     */
    private float currData = 0;
    //气泡是否显示
    private boolean showBubble;

    public HolderBar(Context context) {
        this(context, null);
    }

    public HolderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HolderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setAntiAlias(true);
        holderRecf = new RectF();
    }

    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the raw spec sizes rather than the measured size, so the drawing area is the size
        // given by the parent spec.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        holderRecf.set(0, 0, mWidth, mHeight);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
        drawHolder(canvas);
        drawBubble(canvas);
    }

    private void drawProgress(Canvas canvas) {
        paint.setColor(Color.parseColor(color));
        // The top edge is mHeight minus the filled share, e.g. min 0, max 100, currData 25 and
        // mHeight 200 give a top of 200 - 50 = 150.
        canvas.drawRect(0, mHeight - (currData - min) * mHeight / (max - min), mWidth, mHeight, paint);
    }

    private void drawHolder(Canvas canvas) {
        if (holderBitmap != null) {
            // A null source rectangle draws the whole bitmap, scaled to fill the view.
            canvas.drawBitmap(holderBitmap, null, holderRecf, null);
        }
    }

    private void drawBubble(Canvas canvas) {
        if (bubbleBitmap != null && showBubble) {
            canvas.drawBitmap(bubbleBitmap, null, holderRecf, null);
        }
    }

    public void setDrawable(Drawable drawable) {
        // The cast throws ClassCastException for any drawable that is not a BitmapDrawable.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        holderBitmap = bd.getBitmap();
    }

    public void setBitmap(Bitmap bitmap) {
        holderBitmap = bitmap;
    }

    public void setBubbleDrawable(Drawable drawable) {
        BitmapDrawable bd = (BitmapDrawable) drawable;
        bubbleBitmap = bd.getBitmap();
    }

    public void setCurrData(float currData) {
        // Checked against the current max and min, so set the range before the data; an
        // out-of-range value keeps the previous one.
        if (currData > max || currData < min) return;
        this.currData = currData;
    }

    public void refreshView() {
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setColor(String color) {
        // Parsed with Color.parseColor on every draw, so an invalid string fails in onDraw rather
        // than here.
        this.color = color;
    }

    public void setShowBubble(boolean showBubble) {
        this.showBubble = showBubble;
    }
}
