/*
 * Drives a WaterWave widget as a progress display with a range, a color, a wave size and floating
 * bubble images. The setters push one attribute to the widget as soon as it is valid. show() sizes
 * the widget from w and height, then applies every stored attribute and ends with refreshView.
 * Numbers are parsed as doubles and truncated to int, e.g. "42.9" becomes 42.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.WaterWave;

public class WaterWaveView extends BaseView {

	//数据处理
	private String pupple;// 气 泡
	private String puppleNum;// 气 泡 数 量
	private String waveWidth;// 水波纹大小
	private String waveHeight;

	public WaterWaveView(Context context) {
		super(context);
		view = new WaterWave(context);
		view.setId(viewId);
		
	}
	
	public void setValue(String value, boolean isInit) {
		super.setValue(value, isInit);
		// A non-numeric value is passed to BaseView but not sent to the widget.
		if(CommonUtils.isDecimal(value)){
			((WaterWave)view).setProgress((int) Double.parseDouble(value));
		}
	}
	
	public void setMin(String min, boolean isInit) {
		super.setMin(min, isInit);
		if(CommonUtils.isDecimal(min)){
			((WaterWave)view).setMin((int) Double.parseDouble(min));
		}
	}
	
	public void setMax(String max, boolean isInit) {
		super.setMax(max, isInit);
		if(CommonUtils.isDecimal(max)){
			((WaterWave)view).setMax((int) Double.parseDouble(max));
		}
	}
	
	public void setColor(String color, boolean isInit) {
		super.setColor(color, isInit);
		if(!TextUtils.isEmpty(color)){
			((WaterWave)view).setColor(color);
		}
	}
	
	public void setPuppleNum(String puppleNum, boolean isInit){
		// When isInit is true the stored count is kept and only reapplied.
		if (!isInit) {
			this.puppleNum = puppleNum;
		}
		if (!TextUtils.isEmpty(this.puppleNum) && !TextUtils.isEmpty(pupple)) {
			int num = 0;
			if (!TextUtils.isEmpty(this.puppleNum))
				num = Integer.parseInt(this.puppleNum);
			// Bubbles are rebuilt only when both an image and a count are stored, and the widget
			// is re-initialised to the current size first.
			Drawable p = loadImg(pupple);
			((WaterWave) view).init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));
			((WaterWave) view).setPuppleList(p, num);
		}
	}
	
	public void setPupple(String pupple, boolean isInit){
		if (!isInit) {
			this.pupple = pupple;
		}
		// The check and loadImg both use the argument rather than the stored field, and the loaded
		// image is handed to changePupple.
		if (!TextUtils.isEmpty(pupple) && !TextUtils.isEmpty(puppleNum)) {
			Drawable p = loadImg(pupple);
			((WaterWave) view).init(CommonUtils.roundToInt(w),CommonUtils.roundToInt(height));
			((WaterWave) view).changePupple(p);
		}
	}
	
	public String getValue(){
		return operaValue;
	}			
	
	@Override
	public void show() {
		super.show();
		final WaterWave waterWave = ((WaterWave)view);
		// The widget is initialised with the rounded size before any other setting is applied.
		waterWave.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));
		if(!TextUtils.isEmpty(max))
			waterWave.setMax((int) Double.parseDouble(max));
		
		if(!TextUtils.isEmpty(min))
			waterWave.setMin((int) Double.parseDouble(min));
		
		if(!TextUtils.isEmpty(waveWidth))
			waterWave.setmWaveWidth((int)xmlContainer.scaleSize(waveWidth));
		if(!TextUtils.isEmpty(waveHeight))
			waterWave.setmWaveHeight((int)xmlContainer.scaleSize(waveHeight));
		if(!TextUtils.isEmpty(color))
			waterWave.setColor(color);
		if(!TextUtils.isEmpty(pupple)){
			// Without a count, one bubble is shown.
			int num = 1;
			if(!TextUtils.isEmpty(puppleNum))
				num = Integer.parseInt(puppleNum);
			Drawable p = loadImg(pupple);
			waterWave.setPuppleList(p,num);
		}
		if(!TextUtils.isEmpty(value))
			waterWave.setProgress((int) Double.parseDouble(value));
		// operaValue is what getValue returns.
		operaValue = value;
		// Redraws once, after all settings are applied.
		waterWave.refreshView();
	}
}
