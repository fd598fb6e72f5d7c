/*
 * Draws a gauge: an outer arc plus a ring of radial ticks over mSweepAngle degrees from
 * mStartAngle, with the ticks up to the current value redrawn in a colour gradient, over an
 * optional bitmap or solid background. onMeasure fixes the centre and ring radius from the
 * measured size. Each draw then turns mData into an angle within mMin..mMax, sizes the gradient
 * lists with rgbArraySize and fills them with initPaintColor before the coloured pass reads them
 * by index. Setters only store values, and refreshView requests the redraw.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CircleBar extends View {
    
    public CircleBar(Context context) {
        this(context, null);
    }
    
    public CircleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
    
    /**
     * Gap between the outer radius and the outer end of each tick.
     */
    private float mMargin = 20;
    private float mWidth;// 宽度
    private float mHeight;// 高度
    private float mXCircle;
    private float mYCircle;
    /**
     * Half the smaller measured side, so the tick ring fits inside a non-square view.
     */
    private float mOutRadius;
    /**
     * Radial length of each tick.
     */
    private float mProgressWidth = 20;
    private float mOutArcWidth = 5;
    private Paint mBackPaint,mOnPaint,mOffPaint;
    private Bitmap mBackBitmap;
    private RectF mBackRecF;
    /**
     * Either one #RRGGBB colour or a "start,end" pair of them for a gradient; see initPaintColor.
     */
    private String mOnColor = "#fbfbf9";
    private String mOffColor = "#dab741";
    private int mBackColor = Color.parseColor("#cda917");
    private String mOutArcColor = "#bcc85e";
    // 进度开始的角度
    private int mStartAngle = 135;
    /**
     * Arc length in degrees; with start 135 and sweep 270 the gauge leaves a 90 degree gap at the
     * bottom, since Canvas angles run clockwise from three o'clock.
     */
    private int mSweepAngle = 270;

    /**
     * Degree step between ticks; mPerWidth is the stroke width of each tick.
     */
    private int mPerAngle = 3;
    private float mPerWidth = 3;
    private float mMax = 100;
    private float mMin = 0;
    private float mData = 0;
    
    /**
     * Per-tick gradient colour channels, rebuilt by initPaintColor; their size must match the
     * number of coloured ticks drawn.
     */
    private List<Integer> redArray;
    private List<Integer> greenArray;
    private List<Integer> blueArray;
    
    private boolean showProgress = true;
    private boolean showBackground = false;
    
    private void initPaints(){
        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);
        mOnPaint = new Paint();
        mOnPaint.setAntiAlias(true);
        mOffPaint = new Paint();
        mOffPaint.setAntiAlias(true);
        mBackRecF = new RectF();
        redArray = new ArrayList<Integer>();
        greenArray = new ArrayList<Integer>();
        blueArray = new ArrayList<Integer>();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the measured size, so MATCH_PARENT and WRAP_CONTENT resolve to real pixels. Centre
        // and radius follow from it.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mXCircle = mWidth/2;
        mYCircle = mHeight/2;
        if(mWidth > mHeight){
            mOutRadius = mHeight/2;
        }else{
            mOutRadius = mWidth/2;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showBackground){
            drawBackground(canvas);
        }
        drawArc(canvas);
        drawProgress(canvas);
        
    }

    private void drawBackground(Canvas canvas) {
        mBackPaint.setStyle(Style.FILL);
        mBackRecF.set(0,0,mWidth,mHeight);
        // A set bitmap is stretched over the whole view; otherwise mBackColor fills it.
        if(mBackBitmap != null){
            canvas.drawBitmap(mBackBitmap, null, mBackRecF, mBackPaint);
        }else{
            mBackPaint.setColor(mBackColor);
            canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
        }
    }
    
    private void drawArc(Canvas canvas) {
        // Insets the view bounds by the stroke width to keep the stroke inside the view; unlike
        // the ticks, the arc follows the full bounds, so a non-square view gives an elliptical
        // arc.
        mBackRecF.set(mOutArcWidth,mOutArcWidth,mWidth - mOutArcWidth,mHeight - mOutArcWidth);
        mBackPaint.setColor(Color.parseColor(mOutArcColor));
        mBackPaint.setStyle(Style.STROKE);
        mBackPaint.setStrokeWidth(mOutArcWidth);
        canvas.drawArc(mBackRecF, mStartAngle, mSweepAngle, false, mBackPaint);
    }

    private void drawProgress(Canvas canvas) {
        // Angle covered by the current value, truncated to whole degrees: data 50 in 0..100 over
        // 270 degrees gives 135.
        int mMarkAngle = (int) Math.max(0, (mData - mMin)*mSweepAngle/(mMax-mMin));
        
        // Every tick position first gets an off-colour tick, and the coloured pass below overdraws
        // those up to mMarkAngle. Ticks start 2 degrees in and step by mPerAngle, so with sweep
        // 270 and step 3 they sit at 2, 5, ..., 269.
        for(int i = 2; i < mSweepAngle; i = i + mPerAngle){
            float startX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin,(float)(mStartAngle+i));
            float startY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin,(float)(mStartAngle+i));
            float endX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin - mProgressWidth,(float)(mStartAngle+i));
            float endY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin - mProgressWidth,(float)(mStartAngle+i));
            mOffPaint.setStrokeWidth(mPerWidth);
            mOffPaint.setColor(Color.parseColor(mOffColor));
            canvas.drawLine(startX, startY, endX, endY, mOffPaint);
        }
        if(!showProgress){
            return;
        }
        // rgbArraySize equals the number of passes of the next loop: for 135 and step 3 it is
        // ceil(133 / 3) = 45, matching j = 2, 5, ..., 134. At 2 or below the loop doesn't run, so
        // no colours are needed.
        if(mMarkAngle > 2){
            initPaintColor(rgbArraySize(2, mMarkAngle, mPerAngle));
        }
        int index = 0;
        for(int j = 2; j< mMarkAngle; j = j + mPerAngle){
            float startX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin,(float)(mStartAngle+j));
            float startY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin,(float)(mStartAngle+j));
            float endX = getXOnCircle(mXCircle, mYCircle, mOutRadius - mMargin - mProgressWidth,(float)(mStartAngle+j));
            float endY = getYOnCircle(mXCircle, mYCircle, mOutRadius - mMargin - mProgressWidth,(float)(mStartAngle+j));
            mOnPaint.setARGB(255, redArray.get(index), greenArray.get(index), blueArray.get(index));
            mOnPaint.setStrokeWidth(mPerWidth);
            canvas.drawLine(startX, startY, endX, endY, mOnPaint);
            index++;
        }
    }
    /**
     * Setters don't redraw, so call this after changing values.
     */
    public void refreshView(){
        invalidate();
    }
    
    /**
     * Point at the given angle in degrees on a circle; because screen y grows downward, larger
     * angles move clockwise, matching drawArc.
     */
    private float getXOnCircle(float x0, float y0, float r, float angle) {
        return (float) (x0 + r * Math.cos(angle * Math.PI / 180));
    }

    private float getYOnCircle(float x0, float y0, float r, float angle) {
        return (float) (y0 + r * Math.sin(angle * Math.PI / 180));
    }
    
    
    private String startColor = "#00ff00";
    private String endColor = "#ff0000";
    
    /**
     * 根据传入的开始颜色,结束颜色,之间所要分隔的份数,
     * 根据颜色由浅到深的不同，进行依次插值
     * @param intervalSize 颜色阵列的大小
     */
    public void initPaintColor(int intervalSize) throws NullPointerException,IndexOutOfBoundsException{
        
        // One colour gives a flat fill; with a comma, the first two entries are the gradient's
        // ends. Each must be #RRGGBB, since channels are read as hex from fixed positions.
        if(mOnColor.split(",").length <= 1){
            startColor = mOnColor;
            endColor = mOnColor;
        }else {
            String[] mOnColors = mOnColor.split(",");
            startColor = mOnColors[0];
            endColor = mOnColors[1];
        }
        // Cleared so each list holds exactly intervalSize entries after this call.
        redArray.clear();
        greenArray.clear();
        blueArray.clear();
            
        //红色由高到低或者由低到高的值
        int startRed = Integer.parseInt(startColor.substring(1, 3), 16);
        int startGreen = Integer.parseInt(startColor.substring(3, 5), 16);
        int startBlue = Integer.parseInt(startColor.substring(5, 7), 16);
        
        int endRed = Integer.parseInt(endColor.substring(1, 3), 16);
        int endGreen = Integer.parseInt(endColor.substring(3, 5), 16);
        int endBlue = Integer.parseInt(endColor.substring(5, 7), 16);
        
        //每份所需要的红绿蓝上升的步进
        float shiftRed=(endRed-startRed)/(float) Math.max(intervalSize - 1, 1);
        float shiftGreen=(endGreen-startGreen)/(float) Math.max(intervalSize - 1, 1);
        float shiftBlue=(endBlue-startBlue)/(float) Math.max(intervalSize - 1, 1);
        for(int i = 0; i < intervalSize; i++){
            
            int red = Math.round(startRed + (shiftRed * i));
            int green = Math.round(startGreen + (shiftGreen * i));
            int blue = Math.round(startBlue + (shiftBlue * i));
            
            // Keeps each channel within 0..255 for setARGB.
            if(red > 255) red = 255;
            if(green > 255) green = 255;
            if(blue > 255) blue = 255;
            
            if(red < 0) red = 0;
            if(green < 0) green = 0;
            if(blue < 0) blue = 0;
            
            redArray.add(red);
            greenArray.add(green);
            blueArray.add(blue);
            
        }
    }
    
    /**
     * 根据所传入的最大值,最小值,单位值(即两数之间所要分的单位份数),返回redArray greenArray blueArray的数量
     * 
     * @param min
     * @param max
     * @param dotDistance
     * @return int
     */
    public int rgbArraySize(int min, int max, int dotDistance) {
        int distanceSize = 0;
        if (dotDistance != 0) {
            distanceSize = (max -min)/dotDistance ;
            if((max -min)%dotDistance != 0){
                distanceSize += 1;
            }
        }
        return distanceSize;
    }
    /**
     * Recomputes the radius from the last measured size as onMeasure does; the margin itself is
     * subtracted from that radius only when drawing.
     */
    public void setmMargin(float mMargin) {
        this.mMargin = mMargin;
        if(mWidth > mHeight){
            mOutRadius = mHeight/2;
        }else{
            mOutRadius = mWidth/2;
        }
        mOutRadius = mOutRadius + 0;
    }

    public void setmProgressWidth(float mProgressWidth) {
        this.mProgressWidth = mProgressWidth;
    }

    public void setmOnColor(String mOnColor) {
        this.mOnColor = mOnColor;
    }

    public void setmOffColor(String mOffColor) {
        this.mOffColor = mOffColor;
    }

    public void setmPerAngle(int mPerAngle) {
        this.mPerAngle = mPerAngle;
    }

    public void setmMax(float mMax) {
        this.mMax = mMax;
    }

    public void setmMin(float mMin) {
        this.mMin = mMin;
    }
    public void setCurrData(float mData) {
        // Values outside mMin..mMax are ignored and the previous value stays, so set the range
        // first: with 0..100, a value of 120 is dropped.
        if(mData < mMin || (mData >  mMax) ){
            return;
        }
        this.mData = mData;
    }

    /**
     * 设置mStartAngle的值
     * @param mStartAngle :-360 ~ 360, 坐0标轴往右起分别是0 90 180 270, 往左起是-90,-180,-270,-360度
     */
    public void setmStartAngle(int mStartAngle) {
        // Out-of-range angles are ignored and the previous start stays.
        if(mStartAngle <=360 && mStartAngle >= -360){
            this.mStartAngle = mStartAngle;
        }
    }

    /**
     * 设置mSweepAngle的值,所要显示的弧形的大小
     * @param mSweepAngle :0 ~ 360
     */
    public void setmSweepAngle(int mSweepAngle) {
        // Out-of-range sweeps are ignored and the previous sweep stays.
        if(mSweepAngle <=360 && mSweepAngle >= 0){
            this.mSweepAngle = mSweepAngle;
        }
    }

    /**
     * 设置画线的宽度
     * @param mPerWidth
     */
    public void setmPerWidth(float mPerWidth) {
        this.mPerWidth = mPerWidth;
    }
    
    public void setDrawable(Drawable resid) {
        // Only a BitmapDrawable is accepted, since any other Drawable fails the cast; the bitmap
        // shows only while showBackground is true.
        this.mBackBitmap = ((BitmapDrawable)resid).getBitmap();
    }

    public void setmOutArcColor(String mOutArcColor) {
        this.mOutArcColor = mOutArcColor;
    }

    public void setmOutArcWidth(float mOutArcWidth) {
        this.mOutArcWidth = mOutArcWidth;
    }
    
    /**
     * 设置背景颜色
     * @param color
     */
    public void setmBackColor(String color) {
        // Parsed at once, so an unknown colour string throws here instead of at draw time.
        this.mBackColor = Color.parseColor(color);
    }
    /**
     * 设置背景颜色
     * @param r
     * @param g
     * @param b
     */
    public void setBkRGBColor(int r, int g, int b){
        this.mBackColor = Color.rgb(r, g, b);
    }

    /**
     * 设置是否显示进度,true为显示,false为不显示;
     * @param showProgress
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * 返回是否显示背景,true为显示,false为不显示;
     * @return boolean
     */
    public boolean isShowBackground() {
        return showBackground;
    }

    /**
     * 设置是否显示背景,true为显示,false为不显示;
     * @param showBackground
     */
    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }
}
