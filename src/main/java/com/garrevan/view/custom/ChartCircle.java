/*
 * Custom view that draws a ring gauge. It paints an outer disc, then a wedge from twelve o'clock
 * whose angle follows the current value, then an inner disc that covers the wedge's center, and
 * finally the range value as text. onMeasure derives the center and inner radius from the measured
 * size, and onDraw parses the color strings each time. Callers set the range and value, then call
 * refreshChart.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.base.util.Logger;

public class ChartCircle extends View {
	private float mWidth;
	private float mHeight;
	private float xCircle;		//中心点X坐标
	private float yCircle;		//中心点Y坐标
	private RectF arcRecf;			//辅助矩形
	private Paint mOutCirclePaint,mArcPaint,mInCirclePaint;
	private Paint textPaint;
	//可外部改动属性
	private String mOutCircleColor = "#B0C4DE";				//外圆颜色
	/**
	 * Added to the inner radius to give the outer disc and the arc radius.
	 */
	private float mLengthCircle = 40;						//外圆环宽度
	private String mArcColor = "#CD5C5C";					//圆弧颜色
	private float mSweepAngle = 150;							//扫过角度
	private String mInCircleColor = "#D3D3D3";				//内圆颜色
	/**
	 * Replaced in onMeasure by a third of the smaller side.
	 */
	private float mInCircleRadius = 300;						//内圆半径
	private String mTextColor = "#CD5C5C";					//字体颜色
	private float maxData = 100;								//量程数据
///构造函数
    public ChartCircle(Context context) {
        this(context,null);
    }
    public ChartCircle(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public ChartCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        // Every constructor chains down to this one, so the paints always exist before drawing.
        initPaints();
    }
///进行一些初始化处理
    private void initPaints() {
        Logger.i("ChartCircle","initPaints");
        mOutCirclePaint = new Paint();
        mOutCirclePaint.setAntiAlias(true);			//设置抗锯齿
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);				//设置抗锯齿
        arcRecf = new RectF();
        mInCirclePaint = new Paint();
        mInCirclePaint.setAntiAlias(true);			//设置抗锯齿
        textPaint = new Paint();
        textPaint.setAntiAlias(true);				//设置抗锯齿
        textPaint.setTextSize(50);                  //文字大小
        textPaint.setTextAlign(Paint.Align.CENTER); //设置字体居中
    }
///布局
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.i("ChartCircle","onLayout");
    }
///测量自身
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.i("ChartCircle","onMeasure");
        // Uses the measured size, so MATCH_PARENT and WRAP_CONTENT resolve to real pixels.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // Example: a 600x400 view gives center (300,200), inner radius 400/3 ≈ 133.3, and outer
        // radius 173.3 with the default ring width.
        xCircle = mWidth/2;
        yCircle = mHeight/2;
        //设置内圆半径：宽、高中较小那个的三分之一
        if (mWidth>mHeight)
            mInCircleRadius = mHeight/3;
        else mInCircleRadius = mWidth/3;
    }
///绘制
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.i("ChartCircle","onDraw");
        // Color.parseColor throws IllegalArgumentException on a malformed color string.
        mOutCirclePaint.setColor(Color.parseColor(mOutCircleColor));
        mArcPaint.setColor(Color.parseColor(mArcColor));
        mInCirclePaint.setColor(Color.parseColor(mInCircleColor));
        textPaint.setColor(Color.parseColor(mTextColor));
        //画外圆
        canvas.drawCircle(xCircle,yCircle,mInCircleRadius+mLengthCircle,mOutCirclePaint);
        //画圆弧
        arcRecf.set(xCircle-mInCircleRadius-mLengthCircle,yCircle-mInCircleRadius-mLengthCircle,xCircle+mInCircleRadius+mLengthCircle,yCircle+mInCircleRadius+mLengthCircle);
        // The wedge starts at -90 degrees, the top, and sweeps clockwise. useCenter is true, so it
        // is a pie slice, and the inner disc drawn next leaves only a ring segment.
        canvas.drawArc(arcRecf,-90,mSweepAngle,true,mArcPaint);
        //画内圆
        canvas.drawCircle(xCircle,yCircle,mInCircleRadius,mInCirclePaint);
        //画数字
        canvas.drawText(""+maxData,xCircle,yCircle,textPaint);
    }
///设置量程
    public void setMaxData(float max){
        // Zero and negative ranges are ignored, which keeps the divisor in setCurrData positive.
        if (!(max <=0))
            maxData = max;
    }
///刷新当前数据
    public void setCurrData(float curr){
        // Example: curr 25 with range 100 gives 90 degrees, and values above the range sweep past
        // 360. Nothing is redrawn until refreshChart runs.
        mSweepAngle = 360*curr/maxData;
    }
///刷新图表界面
    public void refreshChart(){
        // invalidate schedules a new onDraw on the UI thread.
        this.invalidate();
    }
}
