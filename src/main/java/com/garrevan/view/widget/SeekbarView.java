/*
 * Wraps a custom Seekbar widget in the BaseView framework, keeping its settings as strings that
 * show() parses and pushes into the Seekbar in one pass, ending with a single refreshView. Setters
 * such as setColor, setBkImg, setShowTag and setPointer apply one change at once and redraw.
 * setShowTag and setPointer only store the string when isdynamic is false, so a dynamic update
 * changes the display without changing what show() would reapply. The touch callbacks from
 * setEventListener copy the Seekbar's progress into operaValue before running listener conditions,
 * so getValue reports the latest position. Comma-separated color strings become int arrays for the
 * track and progress colors.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.Seekbar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

public class SeekbarView extends BaseView
{

    private String  mode;      //离散类型控件的样式
    private String  showTag;   //是否显示标签（设定的值），取值:“true”,“false”
    private String  showColor; //是否显示进度
    private String  pointer;   // 游标图片
    private String  tagImg;    // 标签背景图片
    private String  tagHeight; //文字标签高
    private String  tagWidth;  //文字标签宽
    private String  pointerHeight; //滑块高
    private String  pointerWidth;  //滑块宽
    private String  moveMax;   //可滑动最大值，不设置时取max
    private String  moveMin;   //可滑动最小值，不设置时取min
    private String  mark;      //刻度标签
    private String  markWidth;    //刻度宽
    private String  markHeight;   //刻度高
    private String progressHeight;     //进度条高
    /**
     * Passed unchanged to Seekbar.setTag, both by setTag and again on every show().
     */
    private String tag; //对应的标签数组值
    
    /**
     * Builds the Seekbar and gives it this view's id. The default step of "1" gives show() a step
     * to parse when none is configured.
     */
    public SeekbarView(Context context) {
        super(context);
        view = new Seekbar(context);
        view.setId(viewId);
        step = "1";
        ((Seekbar)view).refreshView();
    }

    /**
     * Strings rejected by CommonUtils.isDecimal are ignored entirely, so neither the stored value
     * nor the bar changes. For example, "12.5" moves the bar to 12.5, while "abc" does nothing.
     */
    @Override
    public void setValue(String value, boolean isdynamic) {
        if(CommonUtils.isDecimal(value)) {
            super.setValue(value, isdynamic);
            if(CommonUtils.isDecimal(value)) {
                ((Seekbar)view).setProgress(Float.parseFloat(value));
            }
        }
    }
    
    /**
     * Returns operaValue rather than value. show() seeds it from value, and each touch callback
     * overwrites it with the Seekbar's current progress.
     */
    @Override
    public String getValue() {
        return operaValue;
    }
    
    /**
     * Only the exact strings "true" and "false" change whether the bar reacts to touch. Any other
     * non-empty text goes to the superclass but leaves the Seekbar as it was.
     */
    @Override
    public void setEnable(String flag, boolean isdynamic){
        super.setEnable(flag, isdynamic);
        if(!TextUtils.isEmpty(flag)) {
            if("true".equals(flag)) {
                ((Seekbar)view).setTouchable(true);
            } else if("false".equals(flag)) {
                ((Seekbar)view).setTouchable(false);
            }
        }
    }
    
    /**
     * Redraws only for non-empty input. "true" and "false" switch the tag, and any other non-empty
     * text just triggers a redraw.
     */
    public void setShowTag(String showTag, boolean isdynamic){
        if(! isdynamic) {
            this.showTag = showTag;
        }
        if(!TextUtils.isEmpty(showTag)) {
            if("true".equals(showTag)) {
                ((Seekbar)view).setShowTag(true);
            } else if("false".equals(showTag)) {
                ((Seekbar)view).setShowTag(false);
            }
            ((Seekbar)view).refreshView();
        }    
    }
    
    /**
     * An empty or null name skips both loading and redraw, so the current thumb image stays.
     */
    public void setPointer(String pointer, boolean isdynamic){  
        if(! isdynamic) {
            this.pointer = pointer;
        }
        if(!TextUtils.isEmpty(pointer)){
            ((Seekbar)view).setThumbImg(loadImg(pointer));
        
            ((Seekbar)view).refreshView();
        }
    }
    
    /**
     * Parses a comma-separated color list into the track colors. A single color such as "#FF0000"
     * is doubled into a two-entry array, while "#FF0000,#0000FF" keeps both in order. This method
     * neither calls super nor updates the bkImg field. Color.parseColor throws
     * IllegalArgumentException on any entry it cannot parse.
     */
    @Override
    public void setBkImg(String bkImg, boolean isdynamic){
        if(!TextUtils.isEmpty(bkImg)) {
            String[] colors = null;
            colors = bkImg.split(",");
            if(colors.length == 1){
                // Duplicating the one color means the array passed on always has at least two
                // entries.
                int[] color = new int[] {Color.parseColor(colors[0]), Color.parseColor(colors[0])};
                ((Seekbar)view).setBottomColor(color);
            } else if(colors.length >= 2){
                int[] color = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    color[i] = Color.parseColor(colors[i]);
                }
                ((Seekbar)view).setBottomColor(color);
            }
            ((Seekbar)view).refreshView();
        }
    }
    
    /**
     * Uses the same parsing as setBkImg, but for the progress part of the bar, and calls
     * super.setColor first.
     */
    @Override
    public void setColor(String color,boolean isdynamic){
        super.setColor(color, isdynamic);
        if(!TextUtils.isEmpty(color)) {
            String[] colors = null;
            colors = color.split(",");
            if(colors.length == 1){
                int[] color2 = new int[] {Color.parseColor(colors[0]), Color.parseColor(colors[0])};
                ((Seekbar)view).setProgressColor(color2);
            } else if(colors.length >= 2){
                int[] color2 = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    color2[i] = Color.parseColor(colors[i]);
                }
                ((Seekbar)view).setProgressColor(color2);
            }
            ((Seekbar)view).refreshView();
        }
    }
    
    /**
     * The Seekbar is updated before super.setMin. A NumberFormatException from parsing therefore
     * skips the superclass call as well; the exception is printed and swallowed.
     */
    @Override
    public void setMin(String min, boolean isdynamic){
        try {
            if(!TextUtils.isEmpty(min)){
                ((Seekbar)view).setMinData(Float.parseFloat(min));
            }
            super.setMin(min, isdynamic);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same order as setMin: an unparseable max leaves both the Seekbar and the superclass call
     * untouched.
     */
    @Override
    public void setMax(String max,boolean isdynamic) {
        try {
            if(!TextUtils.isEmpty(max)) {
                ((Seekbar)view).setMaxData(Float.parseFloat(max));
            }
            super.setMax(max,isdynamic);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * super runs first and the parse is not wrapped in a try. A non-integer step such as "0.5"
     * reaches super and then throws NumberFormatException to the caller.
     */
    @Override
    public void setStep(String step,boolean isdynamic){
        super.setStep(step, isdynamic);
        if(!TextUtils.isEmpty(step)){
            ((Seekbar)view).setStep(Integer.parseInt(step));
        }
    }
    
    /**
     * Maps Seekbar events to listener types: releasing the bar runs "up", touching it runs "move",
     * and each progress change runs "move" or "change". A "move" listener therefore fires on touch
     * start and on every change. getType() is dereferenced directly, so each listener needs a
     * non-null type.
     */
    @Override
    public void setEventListener() {
        ((Seekbar)view).setOnLinearProgressChangeListener(new Seekbar.OnLinearProgressChangeListener() {
            
            @Override
            public void onStopTrackingTouch(Seekbar seekBar, int progress) {
                if(listeners !=null){
                    for(Listener me持继 :listeners){
                        if(me持继.getType().equals("up")){
                            // Refreshed before the condition runs, so the condition sees the live
                            // position through getValue.
                            operaValue = String.valueOf(seekBar.getProgress());
                            DeviceViewHelper.runCondition(xmlContainer,me持继.getCondition());
                        }
                      }
                   }
            }
            
            @Override
            public void onStartTrackingTouch(Seekbar seekBar, int progress) {
                if(listeners !=null){
                    for(Listener me持继 :listeners){
                        if(me持继.getType().equals("move")){
                            operaValue = String.valueOf(seekBar.getProgress());
                            DeviceViewHelper.runCondition(xmlContainer,me持继.getCondition());
                        }
                      }
                   }
            }
            
            @Override
            public void onProgressChanged(Seekbar seekBar, int progress) {
                if(listeners != null){
                    for(Listener me持继 : listeners){
                        if(me持继.getType().equals("move") || me持继.getType().equals("change")){
                            operaValue = String.valueOf(seekBar.getProgress());
                            DeviceViewHelper.runCondition(xmlContainer,me持继.getCondition());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void show() {
        // 背景色由本控件自行设置，不交给父类处理
        String bkimg = bkImg;
        // Clearing bkImg around super.show() stops the base class from treating the color list as
        // a view background. The field is restored right after, so the code below and later calls
        // still see it.
        bkImg = null;
        super.show();
        bkImg = bkimg;
        // Every setting below is only pushed into the Seekbar; one refreshView at the end draws
        // them all.
        Seekbar seekBar = ((Seekbar)view);
        
            if(!TextUtils.isEmpty(bkImg)){
                String[] colors = null;
                colors = bkImg.split(",");
                if(colors.length == 1){
                    int[] color = new int[] {Color.parseColor(colors[0]), Color.parseColor(colors[0])};
                    seekBar.setBottomColor(color);
                } else if(colors.length >= 2){
                    int[] color = new int[colors.length];
                    for (int i = 0; i < colors.length; i++) {
                        color[i] = Color.parseColor(colors[i]);
                    }
                    seekBar.setBottomColor(color);
                }
            }
            // This reads the color field; inside the branches the local int arrays named color
            // shadow it.
            if(!TextUtils.isEmpty(color)){
                String[] colors =null;
                colors = color.split(",");
                if(colors.length == 1){
                    int[] color = new int[] {Color.parseColor(colors[0]), Color.parseColor(colors[0])};
                    seekBar.setProgressColor(color);
                } else if(colors.length >= 2){
                    int[] color = new int[colors.length];
                    for (int i = 0; i < colors.length; i++) {
                        color[i] = Color.parseColor(colors[i]);
                    }
                    seekBar.setProgressColor(color);
                }
            }
            if(!TextUtils.isEmpty(showColor)){
                seekBar.setShowProgress(Boolean.parseBoolean(showColor));
            }
            // max, min and step share one try, so a bad max skips min and step, but the rest of
            // show() still runs.
            try {
                if(!TextUtils.isEmpty(max)){
                    seekBar.setMaxData(Float.parseFloat(max));
                }
                if(!TextUtils.isEmpty(min)){
                    seekBar.setMinData(Float.parseFloat(min));
                }
                if(!TextUtils.isEmpty(step)){
                    seekBar.setStep(Integer.parseInt(step));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(pointer)){
                seekBar.setThumbImg(loadImg(pointer));
            }
            if(!TextUtils.isEmpty(pointerWidth)){
                // scaleSize turns the configured size string into the container's scaled pixel
                // size.
                seekBar.setmThumbWidth(xmlContainer.scaleSize(pointerWidth));
            }
            if(!TextUtils.isEmpty(pointerHeight)){
                seekBar.setmThumbHeight(xmlContainer.scaleSize(pointerHeight));
            }
            if(!TextUtils.isEmpty(tagImg)){
                seekBar.setTagImg(loadImg(tagImg));
            }
            if(!TextUtils.isEmpty(tagWidth)){
                seekBar.setTagWidth(xmlContainer.scaleSize(tagWidth));
            }
            if(!TextUtils.isEmpty(tagHeight)){
                seekBar.setTagHeight(xmlContainer.scaleSize(tagHeight));
            }
            // With one entry, the whole string is the only mark drawable and the second is null.
            // With two or more, the first two entries are used and any others are ignored.
            if(mark !=null){
                String[] mark2 = mark.split(",");
                if(mark2.length==1){
                    seekBar.setMark(ImageFileHelper.loadDrawableForProduct(xmlContainer.getPageInfo(), mark),null);
                }else if(mark2.length >= 2){
                    seekBar.setMark(ImageFileHelper.loadDrawableForProduct(xmlContainer.getPageInfo(), mark2[0]),ImageFileHelper.loadDrawableForProduct(xmlContainer.getPageInfo(), mark2[1]));
                    
                }
            }
            
            // A missing width is sent as 0 rather than left alone, so each show() resets it; the
            // same holds for height below.
            if(markWidth==null){
                seekBar.setMarkWidth(0);
            }else{
                seekBar.setMarkWidth((int)xmlContainer.scaleSize(markWidth));
            }
            if(markHeight==null){
                seekBar.setMarkHeight(0);
            }else{
                seekBar.setMarkHeight((int)xmlContainer.scaleSize(markHeight));
            }
            
            if(!TextUtils.isEmpty(progressHeight)){
                seekBar.setmProgressHeight(xmlContainer.scaleSize(progressHeight));
            }
            
            // mode and value are applied only after max, min and step have been pushed to the
            // Seekbar.
            try {
                if(!TextUtils.isEmpty(mode)){
                    seekBar.setMode(Integer.parseInt(mode));
                }
                if(!TextUtils.isEmpty(value)){
                    seekBar.setProgress(Float.parseFloat(value));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(showTag)){
                if("true".equals(showTag)) {
                    seekBar.setShowTag(true);
                } else if("false".equals(showTag)) {
                    seekBar.setShowTag(false);
                }
            }
            // Applied only when size differs from -100000.0F, rounded to an int.
            if(size!=-100000.0F){
                seekBar.setTagTextSize(CommonUtils.roundToInt(size));
            }
            if(!TextUtils.isEmpty(enable)){
                if("true".equals(enable)) {
                    seekBar.setTouchable(true);
                } else if("false".equals(enable)) {
                    seekBar.setTouchable(false);
                }
            }
            if(tag!=null){
                seekBar.setTag(tag);
            }
            // Falls back to max only when moveMax fails CommonUtils.isDigitsOnly. For example, if
            // moveMax fails and max is "100", the limit becomes 100. If neither passes, no limit
            // is set here; the min side below works the same way.
            if (CommonUtils.isDigitsOnly(moveMax)) {
                ((Seekbar)view).setMoveMax(Integer.parseInt(moveMax));
            } else if (CommonUtils.isDigitsOnly(max)){
                ((Seekbar)view).setMoveMax(Integer.parseInt(max));
            }
            
            if (CommonUtils.isDigitsOnly(moveMin)) {
                ((Seekbar)view).setMoveMin(Integer.parseInt(moveMin));
            } else if (CommonUtils.isDigitsOnly(min)){
                ((Seekbar)view).setMoveMin(Integer.parseInt(min));
            }
            // Resets operaValue to the configured value, so getValue returns it until the user
            // moves the bar.
            operaValue = value;
            seekBar.refreshView();
    }

    /**
     * Stored so that a later show() applies the same tag again.
     */
    public void setTag(String tag){
        this.tag = tag;
        ((Seekbar)view).setTag(tag);
        ((Seekbar)view).refreshView();
    }
    
    public String getMoveMax() {
        return moveMax;
    }

    /**
     * The string is always stored, but the Seekbar only changes when it passes isDigitsOnly.
     * show() later repeats this check, with max as the fallback.
     */
    public void setMoveMax(String moveMax) {
        this.moveMax = moveMax;
        
        if (CommonUtils.isDigitsOnly(moveMax)) {
            ((Seekbar)view).setMoveMax(Integer.parseInt(moveMax));
        }
    }

    public String getMoveMin() {
        return moveMin;
    }

    /**
     * Mirrors setMoveMax: the string is stored, and the Seekbar takes it only when it is digits
     * only.
     */
    public void setMoveMin(String moveMin) {
        this.moveMin = moveMin;
        
        if (CommonUtils.isDigitsOnly(moveMin)) {
            ((Seekbar)view).setMoveMin(Integer.parseInt(moveMin));
        }
    }
    
    /**
     * Redraws with whatever the Seekbar already holds, without reapplying the stored settings.
     */
    public void refresh(){
        ((Seekbar)view).refreshView();
    }
   
}
