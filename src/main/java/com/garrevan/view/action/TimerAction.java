/*
 * Runs a counting loop on a java.util.Timer. Each period the loop variable moves by step and the
 * condition runs; once the variable reaches end, the end condition runs and the timer stops.
 * perform seeds var, step and end and starts the timer, and a second perform while it runs only
 * re-seeds the values. clear cancels the loop early, and a partial wake lock is held while it
 * runs.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.os.PowerManager;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ExpressionUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerAction extends BaseAction {
	private Context context;
	private static final String TAG = TimerAction.class.getSimpleName();
	private String interval = "1";
	private String var = null;
	private String step = null;
	private String end = null;
	/**
	 * These defaults stay when step or end are not decimal strings; var must evaluate to a decimal
	 * or perform fails.
	 */
	private long intVar = 1;
	private int intStep = 1;
	private long intEnd = 0;
	//循环条件
	private Condition condition = null;
	//循环结束
	private Condition endCondition = null;
	private Timer timer = null;
	/**
	 * Set by clear, so a tick that starts afterwards only releases the wake lock instead of
	 * running the loop body.
	 */
	private volatile boolean stop = false;
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public boolean perform(final XmlViewContainer container, Context context, Object... args) {
		
		if (var != null) {
			if (timer != null) {
				Logger.e(TAG, "Timer 正在执行中.");
				if (!initValue(container)) {
					return false;
				}
			} else {
				if (!initValue(container)) {
					return false;
				}
			}
			this.context = context;
			// interval is in seconds. The first tick runs at once and later ones every interval
			// seconds, so "2" gives a period of 2000 ms.
			final int time = Integer.parseInt(interval);
			//循环开始
			if (timer == null) {
				timer = new Timer();
				stop = false;
				// context was stored just above because acquireWakeLock does nothing without it.
				acquireWakeLock();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if(stop) {
							//运行中被清除，取消所有任务
							releaseWakeLock();
						}else{
							//将判断循环结束放到开始循环，如果开始即达到结束条件则会立即执行一次Task之后再结束
							 if(intVar == intEnd){
								//执行条件
								 releaseWakeLock();
									
								DeviceViewHelper.runCondition(container, condition, new Object[0]);
								//循环停止
								synchronized (TimerAction.this) {
									if(timer != null){
										timer.cancel();
										timer = null;
									}
								}
								
							}else{
								// Reaching or passing end in the direction of step stops the loop. With var 0, step 1
								// and end 3, condition runs three times, then endCondition.
								intVar += intStep;
								//执行条件
								DeviceViewHelper.runCondition(container, condition, new Object[0]);
								//如果执行条件后满足了退出条件，则执行结束条件表达式且停止循环
								if(intStep > 0 ? intVar >= intEnd : intStep < 0 ? intVar <= intEnd : intVar == intEnd){
									releaseWakeLock();
									
									//执行结束条件
									DeviceViewHelper.runCondition(container, endCondition, new Object[0]);
									
									synchronized (TimerAction.this) {
										if(timer != null)
											timer.cancel();
										timer = null;
									}
									Logger.e(TAG, "Timer因为时间到而销毁.");
								}	
							}
						}


					}
				}, 0, time * 1000);
			}
			return true;
		}
		return false;
	}

	/**
	 * var is evaluated as an expression with no decimals, rounding down. step and end are literal
	 * strings and keep their previous values when they are not decimal.
	 */
	private boolean initValue(final XmlViewContainer container) {
		Logger.i(TAG, "Init timer value.");
		String strVar = ExpressionUtils.evaluateExpression(container, var, 0, "down");
		if (strVar == null || !CommonUtils.isDecimal(strVar)) {
			Logger.e(TAG, "timer 参数 var=" + var + "格式错误");
			return false;
		} else {
			intVar = Long.parseLong(strVar);
			if (step != null && CommonUtils.isDecimal(step))
				intStep = Integer.parseInt(step);
			if (end != null && CommonUtils.isDecimal(end))
				intEnd = Long.parseLong(end);
		}
		return true;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setEndCondition(Condition condition) {
		this.endCondition = condition;
	}

	@Override
	public String getValue() {
		//获取当前循环变量的值
		return String.valueOf(intVar);
	}

	public boolean isRunning() {
		return (timer != null);
	}

	/**
	 * TimerAction 为有始有终的循环操作，清除时即销毁计时器
	 */
	@Override
	public synchronized void clear() {
		if (timer != null) {
			releaseWakeLock();
			timer.cancel();
			timer = null;
			stop = true;
			Logger.e(TAG, "Timer " + name + "销毁.");
		}
	}
	
	private synchronized void acquireWakeLock()
	{
		if (null == wakeLock&&context!=null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The lock is created and acquired only once and is kept until releaseWakeLock runs.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "PostLocationService");
			if (null != wakeLock)
			{
				wakeLock.acquire();
			}
		}
	}
	
	private synchronized void releaseWakeLock()
	{
		if (null != wakeLock)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}
	
}
