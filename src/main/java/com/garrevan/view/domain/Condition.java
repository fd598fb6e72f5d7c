/*
 * A node of a condition tree, holding a type string, an expression string, the actions to run and
 * nested child conditions, so branches can be built and walked recursively.
 */
package com.garrevan.view.domain;

import com.garrevan.view.action.BaseAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件节点：类型(if/elseIf/else)、条件表达式、满足时执行的动作，以及子条件。
 */
public class Condition {
	private String type;
	private String condition;
	private List<BaseAction> actions;
	private ArrayList<Condition> conditions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public List<BaseAction> getActions() {
		return actions;
	}

	public void addAction(BaseAction action) {
		// The list is created on the first add, so getActions returns null for a condition that
		// never had an action and callers must check for null.
		if (actions == null) {
			actions = new ArrayList<BaseAction>();
		}
		actions.add(action);
	}

	public ArrayList<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(ArrayList<Condition> conditions) {
		this.conditions = conditions;
	}
}
