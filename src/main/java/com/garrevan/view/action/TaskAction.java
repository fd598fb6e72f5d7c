/*
 * Registers itself once per name as a repeating task with CirculationTask, which calls doAction on
 * each tick. Every interval ticks, the condition runs and doCount rises. clear unregisters the
 * task and runs the end condition.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.DeviceViewHelper;

public class TaskAction extends BaseAction {

	private String interval = "100";
	private int count = 0;
	private int doCount = 0;
	private Condition condition = null;
	private Condition endCondition = null;
	private XmlViewContainer container = null;


	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args) {
		this.container = container;
		
		if(!CirculationTask.instance().isTaskExists(name)){
			// Starting count at interval makes the first doAction fire. With "100", count becomes
			// 101, the condition runs, count resets to 0, and later runs come every 100 ticks.
			this.count = Integer.parseInt(interval);
			CirculationTask.instance().addTask(this);
		}		
		
		return true;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setEndCondition(Condition condition) {
		this.endCondition = condition;
	}

	public String getInterval() {
		return interval;
	}

	@Override
	public void clear() {
		count = -1;
		doCount = 0;
		CirculationTask.instance().removeTask(this);
		//此时结束循环
		DeviceViewHelper.runCondition(container, endCondition, new Object[0]);
	}

	@Override
	public String getValue() {
		return String.valueOf(doCount);
	}

	public void resetCount() {
		count = 0;
	}

	public XmlViewContainer getXmlContainer() {
		return container;
	}

	public void doAction() {
		count++;
		if (count >= Integer.parseInt(interval)) {
			count = 0;
			doCount++; 
			DeviceViewHelper.runCondition(container, condition, new Object[0]);
		}
	}
}
