/*
 * Draws a progress bar with a text label centered over it. The constructor reads the label, font,
 * color and size from XML attributes, and initText then builds the Paint once. onDraw draws the
 * bar first and the label on top. setText(int) turns a progress value into a percentage label, and
 * both setText calls trigger a redraw.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garrevan.view.R;
import com.garrevan.view.util.font.TypefaceLoader;

@SuppressLint("NewApi")
public class TextProgressBar extends ProgressBar {
	
	private final int DEFAULT_TEXT_COLOR = Color.rgb(255, 255, 255);
    /**
     * Field initializers run after the ProgressBar constructor, so resources are available here;
     * 15 sp at a scaledDensity of 2 gives 30 px.
     */
    private final float DEFAULT_TEXT_SIZE = sp2px(15);

    private Paint mPaint;

    private String text;
    private String fontFace;
    private int textColor;
    private float textSize;

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TextProgressBar, 0, 0);

        try {
            text = typedArray.getString(R.styleable.TextProgressBar_text);
            fontFace = typedArray.getString(R.styleable.TextProgressBar_text_progress_bar_font);
            textColor = typedArray.getColor(R.styleable.TextProgressBar_text_color, DEFAULT_TEXT_COLOR);
            textSize = typedArray.getDimension(R.styleable.TextProgressBar_text_size, DEFAULT_TEXT_SIZE);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle();
        }

        initText(context);
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect mRect = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), mRect);

        // Offsetting by the bounds' center centers the glyphs themselves; centerY is negative for
        // text above the baseline, which moves y down.
        int x = getWidth() / 2 - mRect.centerX();
        int y = getHeight() / 2 - mRect.centerY();

        canvas.drawText(text, x, y, mPaint);
    }

    private void initText(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(textColor);
        mPaint.setTextSize(textSize);
        // A missing text attribute becomes an empty string so onDraw can measure it.
        if (text == null) text = "";

        // The attribute font wins. Otherwise TypefaceLoader.getDefault() is applied only when it is
        // non-null, else the Paint default stays.
        if(fontFace != null){
            mPaint.setTypeface(TypefaceLoader.load(context, fontFace));
        }else{
            Typeface tf = TypefaceLoader.getDefault();
            if(tf !=null)
                mPaint.setTypeface(tf);
        }
    }

    public void setText(int progress) {
        // Percentage of getMax, truncated toward zero: progress 37 with max 200 gives 18%.
        text = String.valueOf((int) ((progress * 1.0f / getMax()) * 100)) + "%";
        invalidate();
    }

    public void setText(String t) {
        text = t;
        invalidate();
    }

    public float sp2px(float sp) {
        float scale = this.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

}
