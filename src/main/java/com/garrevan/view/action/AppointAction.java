/*
 * Keeps a day-long reservation bitmap per device and answers changes and queries against it.
 * perform first restores the 48-slot bitmap from a static map keyed by device id and evaluates
 * data into tempData, then branches on type. refresh rewrites one byte of the bitmap and publishes
 * the reserved ranges, del and add compute a changed copy and publish it as encoded numbers, and
 * the two time queries publish a single answer. Each result is stored in value before
 * DeviceViewHelper runs the condition.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.DeviceViewHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约的action类型action.
 *
 */
public class AppointAction extends BaseAction {
	private String data;//数据（"0_120"）
	private String type;//动作（"del"|"add"|"edit"|"refresh"|"isAppointTime"|"nextAppointTime"）
	private String index;//字节索引（1~6之间）

	/**
	 * 48 slots of 30 minutes covering one day, so slot k spans minutes k*30 to k*30+30; 1 marks a
	 * reserved slot.
	 */
	private int[] appointInts=new int[48];
    /**
     * Static, so it is shared by every instance; it is keyed by device id and holds 48
     * comma-separated digits, and only refreshBytes writes to it.
     */
    private static Map<String, String> map=new HashMap<String, String>();
    private Condition condition;
	/**
	 * data evaluated with scale 0; the branches read it as "start_end" minutes, as a single minute
	 * of day, or as a byte value.
	 */
	private String tempData;
	
