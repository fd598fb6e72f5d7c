/*
 * Draws a progress level as two overlapping translucent wave bands made of quadratic Bézier
 * curves, plus bitmaps that wander randomly below the wave crest. setProgress clears the point
 * lists and calls refreshView, which derives the level line from progress, min and max, builds
 * both point lists one wave width apart, invalidates and starts a Timer task. Every 50 ms that
 * task, holding the view's monitor, shifts list one left by speed1 and list two right by speed2,
 * rewrites their Y values, snaps them back after one wave width and posts an invalidate. end, also
 * run on detach, stops the timer.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

 @SuppressLint("HandlerLeak")
public class WaterWave extends View{

  private Context context;
  private Path wavePath, wavePath2;
  private Paint paint;
  private String color = "#fa6745";

  private int max = 100;
  private int min = 0;
  /**
   * With the default range of 0 to 100, the view starts full until setProgress is called.
   */
  private int progress = 100;

  /**
   * 波动点的集合
   */
  private List<Point> mPointsList;
  /**
   * Built one wave width to the left of the first list and moved in the opposite direction, so the
   * two bands drift against each other.
   */
  private List<Point> mPointsList2;

  // 控件的宽、高
  private float mWidth, mHeight;

  /**
   * 波浪的高度、宽度
   */
  private float mWaveHeight = 30;
  /**
   * One full wave period in pixels; neighbouring points sit a quarter of this apart.
   */
  private float mWaveWidth = 380;

  /**
   * 波浪已移动的距离
   */
  private float mMoveLen1, mMoveLen2;

  /**
   * Pixels moved per 50 ms timer tick: wave one moves left by speed1, wave two moves right by
   * speed2.
   */
  public float speed1 = 8;
  public float speed2 = 8;

  /**
   * Y of the wave midline, set only in refreshView.
   */
  private float levelLine;
  private float leftSide1, leftSide2;

  private Timer timer;
  private MyTimerTask task;
  /**
   * Each map holds one bitmap keyed to its current {x, y}, which drawPupples rewrites every frame.
   */
  private List<Map<Bitmap,int[]>> puppleList;
  private Rect puppleRect;
  public int puppleSpeed = 1;
  private Random random;



  public WaterWave(Context context){
    this(context,null);
  }

  public WaterWave(Context context, AttributeSet attrs){
    this(context,attrs,0);
  }

  public WaterWave(Context context, AttributeSet attrs, int defStyleAttr){
    super(context, attrs,defStyleAttr);
    this.context = context;
    // The Timer is created here but nothing is scheduled until refreshView calls start.
    initObj();
  }

  private void initObj(){
    paint = new Paint();
    paint.setAntiAlias(true);

    wavePath = new Path();
    wavePath2 = new Path();

    timer = new Timer();

    mPointsList = new ArrayList<>();
    mPointsList2 = new ArrayList<>();

    puppleRect = new Rect();

    puppleList = new ArrayList<>();

    random = new Random();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The measured sizes replace any values passed to init.
    mWidth = MeasureSpec.getSize(widthMeasureSpec);
    mHeight = MeasureSpec.getSize(heightMeasureSpec);
  }

  @Override protected void onDraw(Canvas canvas){
    super.onDraw(canvas);

    drawProgress(canvas);

    drawPupples(canvas);
  }

  /**
   * Lets a caller set the size before the first measure pass. setPuppleList calls nextInt on these
   * values, so mWidth must be at least 1 by then.
   */
  public void init(float mWidth, float mHeight){
    this.mWidth = mWidth;
    this.mHeight = mHeight;
  }

  private void drawProgress(Canvas canvas){
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.parseColor(color));
    // 178 of 255 is about 70% opacity, so the area where both bands overlap draws darker.
    paint.setAlpha(178);
    if(mPointsList != null && mPointsList.size()>0){
      wavePath.reset();
      wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth, mPointsList.get(0).getY());
      int i;
      // Points are consumed in pairs, with the odd one as control and the next even one as end
      // point. Example with 17 points: the loop stops with i = 16, the last index, which the line
      // to the bottom then uses.
      for(i = 0; i < mPointsList.size() - 2; i += 2){
        wavePath.quadTo(mPointsList.get(i + 1).getX(), mPointsList.get(i + 1).getY(),
            mPointsList.get(i + 2).getX(), mPointsList.get(i + 2).getY());
      }
      wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
      // Closes the shape along the bottom edge at the negated leftSide1, which moves each tick
      // along with the points.
      wavePath.lineTo((-(leftSide1)), mHeight);
      wavePath.close();
      canvas.drawPath(wavePath, paint);
    }

    if(mPointsList2 != null && mPointsList2.size() > 0){
      wavePath2.reset();
      wavePath2.moveTo(mPointsList2.get(0).getX(), mPointsList2.get(0).getY());
      int i;
      for(i = 0; i < mPointsList2.size() - 2; i += 2){
        wavePath2.quadTo(mPointsList2.get(i + 1).getX(), mPointsList2.get(i + 1).getY(),
            mPointsList2.get(i + 2).getX(), mPointsList2.get(i + 2).getY());
      }
      wavePath2.lineTo(mPointsList2.get(i).getX(), mHeight);
      wavePath2.lineTo(leftSide2, mHeight);
      wavePath2.close();
      canvas.drawPath(wavePath2, paint);
    }

  }

  private void drawPupples(Canvas canvas){
    if(puppleList != null && puppleList.size() != 0){

      for(int  j =0;j <puppleList.size();j++){
        for(Map.Entry<Bitmap,int[]> map : puppleList.get(j).entrySet()){

          int x = map.getValue()[0];
          int y = map.getValue()[1];

          // Random walk: each axis steps ±puppleSpeed per frame. x is clamped to [0, mWidth] and y
          // to [2·mWaveHeight, mHeight], keeping bitmaps below the crest band.
          if(random.nextBoolean()){
            x += puppleSpeed;
            if(x > mWidth){
              x = (int) mWidth;
            }
          }else{
            x -= puppleSpeed;
            if(x < 0){
              x = 0;
            }
          }

          if(random.nextBoolean()){
            y += puppleSpeed;
            if(y > mHeight){
              y = (int) mHeight;
            }
          }else{
            y -= puppleSpeed;
            if(y < (2 * mWaveHeight)){
              y = (int) mWaveHeight * 2;
            }
          }

          // Writes the position back so the next frame continues from it.
          map.setValue(new int[]{x,y});

          // Draws at half the dp-scaled size. Example: a 40 px bitmap at density 2 gives dip2px
          // 80, so a 40 px square.
          puppleRect.set(x,
              y,
              x + (dip2px(context,map.getKey().getWidth()) / 2),
              y + (dip2px(context,map.getKey().getHeight()) / 2));

          paint.setAlpha(255);

          canvas.drawBitmap(map.getKey(),null, puppleRect,paint);
        }
      }
    }
  }

  public  int dip2px(Context context, float dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds to nearest. Example: 3 dp at density 1.5 gives 4.5 + 0.5
    // = 5.
    return (int) (dpValue * scale + 0.5f);
  }

  public void setProgress(int progress){
    // Out-of-range values are ignored. Cancelling the task makes start schedule a fresh one while
    // reusing the timer.
    if(progress > max || progress < min){
      return;
    }else if(task !=null){
      task.cancel();
      task = null;
    }

    synchronized (this) {
      mPointsList.clear();
      mPointsList2.clear();

      this.progress = progress;

      refreshView();
    }
  }

  public synchronized void refreshView() {

    mPointsList.clear();
    mPointsList2.clear();

    // Example: mHeight 400, progress 25, range 0–100 gives 400 − 100 + 30 = 330. At progress 100
    // the midline is 30, so the crest touches the top.
    levelLine = mHeight - mHeight * (progress - min) / (max - min) + mWaveHeight;

    leftSide1 = mWaveWidth;
    leftSide2 = -mWaveWidth;

    // Example: width 1080, wave 380 gives 2.84 + 0.5, rounded to 3, so 3·4 + 5 = 17 points
    // spanning four wave widths.
    double ratio = mWidth / mWaveWidth + 0.5;
    int maxSize = (int) Math.round(ratio);

    for (int i = 0; i < (maxSize * 4 + 5); i++) {
      float x1 = i * mWaveWidth / 4 + mWaveWidth;
      float x2 = i * mWaveWidth / 4 - mWaveWidth;

      float y1 = 0;
      float y2 = 0;
      // One period in four points: midline, trough (+mWaveHeight, since Y grows downward),
      // midline, crest.
      switch (i % 4) {
        case 0:
          y1 = levelLine;
          y2 = levelLine;
          break;
        case 1:
          y1 = levelLine + mWaveHeight;
          y2 = levelLine + mWaveHeight;
          break;
        case 2:
          y1 = levelLine;
          y2 = levelLine;
          break;
        case 3:
          y1 = levelLine - mWaveHeight;
          y2 = levelLine - mWaveHeight;
          break;
      }
      mPointsList.add(new Point(x1, y1));
      mPointsList2.add(new Point(x2, y2));
    }

    invalidate();

    start();
  }

  /**
   * Schedules only when no task exists, and recreates the timer if end discarded it.
   */
  private void start(){
    if(task == null){
      task = new MyTimerTask();
      if(timer == null){
        timer = new Timer();
      }
      // Starts with no delay and repeats every 50 ms on the Timer's own thread, which is why the
      // task uses postInvalidate.
      timer.schedule(task,0L,50L);
    }
  }

  /**
   * A cancelled Timer accepts no more tasks, so it is nulled here; a later refreshView builds a
   * new one.
   */
  public void end(){
    if(timer != null){
      timer.cancel();
      timer = null;
    }

    if(task != null){
      task.cancel();
      task = null;
    }
  }



  class MyTimerTask extends TimerTask{
    @Override public void run(){
      // Locks the same monitor as setProgress and refreshView, so the lists are never cleared in
      // the middle of a tick.
      synchronized (WaterWave.this) {
      mMoveLen1 -= speed1;
      leftSide1 = leftSide1 - speed1;

      mMoveLen2 += speed2;
      leftSide2 = leftSide2 + speed2;

      // Y is reassigned every tick, so a new mWaveHeight shows on the next tick without rebuilding
      // the points.
      for (int i = 0; i < Math.min(mPointsList.size(), mPointsList2.size()) ; i++) {
        mPointsList.get(i).setX(mPointsList.get(i).getX() - speed1);
        mPointsList2.get(i).setX(mPointsList2.get(i).getX() + speed2);
        switch (i % 4) {
          case 0:
            mPointsList.get(i).setY(levelLine);
            mPointsList2.get(i).setY(levelLine);
            break;
          case 1:
            mPointsList.get(i).setY(levelLine + mWaveHeight);
            mPointsList2.get(i).setY(levelLine + mWaveHeight);
            break;
          case 2:
            mPointsList.get(i).setY(levelLine);
            mPointsList2.get(i).setY(levelLine);
            break;
          case 3:
            mPointsList.get(i).setY(levelLine - mWaveHeight);
            mPointsList2.get(i).setY(levelLine - mWaveHeight);
            break;
        }
      }

      // The pattern repeats every wave width, so shifting all points back by that amount leaves
      // the curve looking continuous.
      if (mMoveLen1 < (-mWaveWidth)) {
        mMoveLen1 = 0;
        resetPoints1();
      }
      if (mMoveLen2 >= (mWaveWidth)) {
        mMoveLen2 = 0;
        resetPoints2();
      }

      postInvalidate();
      }
    }
  }

  /**
   * Puts wave one back where its points land after one wave width of travel from their start in
   * refreshView.
   */
  private void resetPoints1(){
    leftSide1 = mWaveWidth;
    for(int i = 0;i<mPointsList.size();i++){
      mPointsList.get(i).setX((i * mWaveWidth/4));
    }
  }

  /**
   * Moves wave two's points one wave width to the left, back to their starting positions from
   * refreshView.
   */
  private void resetPoints2(){
    leftSide2 = -mWaveWidth;
    for(int i = 0;i < mPointsList2.size();i++){
      mPointsList2.get(i).setX((i * mWaveWidth/4) - mWaveWidth);
    }
  }

  class Point{
    private float x;
    private float y;

    public float getX(){
      return x;
    }

    public void setX(float x){
      this.x = x;
    }

    public float getY(){
      return y;
    }

    public void setY(float y){
      this.y = y;
    }

    public Point(float x,float y){
      this.x = x;
      this.y = y;
    }
  }

  /**
   * Parsed on every draw, so an unparsable string throws during onDraw rather than here.
   */
  public void setColor(String color){
    this.color = color;
  }

  public int getMax(){
    return max;
  }

  /**
   * Used only by setProgress and refreshView, so a change shows on the next refresh.
   */
  public void setMax(int max){
    this.max = max;
  }

  public int getMin(){
    return min;
  }

  public void setMin(int min){
    this.min = min;
  }

  public float getmWaveHeight(){
    return mWaveHeight;
  }

  public void setmWaveHeight(float mWaveHeight){
    this.mWaveHeight = mWaveHeight;
  }

  public float getmWaveWidth(){
    return mWaveWidth;
  }

  /**
   * Point spacing changes only after the next refreshView; until then, ticks keep using the new
   * value for the snap threshold.
   */
  public void setmWaveWidth(float mWaveWidth){
    this.mWaveWidth = mWaveWidth;
  }

  /**
   * Grows or shrinks the set to puppleNum. New bitmaps are scaled to 70% half the time. The y
   * range needs mHeight − 4·mWaveHeight − bitmap height above zero, or nextInt throws. Shrinking
   * drops the oldest entries from the front.
   */
  public void setPuppleList(Drawable drawable,int puppleNum){
    List<Map<Bitmap,int[]>> list = new ArrayList<>();
    if(puppleNum >= puppleList.size()){
      list.addAll(puppleList);
      for(int i = 0;i<puppleNum - puppleList.size();i++){
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        if(random.nextBoolean()){
          Matrix matrix = new Matrix();
          matrix.postScale(0.7f,0.7f);
          bitmap = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(),bitmap.getHeight(),matrix, true);
        }
        int x = this.random.nextInt((int) mWidth);
        int y = this.random.nextInt((int) this.mHeight -(int)mWaveHeight * 4 - bitmap.getHeight()) + (int)this.mWaveHeight * 2;
        Map<Bitmap,int[]> map =new HashMap<>();
        map.put(bitmap,new int[]{x,y});
        list.add(map);
      }
      puppleList.clear();
      puppleList.addAll(list);
    }else{
      list.addAll(puppleList);
      List<Map<Bitmap,int[]>> removeList = new ArrayList<>();
      for(int i = 0;i<puppleList.size() - puppleNum;i++){
        removeList.add(puppleList.get(i));
      }
      list.removeAll(removeList);
      puppleList.clear();
      puppleList.addAll(list);
    }
  }

  /**
   * Swaps every bitmap for one shared 70% copy of the drawable, keeping each position array.
   */
  public void changePupple(Drawable drawable){
    if(puppleList != null){
      List<Map<Bitmap,int[]>> list = new ArrayList<>();
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      Matrix matrix = new Matrix();
      matrix.postScale(0.7f,0.7f);
      bitmap =  Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix, true);

      for(int i = 0;i<puppleList.size();i++){
        for (Map.Entry<Bitmap,int[]> map : puppleList.get(i).entrySet()){
          Map<Bitmap,int[]> newMap = new HashMap<>();
          newMap.put(bitmap,map.getValue());
          list.add(newMap);
        }
      }
      puppleList.clear();
      puppleList.addAll(list);
    }
  }



  /**
   * Stops the timer so no task keeps running for a detached view.
   */
  @Override protected void onDetachedFromWindow(){
    super.onDetachedFromWindow();

    end();
  }

}
