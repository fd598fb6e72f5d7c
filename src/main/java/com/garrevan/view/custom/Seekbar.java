/*
 * Draws a horizontal slider with a rounded track, a filled progress part, optional tick marks, a
 * thumb bitmap and a label above the thumb, and turns drags into an integer progress value. The
 * track is inset on each side by half the larger of the thumb width and the tag width, and values
 * from min to max map linearly onto it. onMeasure fills in default sizes and the track's vertical
 * position, and onDraw turns the stored progress back into a thumb x position on every frame.
 * Touch events go through calcProgress, which snaps to step and clamps to moveMin..moveMax, then
 * notify the listener and redraw. Most setters only store a value, so changes show at the next
 * draw, for example after refreshView.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Seekbar extends View {

    /** 底部颜色 */
    private int[] bottomColor = {Color.parseColor("#d8d8d8"), Color.parseColor("#d8d8d8")};
    /** 过度颜色 */
    private int[] progressColor = {Color.parseColor("#33b5e5"), Color.parseColor("#33b5e5")};
    /** 画笔 */
    private Paint bottomPaint;
    private Paint progressPaint;
    private Paint tagPaint;
    /** 着色器 */
    private LinearGradient bottomGradient;
    /**
     * Both gradients are rebuilt on every draw, because their end points follow the view width and
     * the thumb position.
     */
    private LinearGradient progressGradient;
    /** 底部背景窗口 */
    private RectF bottomRecf;
    /** 进度窗口 */
    private RectF progressRecf;
    /** 滑块窗口 */
    private RectF thumbRecf;
    /** 标示窗口 */
    private RectF tagRecf;
    /** 进度标示栏文字大小 */
    private int tagTextSize = 22;
    /** 宽 */
    private float mWidth;
    /** 高 */
    private float mHeight;
    /** 顶部坐标 */
    private float mTopY;
    /** 底部坐标 */
    private float mBottomY;
    /** 进度坐标 */
    private float progressX;
    /** 最大值 */
    private float max = 100;
    /** 最小值 */
    private float min = 0;
    /** 最大移动最大值 */
    private int moveMax = 100;
    /** 最大移动最小值 */
    private int moveMin = 0;
    /** 最小单元 */
    private int step = 1;
    /** 拖动条进度高度 */
    private float mProgressHeight = 25;
    /** 滑块图片宽 */
    private float mThumbWidth;
    /** 滑块图片高 */
    private float mThumbHeight;
    /** 滑块图片mark宽 */
    private float mMarkWidth;
    /** 滑块图片mark高 */
    private float mMarkHeight;
    /** 标签宽 */
    private float tagWidth;
    /** 标签高 */
    private float tagHeight;
    /** 滑块图片 */
    private Bitmap thumbImg;
    /** 背景mark */
    private Bitmap backMark;
    /** 前景mark */
    private Bitmap frontMark;
    /** 标示图片 */
    private Bitmap tagImg;
    /** 标示栏文字 */
    private String tag;
    /** 是否显示进度条 */
    private boolean isShowProgress = true;
    /** 是否显示标签 */
    private boolean isShowTag = false;
    /** 是否临时显示标签 */
    private boolean isTempShowTag = false;
    /**
     * onStartTrackingTouch gets the value from before the touch. onProgressChanged fires on every
     * move event, even when the snapped value has not changed. onStopTrackingTouch gets the value
     * recomputed at the release point.
     */
    public static interface OnLinearProgressChangeListener {
        void onProgressChanged(Seekbar seekbar, int progress);

        void onStartTrackingTouch(Seekbar seekbar, int progress);

        void onStopTrackingTouch(Seekbar seekbar, int progress);
    }

    public OnLinearProgressChangeListener listener;
    /**
     * Holds the snapped and clamped value after a touch, or the truncated value passed to
     * setProgress. onDraw derives the thumb position from this field.
     */
    private int progress;
    /**
     * The unsnapped float behind progress, kept only so calcProgress can choose its rounding
     * direction.
     */
    private float progressF;
    /** 模式1 */
    private final int MODE1 = 0;
    /** 模式2 */
    private final int MODE2 = 1;
    /**
     * MODE1 hides the tag again on release; MODE2 keeps it visible after release.
     */
    private int tagMode = MODE1;
    /** 是否可点击 */
    private boolean touchable = true;

    public Seekbar(Context context) {
        super(context);
        initObj();
    }

    public Seekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initObj();
    }

    public Seekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initObj();
    }

    /**
     * Paints and rects are allocated once here, so onDraw only updates them. The tag paint is
     * centre-aligned, so the x given to drawText is the middle of the label.
     */
    private void initObj() {
        bottomPaint = new Paint();
        bottomPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);

        tagPaint = new Paint();
        tagPaint.setAntiAlias(true);
        tagPaint.setTextAlign(Paint.Align.CENTER);
        tagPaint.setColor(Color.WHITE);

        bottomRecf = new RectF();
        progressRecf = new RectF();
        thumbRecf = new RectF();
        tagRecf = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sizes left at zero get defaults from the track height. With mProgressHeight 25, the thumb
     * and the tag both default to 50 by 50. Sizes set before the first measure are kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is taken from the measured size, so it is whatever the layout resolved.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        if (mThumbWidth == 0) {
            mThumbWidth = mProgressHeight * 2;
        }

        if (mThumbHeight == 0) {
            mThumbHeight = mProgressHeight * 2;
        }

        if (tagWidth == 0) {
            tagWidth = mThumbWidth;
        }

        if (tagHeight == 0) {
            tagHeight = mThumbHeight;
        }

        // This only seeds the thumb position before the first draw, because onDraw recomputes
        // progressX every frame.
        if(progressX == 0){
            if (mThumbWidth > tagWidth) {
                progressX = mThumbWidth/2;
            }
            else{
                progressX = tagWidth/2;
            }
        }

        // The thumb centre sits half a thumb height above the bottom edge, and the track is
        // centred on it. With height 120, thumb 50 and track 25, the thumb centre is 95, the track
        // bottom is 107.5 and the top is 82.5. The tag is drawn above the thumb, so the view
        // height must leave room for it.
        mBottomY = mHeight - mThumbHeight / 2 + mProgressHeight / 2;
        mTopY = mBottomY - mProgressHeight;


    }

    /**
     * Enabling or disabling only toggles touch handling here; setTouchable can still change it
     * afterwards on its own.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled)
            setTouchable(true);
        else
            setTouchable(false);
    }

    /**
     * The thumb snaps visually to the stored integer progress, not to the raw touch x. With min 0,
     * max 100, width 550 and thumb 50, progress 40 gives 0.4 * 500 + 25 = 225.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mThumbWidth > tagWidth) {
            progressX = ((progress - min) / (max - min)) * (mWidth - mThumbWidth) + mThumbWidth / 2;
        }
        else{
            progressX = ((progress - min) / (max - min)) * (mWidth - tagWidth) + tagWidth / 2;
        }

        // Track, fill, thumb, then tag, so each later layer is painted over the earlier ones.
        drawBottom(canvas);
        drawProgress(canvas);
        drawThumb(canvas);
        drawTag(canvas);

    }

    /**
     * 绘制底部
     *
     * @param canvas
     */
    private void drawBottom(Canvas canvas) {

        // The inset is half of the wider of the thumb and the tag, so either one stays inside the
        // view at both ends.
        if (mThumbWidth > tagWidth) {
            bottomGradient = new LinearGradient(mThumbWidth / 2, mTopY, mWidth - mThumbWidth / 2, mBottomY, bottomColor, null, Shader.TileMode.MIRROR);
            bottomPaint.setShader(bottomGradient);
            bottomRecf.set(mThumbWidth / 2, mTopY, mWidth - mThumbWidth / 2, mBottomY);
            canvas.drawRoundRect(bottomRecf, mProgressHeight / 2, mProgressHeight / 2, bottomPaint);

            drawMark(canvas, mThumbWidth);
        } else {
            bottomGradient = new LinearGradient(tagWidth / 2, mTopY, mWidth - tagWidth / 2, mBottomY, bottomColor, null, Shader.TileMode.MIRROR);
            bottomPaint.setShader(bottomGradient);
            bottomRecf.set(tagWidth / 2, mTopY, mWidth - tagWidth / 2, mBottomY);
            canvas.drawRoundRect(bottomRecf, mProgressHeight / 2, mProgressHeight / 2, bottomPaint);

            drawMark(canvas, tagWidth);
        }

    }

    /**
     * 绘制mark
     *
     * @param canvas
     */
    private void drawMark(Canvas canvas,float w) {
        // The cast applies to max - min before the integer division by step. Step must be
        // non-zero, since integer division by zero throws ArithmeticException. With range 100 and
        // step 10, eleven marks are drawn, at 0, 10, and so on up to 100.
        int intMark = (int) (max - min) / step + 1;
        RectF markRecf = new RectF();
        for (int i = 0; i < intMark; i++) {
            // Uses the same linear mapping as onDraw, shifted left by half a mark so the mark is
            // centred on its value. Marks have zero size until setMarkWidth and setMarkHeight are
            // called.
            float markX = (step * i / (max - min)) * (mWidth - w) + w / 2 - mMarkWidth / 2;
            float markY = mTopY + mProgressHeight / 2 - mMarkHeight / 2;
            markRecf.set(markX, markY, markX + mMarkWidth, markY + mMarkHeight);
            if (backMark != null) {
                canvas.drawBitmap(backMark, null, markRecf, null);
            }

            if (frontMark != null) {
                // The front mark covers the back mark for every tick whose value is at or below
                // the current progress.
                if (step * i + min <= progress) {
                    canvas.drawBitmap(frontMark, null, markRecf, null);
                }
            }

        }
    }

    /**
     * 绘制进度
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        if (isShowProgress) {
            if (mThumbWidth > tagWidth) {
                // The fill is drawn only once it reaches half a track height past its start, so it
                // is never narrower than the radius of its rounded ends. With thumb 50 and track
                // 25, it appears from x 37.5.
                if (!(progressX < mThumbWidth / 2 + mProgressHeight/2?true:false)) {
                    progressGradient = new LinearGradient(mThumbWidth / 2, mTopY, progressX, mBottomY, progressColor, null, Shader.TileMode.MIRROR);
                    progressPaint.setShader(progressGradient);
                    progressRecf.set(mThumbWidth / 2, mTopY, progressX, mBottomY);
                    canvas.drawRoundRect(progressRecf, mProgressHeight / 2, mProgressHeight / 2, progressPaint);
                }
            } else {
                if (!(progressX < tagWidth / 2 + mProgressHeight/2?true:false)) {
                    progressGradient = new LinearGradient(tagWidth / 2, mTopY, progressX, mBottomY, progressColor, null, Shader.TileMode.MIRROR);
                    progressPaint.setShader(progressGradient);
                    progressRecf.set(tagWidth / 2, mTopY, progressX, mBottomY);
                    canvas.drawRoundRect(progressRecf, mProgressHeight / 2, mProgressHeight / 2, progressPaint);
                }
            }

        }
    }

    /**
     * 绘制滑块
     *
     * @param canvas
     */
    private void drawThumb(Canvas canvas) {
        // Nothing is drawn for the thumb until setThumbImg supplies a bitmap. The thumb is centred
        // on progressX and on the track's centre line.
        if (thumbImg != null) {
            thumbRecf.set(progressX - mThumbWidth / 2, mTopY + mProgressHeight / 2 - mThumbHeight / 2, progressX + mThumbWidth / 2, mTopY + mProgressHeight / 2 + mThumbHeight / 2);
            canvas.drawBitmap(thumbImg, null, thumbRecf, null);
        }
    }

    /**
     * 绘制标签
     * @param canvas
     */
    private void drawTag(Canvas canvas) {
        // isShowTag is the persistent switch, set by setShowTag, setTagImg or setMode.
        // isTempShowTag is set by touches and by the mode.
        if (isShowTag && isTempShowTag) {
            //更新TEXTSIZE
            tagPaint.setTextSize(tagTextSize);


            if (tagImg != null) {
                // The tag box sits 5 pixels above the thumb's top edge and has the same width
                // centre as the thumb.
                tagRecf.set(progressX - tagWidth / 2, mTopY + mProgressHeight / 2 - mThumbHeight / 2 - tagHeight - 5, progressX + tagWidth / 2, mTopY + mProgressHeight / 2 - mThumbHeight / 2 - 5);
                canvas.drawBitmap(tagImg, null, tagRecf, null);
            }

            Paint.FontMetrics fm = tagPaint.getFontMetrics();
            // textHeight is an int, so textHeight / 4 is integer division. Adding it to the box's
            // vertical centre pushes the baseline down so the text looks roughly centred.
            int textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
            // Custom text from setTag wins; otherwise the label shows the current integer
            // progress.
            if (!TextUtils.isEmpty(tag))
                //绘制进度
                canvas.drawText(tag, progressX, mTopY + mProgressHeight / 2 - mThumbHeight / 2 - tagHeight / 2 - 5 + textHeight / 4, tagPaint);
            else {
                //绘制进度
                canvas.drawText("" + progress, progressX, mTopY + mProgressHeight / 2 - mThumbHeight / 2 - tagHeight / 2 - 5 + textHeight / 4, tagPaint);
            }

        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture, so the move and up events reach this view. When
        // untouchable, the event is left to other handlers.
        if (touchable) {
            super.onTouchEvent(event);
            float upX = event.getX();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the drag; the up case releases
                    // this again.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (listener != null)
                        listener.onStartTrackingTouch(this, progress);
                    // No invalidate happens here, so the tag first shows on the next redraw,
                    // normally the first move event.
                    isTempShowTag = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    calcProgress(upX);
                    if (listener != null)
                        listener.onProgressChanged(this, progress);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Recomputing on release means a tap without any movement still sets progress
                    // to the tapped position.
                    calcProgress(upX);
                    if (listener != null)
                        listener.onStopTrackingTouch(this, progress);

                    if (tagMode == MODE1) {
                        isTempShowTag = false;
                    } else if (tagMode == MODE2) {
                        isTempShowTag = true;
                    }
                    invalidate();

                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Clamps x to the inset track and maps it linearly to min..max. With width 550, inset 25 and
     * range 0..100, x 300 gives 100 * 275 / 500 = 55.
     */
    private void calcProgress(float value) {
        if (mThumbWidth > tagWidth) {
            if (value < mThumbWidth / 2) {
                progressX = mThumbWidth / 2;
            } else if (value > mWidth - mThumbWidth / 2) {
                progressX = mWidth - mThumbWidth / 2;
            } else
                progressX = value;

            progress = (int) ((max - min) * (progressX - mThumbWidth / 2) / (mWidth - mThumbWidth) + min);
            progressF = ((max - min) * (progressX - mThumbWidth / 2) / (mWidth - mThumbWidth) + min);
        } else {
            if (value < tagWidth / 2) {
                progressX = tagWidth / 2;
            } else if (value > mWidth - tagWidth / 2) {
                progressX = mWidth - tagWidth / 2;
            } else
                progressX = value;

            progress = (int) ((max - min) * (progressX - tagWidth / 2) / (mWidth - tagWidth) + min);
            progressF = ((max - min) * (progressX - tagWidth / 2) / (mWidth - tagWidth) + min);

        }

        // Rounds to the nearest multiple of step, with exact halves going down. With step 10, 55
        // becomes 50 and 57 becomes 60. With step 1 the value is unchanged.
        if(progress%step<=step/2&&!(Math.abs(progressF-progress)>0.9999)) {
            progress = (progress / step) * step;
        }
        else{
            progress = (progress / step + 1) * step;
        }

        // moveMax defaults to 100, so after raising max above 100 it has to be raised too, or
        // dragging stops at 100.
        if (progress > moveMax)
            progress = moveMax;
        if (progress < moveMin)
            progress = moveMin;
    }

    /**
     * Values outside min..max are ignored, and fractions are truncated. No step snapping,
     * moveMin/moveMax clamp or listener call happens here.
     */
    public void setProgress(float progress) {
        if (progress < min || progress > max)
            return;
        this.progress = (int) progress;
        invalidate();
    }

    public int getProgress() {
        return this.progress;
    }

    public void setOnLinearProgressChangeListener(
            OnLinearProgressChangeListener l) {
        this.listener = l;

    }

    public void refreshView() {
        this.invalidate();
    }

    /**
     * LinearGradient needs at least two colours, so the array must hold two or more. The new
     * colours show from the next draw.
     */
    public void setBottomColor(int[] bottomColor) {
        this.bottomColor = bottomColor;
    }

    public void setProgressColor(int[] progressColor) {
        this.progressColor = progressColor;
    }

    /**
     * Non-positive maximums are ignored. setMinData below does no check.
     */
    public void setMaxData(float max) {
        if (max <= 0)
            return;
        this.max = max;
    }

    public void setMinData(float min) {
        this.min = min;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * The drawable must be a BitmapDrawable, because the cast throws ClassCastException for other
     * types.
     */
    public void setThumbImg(Drawable img) {

        if (img == null) {
            return;
        }

        this.thumbImg = ((BitmapDrawable) img).getBitmap();
    }

    public void setShowProgress(boolean showProgress) {
        this.isShowProgress = showProgress;
    }

    /**
     * Also switches the tag on. The drawable must be a BitmapDrawable.
     */
    public void setTagImg(Drawable img) {
        this.tagImg = ((BitmapDrawable) img).getBitmap();
        isShowTag = true;
    }

    public void setShowTag(boolean show) {
        this.isShowTag = show;
    }

    //设置进度条高度
    public void setmProgressHeight(float mProgressHeight) {
        this.mProgressHeight = mProgressHeight;
    }

    //设置标签宽
    public void setTagWidth(float tagWidth) {
        this.tagWidth = tagWidth;
    }

    //设置标签高
    public void setTagHeight(float tagHeight) {
        this.tagHeight = tagHeight;
    }

    //设置标签显示与消失模式
    public void setMode(int mode) {

        if (!(mode == MODE1 || mode == MODE2))
            return;

        if (mode == MODE1)
            isTempShowTag = false;
        else if (mode == MODE2)
            isTempShowTag = true;

        isShowTag = true;

        this.tagMode = mode;
    }

    //设置标签文字大小
    public void setTagTextSize(int tagTextSize) {
        this.tagTextSize = tagTextSize;
    }

    //设置进度条滑块宽度
    public void setmThumbWidth(float mThumbWidth) {
        this.mThumbWidth = mThumbWidth;
    }

    //设置进度条滑块高度
    public void setmThumbHeight(float mThumbHeight) {
        this.mThumbHeight = mThumbHeight;
    }

    //设置是否可以点击
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setMark(Drawable backDrawable, Drawable frontDrawble) {
        if (backDrawable != null)
            backMark = ((BitmapDrawable) backDrawable).getBitmap();
        if (frontDrawble != null) {
            frontMark = ((BitmapDrawable) frontDrawble).getBitmap();
        }

    }

    /**
     * Zero picks the current thumb width minus 5. That width is read at call time, and before the
     * first measure it is still zero unless setmThumbWidth was called.
     */
    public void setMarkWidth(int markWidth) {
        if (markWidth == 0)
            mMarkWidth = mThumbWidth - 5;
        else
            mMarkWidth = markWidth;
    }

    public void setMarkHeight(int markHeight) {
        if (markHeight == 0)
            mMarkHeight = mThumbHeight - 5;
        else
            mMarkHeight = markHeight;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public float getMoveMax() {
        return moveMax;
    }

    /**
     * moveMin and moveMax clamp only touch results, and may narrow the draggable range inside
     * min..max.
     */
    public void setMoveMax(int moveMax) {
        this.moveMax = moveMax;
    }

    public float getMoveMin() {
        return moveMin;
    }

    public void setMoveMin(int moveMin) {
        this.moveMin = moveMin;
    }
}