    @Override
    public boolean perform(XmlViewContainer container, Context context, Object... params) {
    	// A missing type or null data returns false and leaves value and the condition untouched.
    	if(!TextUtils.isEmpty(type)&&data!=null){
			// Reloads the bitmap saved by the last refresh for this device; an entry without
			// exactly 48 parts is ignored, and the array keeps its earlier contents.
			if(map.get(container.getPageInfo().getDeviceId())!=null){
				String string=map.get(container.getPageInfo().getDeviceId());
				String[] stringStrings=string.split(",");
				if(stringStrings.length==appointInts.length){
					for(int i=0;i<stringStrings.length;i++){
						appointInts[i]=Integer.parseInt(stringStrings[i]);
					}
				}
			}
			tempData=getRealValue(container, data, "0", "down", params);
			Logger.log("", "perform tempData2: "+tempData);
			if("refresh".equals(type)){
				refreshBytes(container);
			}else if("del".equals(type)){
				// Slots from start/30 up to, but not including, end/30 are cleared in a copy, so
				// "0_120" clears slots 0 to 3. appointInts and the saved map stay unchanged, and
				// only updateValue publishes the result.
				String[] temp=tempData.split("_");
				if(temp.length==2){
					int[] bits=new int[48];
					System.arraycopy(appointInts, 0, bits, 0, 48);
					int start=Integer.valueOf(temp[0])/30;
					int end=Integer.valueOf(temp[1])/30;
					for(int i=start;i<end;i++){
						bits[i]=0;
					}
					updateValue(container, bits);
				}
			}else if("add".equals(type)){
				// Uses the same slot range as del, but any slot that is already set aborts the
				// change: value becomes "error", the condition runs, and false is returned without
				// publishing encoded values.
				String[] temp=tempData.split("_");
				if(temp.length==2){
					int[] bits=new int[48];
					System.arraycopy(appointInts, 0, bits, 0, 48);
					int start=Integer.valueOf(temp[0])/30;
					int end=Integer.valueOf(temp[1])/30;
					for(int i=start;i<end;i++){
						if(bits[i]==0){
							bits[i]=1;
						}else{
							value="error";
							DeviceViewHelper.runCondition(container, condition, new Object[]{});
							return false;
						}
					}
					updateValue(container, bits);
				}
			}else if("edit".equals(type)){
				String[] temp=tempData.split("");
				if(temp.length==2){
					int[] bits=new int[48];
					String[] temp0=temp[0].split("_");
					String[] temp1=temp[1].split("_");
					if(temp0.length==2&&temp1.length==2){
						System.arraycopy(appointInts, 0, bits, 0, 48);
						int start0=Integer.valueOf(temp0[0])/30;
						int end0=Integer.valueOf(temp0[1])/30;
						int start1=Integer.valueOf(temp1[0])/30;
						int end1=Integer.valueOf(temp1[1])/30;
						for(int i=start0;i<end0;i++){
							bits[i]=0;
						}
						for(int i=start1;i<end1;i++){
							if(bits[i]==0){
								bits[i]=1;
							}else{
								value="error";
								DeviceViewHelper.runCondition(container, condition, new Object[]{});
								return false;
							}
						}
						updateValue(container, bits);
					}
				}
			}else if("isAppointTime".equals(type)){//判断当前时间点是否在预约时间段内
				// The minute of day maps to a 30-minute slot, so 75 gives 1*2+15/30 = 2; values
				// from 0 to 1439 stay inside the array.
				int minute=Integer.parseInt(tempData);
				int index=minute/60*2+(minute%60)/30;
				if(appointInts[index]==1){
					value="true";
				}else{
					value="false";
				}
				DeviceViewHelper.runCondition(container, condition, new Object[]{});
			}
			else if("nextAppointTime".equals(type)){//计算当前或下一个预约时间段
				int minute=Integer.parseInt(tempData);
				int startIndex=minute/60*2+(minute%60)/30;
				int endIndex=startIndex;
				// Inside a reserved run, walks back to its first set slot and forward to the slot
				// after its last one. With slots 4 to 7 set and minute 150 (slot 5), this gives
				// "120_240".
				if(appointInts[startIndex]==1){//当前时间在预约时间段内
					int start=0,end=appointInts.length;
					//查找起始时间点
					for(int i=startIndex;i>=0;i--){
						if(i==0){
							if(appointInts[0]==0){
								start=i+1;
							}else{
								start=0;
							}
							break;
						}else{
							if(appointInts[i]==0){
								start=i+1;
								break;
							}
						}
					}
					//查找结束时间点
					for(int i=endIndex;i<appointInts.length;i++){
						if(i==appointInts.length-1){
							if(appointInts[appointInts.length-1]==0){
								end=appointInts.length-1;
							}else{
								end=appointInts.length;
							}
							break;
						}else{
							if(appointInts[i]==0){
								end=i;
								break;
							}
						}
					}
					value=start*30+"_"+end*30;
					Logger.log("", "value change1: "+value);
				}else{
					// Otherwise reports the next run after the current slot. A run reaching slot
					// 47 ends at 48, and if no later slot is set, start and end stay 0, giving
					// "0_0".
					boolean isFirst=false;
					int start=0,end=0;
					for(int i=endIndex;i<appointInts.length;i++){
						if(appointInts[i]==1){
							if(!isFirst){
								if(i==appointInts.length-1){//当前为最后一个时间点
									start=appointInts.length-1;
									end=appointInts.length;
									break;
								}else{
									isFirst=true;//第一次出现预约时间点
									start=i;
								}
							}
						}else if(appointInts[i]==0){
							if(isFirst){
								end=i;
								break;//预约时间段查找完毕，退出
							}
						}
					}
					if(isFirst&&end==0){//预约时间段持续到最后一个时间点
						end=appointInts.length;
					}
					value=start*30+"_"+end*30;
					Logger.log("", "value change2: "+value);
				}
				DeviceViewHelper.runCondition(container, condition, new Object[]{});
			}
			return true;
		}
    	return false;
    }
    /**
     * 用index指定的字节刷新预约位图，并生成预约时间段的JSON数组
     * @param container
     */
	private void refreshBytes(XmlViewContainer container) {
		Logger.log("", "tempData: "+tempData+" index: "+index);
		// An empty index leaves the bitmap, value and condition untouched.
		if(!TextUtils.isEmpty(index)){
			int index=Integer.parseInt(this.index);
			// tempData is narrowed to a byte, and its bits, most significant first, replace slots
			// (index-1)*8 to (index-1)*8+7. Index 2 with "240" sets slots 8 to 11 and clears 12 to
			// 15. An index outside 1 to 6 goes past the array.
			byte temp=(byte)Integer.parseInt(tempData);
			int[] tempInt=byteToBits(temp);
			for(int i=0;i<8;i++){
				appointInts[(index-1)*8+i]=tempInt[i];
			}
			// Scans from slot 0 and adds one JSON object per run of set slots; a run still open
			// after the last slot is closed at 48 below.
			JSONArray jArray=new JSONArray();
			int start=0;boolean isFirst=false;
			try {
			for(int i=0;i<appointInts.length;i++){
				if(appointInts[i]==1){
					if(!isFirst){
						if(i==appointInts.length-1){//当前为最后一个时间点
							JSONObject object=new JSONObject();
				            object.put("", (appointInts.length-1)*30);
				            object.put("", (appointInts.length)*30);
				            jArray.put(object);
						}else{//第一次出现预约时间点
							isFirst=true;
							start=i;
							Logger.log("", "start i : "+i);
						}
					}
				}else if(appointInts[i]==0){
					if(isFirst){
						JSONObject object=new JSONObject();
			            object.put("", start*30);
			            object.put("", i*30);
			            jArray.put(object);
			            Logger.log("", "end i : "+i);
						isFirst=false;//预约时间段查找完毕
					}
				}
			}
			if(isFirst){//预约时间段持续到最后一个时间点
				JSONObject object=new JSONObject();
				object.put("", start*30);
				object.put("", appointInts.length*30);
				jArray.put(object);
			}
			Logger.log("", "jArray.toString(): "+jArray.toString());
				value=jArray.toString();
				Logger.log("", "value change3: "+value);
				// Only this path saves the bitmap, so later performs for the same device start
				// from it. A JSONException skips the save, but the condition still runs.
				StringBuffer buffer=new StringBuffer();
				for(int i=0;i<appointInts.length;i++){
					buffer.append(appointInts[i]);
					buffer.append(",");
				}
				buffer.deleteCharAt(buffer.length()-1);
				map.put(container.getPageInfo().getDeviceId(), buffer.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			DeviceViewHelper.runCondition(container, condition, new Object[]{});
		}
	}
    /**
     *  将48位预约位图分成前后两段（各24位），分别转换成十进制值并执行condition
     */
    private void updateValue(XmlViewContainer container,int[] bits) {
    	if(bits.length==48){
    		int[] bits0=new int[8];
        	int[] bits1=new int[8];
        	int[] bits2=new int[8];
    		System.arraycopy(bits, 0, bits0, 0, 8);
    		System.arraycopy(bits, 8, bits1, 0, 8);
    		System.arraycopy(bits, 16, bits2, 0, 8);
    		
    		Logger.log("", "decodeBinaryString(bits0) "+decodeBinaryString(bits0));
    		for(int i=0;i<bits0.length;i++){
    			Logger.log("", "decodeBinaryString i： "+bits0[i]);
    		}
    		Logger.log("", "decodeBinaryString(bits1) "+decodeBinaryString(bits1));
    		Logger.log("", "decodeBinaryString(bits2) "+decodeBinaryString(bits2));
    		// Example: first byte 11110000 followed by two zero bytes gives 240*16777216+85 =
    		// 4026531925. The condition runs once per half, each time after value has been
    		// replaced.
    		long time=decodeBinaryString(bits0)*16777216L+
    				decodeBinaryString(bits1)*65536L+
    				decodeBinaryString(bits2)*256L+85;
    		value=time+"";
    		Logger.log("", "value change before 12: "+value);
			DeviceViewHelper.runCondition(container, condition, new Object[]{});
			
			int[] bits3=new int[8];
        	int[] bits4=new int[8];
        	int[] bits5=new int[8];
    		System.arraycopy(bits, 24, bits3, 0, 8);
    		System.arraycopy(bits, 32, bits4, 0, 8);
    		System.arraycopy(bits, 40, bits5, 0, 8);
    		long time1=decodeBinaryString(bits3)*16777216L+
    				decodeBinaryString(bits4)*65536L+
    				decodeBinaryString(bits5)*256L+170;
    		value=time1+"";
    		Logger.log("", "value change after 12: "+value);
			DeviceViewHelper.runCondition(container, condition, new Object[]{});
    	}
	}
    /**
     * byte--->long
     */
	private long bytesToLong(byte[] bytes){  
		return (0L<<64)+((bytes[0]&0xFF)<<24)
				+((bytes[1]&0xFF)<<16)
				+((bytes[2]&0xFF)<<8)
				+((bytes[3]&0xFF)<<0);
	}  
	/**
	 * byte--->bits[8]
	 */
	private int[] byteToBits(byte b){
		// bits[0] holds the most significant bit, so 0xF0 (-16 as a byte) gives 1,1,1,1,0,0,0,0.
		int bits[]=new int[8];
		for(int i=7;i>=0;i--)
			bits[bits.length-i-1]=(b>>i)&1;
		return bits;
	}
	/**
	 * 将一个二进制位数组 转换为十进制数字
	 * 
	 * 例如:二进制位为00001001,则返回的10进制数字为9
	 */
    private long decodeBinaryString(int[] n) {
        // n[0] carries the highest weight. Math.pow returns a double, and the compound assignment
        // narrows the sum back to long.
        long result = 0;
        for (int i = 0; i < n.length; i++) {
            result += n[n.length-1-i]*Math.pow(2, i);
    		Logger.log("", "result: "+result);
        }
		Logger.log("", "result All: "+result);
        return result;
    }
    public void setCondition(Condition condition) {
		this.condition = condition;
	}
    
    /**
     * Logs the current result, then returns the inherited value unchanged.
     */
    @Override
    public String getValue() {
    	Logger.log("", "getValue: "+value);
    	return super.getValue();
    }
}
