/*
 * Wraps a NumberScroller widget and turns string attributes into its typed settings. Each setter
 * stores its string unless init is set, and pushes the value to the widget right away. show()
 * sizes the scroller from w and h, applies the stored attributes and the initial value, and then
 * redraws once. Touch callbacks write the reported progress into operaValue just before running
 * each matching listener condition, so getValue returns the position those conditions see.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.NumberScroller;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

public class NumberScrollerView extends BaseView {

	/**
	 * Attribute values are kept as strings until show() parses them. Numeric ones go through
	 * Integer.parseInt or Float.parseFloat, and the boolean ones take effect only for exactly
	 * "true" or "false".
	 */
	private String touchable;
	private String isPointerVisible;
	private String pointerHeight;
	private String pointerWidth;
	private String isEnlarge;
	private String pointer;
	private String step1;
	private String step2;
	private String step3;
	private String length;
	private String focusSize;
	private String focusColor;
    private String lineColor;
    private String lineWidth;
    private String lineHeight;
	
    public NumberScrollerView(Context context) {
    	super(context);
        // Every method below casts view back to NumberScroller, so view must keep this type.
        view = new NumberScroller(context);
        view.setId(viewId);
    }
    
    @Override
    public void setValue(String value, boolean init) {
    	super.setValue(value, init);
    	// Only values that pass isDecimal reach the widget; any other value is still stored by the
    	// super call but leaves the progress unchanged.
    	if(CommonUtils.isDecimal(value)) {
			((NumberScroller) view).setProgress(Integer.parseInt(value));
    	}
    }
    
    @Override
    public void setMin(String min, boolean init) {
    	super.setMin(min, init);
    	if(CommonUtils.isDecimal(min)) {
			((NumberScroller) view).setMin(Integer.parseInt(min));
    	}
    }
    
    @Override
    public void setMax(String max, boolean init) {
    	super.setMax(max, init);
    	if(CommonUtils.isDecimal(max)) {
			((NumberScroller) view).setMax(Integer.parseInt(max));
    	}
    }
    
    @Override
    public void setEnable(String enable, boolean init) {
    	super.setEnable(enable, init);
    	// Enable maps onto the scroller's touchable flag; a string other than "true" or "false"
    	// leaves the flag as it was.
    	if(!TextUtils.isEmpty(enable))
	    	if("true".equals(enable))
	    		((NumberScroller) view).setTouchable(true);
	    	else if("false".equals(enable))
	    		((NumberScroller) view).setTouchable(false);
    }
    
    public void setFocusColor(String focusColor, boolean init) {
		// With init set, the value is pushed to the widget but not stored, so a later show() will
		// not re-apply it; otherwise show() applies it again.
		if(!init)
			this.focusColor = focusColor;
    	// refreshView follows each change so it appears without waiting for show().
    	if(!TextUtils.isEmpty(focusColor)) {
			((NumberScroller) view).setFocusColor(focusColor);
			((NumberScroller) view).refreshView();
    	}
    }
    
    public void setPointerVisible(String pointerVisible, boolean init) {
		if(!init)
			this.isPointerVisible = pointerVisible;
    	if(!TextUtils.isEmpty(pointerVisible)) {
	    	if("true".equals(pointerVisible))
	    		((NumberScroller) view).setPointerVisible(true);
	    	else if("false".equals(pointerVisible))
	    		((NumberScroller) view).setPointerVisible(false);
			((NumberScroller) view).refreshView();
    	}
    }
    
    public void setEnlarge(String enlarge, boolean init) {
		if(!init)
			this.isEnlarge = enlarge;
    	if(!TextUtils.isEmpty(enlarge)) {
	    	if("true".equals(enlarge))
	    		((NumberScroller) view).setEnlarge(true);
	    	else if("false".equals(enlarge))
	    		((NumberScroller) view).setEnlarge(false);
			((NumberScroller) view).refreshView();
    	}
    }
    
	@Override
	public String getValue() {
		// Returns the progress last reported by a touch callback, or the value set in show(); it
		// is not read back from the scroller.
		return operaValue;
	}
	
	@Override
	public void setEventListener() {
		((NumberScroller) view).setOnViewChangedListener(new NumberScroller.OnViewChangedListener() {
			
			@Override
			public void onStopTrackingTouch(int touchProgress) {
				if(listeners != null) {
    				for(Listener listener : listeners) {
    					// operaValue changes only when an "up" listener exists, just before its
    					// condition runs. With no "up" listener, releasing the touch leaves
    					// getValue unchanged.
    					if(listener.getType().equals("up")) {
    						operaValue = String.valueOf(touchProgress);
    						DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
    					}
    				}
				}
			}
			
			@Override
			public void onProgressTrackingTouch(int trackingProgress) {
	            if (null != listeners) {
	                for (Listener listener : listeners) {
	                    // Same pattern for "move": each matching condition sees the in-progress
	                    // position.
	                    if (listener.getType().equals("move")) {
	                        operaValue = String.valueOf(trackingProgress);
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
        NumberScroller numberScroller = ((NumberScroller) view);
		// init with the rounded width and height comes first, so the setters below act on a sized
		// scroller.
		numberScroller.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(h));
		if(!TextUtils.isEmpty(max))
			numberScroller.setMax(Integer.parseInt(max));
		if(!TextUtils.isEmpty(min))
			numberScroller.setMin(Integer.parseInt(min));
		if(!TextUtils.isEmpty(step1))
			numberScroller.setVelocityStep1(Integer.parseInt(step1));
		if(!TextUtils.isEmpty(step2))
			numberScroller.setVelocityStep2(Integer.parseInt(step2));
		if(!TextUtils.isEmpty(step3))
			numberScroller.setVelocityStep3(Integer.parseInt(step3));
		if(!TextUtils.isEmpty(length))
			numberScroller.setLength(Integer.parseInt(length));
		// size is applied only when it differs from -100000.
		if(size != -100000)
			numberScroller.setTextSize((int) size);
		if(!TextUtils.isEmpty(focusSize)) {
			// focusSize is scaled by xmlContainer before it is truncated to int, unlike size,
			// which is passed unscaled.
			int size = (int) xmlContainer.scaleSize(focusSize);
			numberScroller.setTextFocusSize(size);
		}
		if(!TextUtils.isEmpty(color))
			numberScroller.setColor(color); 
		if(!TextUtils.isEmpty(focusColor))
			numberScroller.setFocusColor(focusColor);	
		if(!TextUtils.isEmpty(lineColor))
			numberScroller.setLineColor(lineColor);
		if(!TextUtils.isEmpty(lineWidth))
			numberScroller.setLineWidth(Integer.parseInt(lineWidth));
		if(!TextUtils.isEmpty(lineHeight))
			numberScroller.setLineHeight(Integer.parseInt(lineHeight));

		if(!TextUtils.isEmpty(pointerWidth))
			numberScroller.setPointerWidth(Float.parseFloat(pointerWidth));
		if(!TextUtils.isEmpty(pointerHeight)) {
		}
		if(!TextUtils.isEmpty(pointer))
			numberScroller.setPointerImg(loadImg(pointer));
		if(!TextUtils.isEmpty(enable))
	    	if("true".equals(enable))
	    		numberScroller.setTouchable(true);
	    	else if("false".equals(enable))
	    		numberScroller.setTouchable(false);
		// touchable is applied after enable, so when both are set, touchable decides the final
		// state.
		if(!TextUtils.isEmpty(touchable))
	    	if("true".equals(touchable))
	    		numberScroller.setTouchable(true);
	    	else if("false".equals(touchable))
	    		numberScroller.setTouchable(false);
		if(!TextUtils.isEmpty(isPointerVisible))
	    	if("true".equals(isPointerVisible))
	    		numberScroller.setPointerVisible(true);
	    	else if("false".equals(isPointerVisible))
	    		numberScroller.setPointerVisible(false);
		if(!TextUtils.isEmpty(isEnlarge))
	    	if("true".equals(isEnlarge))
	    		numberScroller.setEnlarge(true);
	    	else if("false".equals(isEnlarge))
	    		numberScroller.setEnlarge(false);
		// The progress is set after min and max, so it lands in the final range. operaValue then
		// starts from the raw value string, even when that string is empty.
		if(!TextUtils.isEmpty(value))
			numberScroller.setProgress(Integer.parseInt(value));
		operaValue = value;
		// A single refreshView redraws with every setting above applied.
		numberScroller.refreshView();
    }
    
}
