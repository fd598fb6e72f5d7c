/*
 * Value holder linking an event type and a bind target to the condition run when that event fires;
 * BaseView compares type with "click", "longClick" or the name passed to trigger.
 */
package com.garrevan.view.domain;

/**
 * 控件的事件监听：事件类型(click、change、up、init…)、绑定对象及事件发生时执行的条件。
 */
public class Listener {
	private String type;
	private String bind;
	private Condition condition;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBind() {
		return bind;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
