/*
 * Turns the DOM elements of a view description into action, condition, dvid and listener objects.
 * parseDvidMap and parseListeners walk their node's element children and pass each dvid or
 * listener element to parseCondition. parseCondition groups if/elseIf/else branches and plain
 * action elements into a Condition tree. parseAction builds each action by reflection from its tag
 * name and recurses back into parseCondition or parseCallbackCondition for nested content. One
 * caller-supplied action list is passed through the whole recursion and collects the actions of
 * the tag kinds that parseAction registers.
 */
package com.garrevan.view.util;

import com.garrevan.base.util.Logger;
import com.garrevan.view.action.AppointAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.DatabaseOperAction;
import com.garrevan.view.action.HttpRequestAction;
import com.garrevan.view.action.SendAction;
import com.garrevan.view.action.SendIRAction;
import com.garrevan.view.action.TaskAction;
import com.garrevan.view.action.TimerAction;
import com.garrevan.view.action.WeatherAction;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.domain.Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionXmlParser {

	/**
	 * Log tag used when a class lookup or instantiation fails.
	 */
	public static final String TAG = ActionXmlParser.class.getSimpleName();
	
	/**
	 * 包名com.garrevan.view.action,  action name, ex:send, var
	 */
	public static Class<?> loadActionClass(String pack, String action, String suffix) {
		Class<?> clazz = null;
		StringBuilder name = new StringBuilder(action);
		// Only the first character is upper-cased before the suffix is appended, so pack
		// "com.garrevan.view.action", action "send" and suffix "Action" give
		// com.garrevan.view.action.SendAction. The action name must be non-empty because charAt(0)
		// is read.
		name.replace(0, 1, String.valueOf(name.charAt(0)).toUpperCase(Locale.getDefault()));
		name.append(suffix);
		try {
			clazz = Class.forName(pack+"."+name.toString());
		} catch (ClassNotFoundException e) {
			// A missing class is only logged, and null is returned, so callers must check the
			// result.
			Logger.d(TAG, name.toString()+"在" + pack + "下未找到");
		}
		return clazz;
	}
	
	
	/**
	 * Returns null when the node has no branch or action children. Otherwise it returns either a
	 * single plain action group or a wrapper whose child conditions are the branches and groups in
	 * document order.
	 */
	public static Condition parseCondition(Node node, List<BaseAction> actionList) {
		NodeList childs = node.getChildNodes();
		Condition conditionParent = null;
		Condition condition = null;
		// Records whether the last element handled was a branch (true) or a plain action (false);
		// only that last state decides whether a lone entry is unwrapped.
		boolean flag = true;
		Node childNode = null;
		ArrayList<Condition> conditions = null;
		for(int i=0; i<childs.getLength(); i++) {
			childNode = childs.item(i);
			if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = childNode.getNodeName();
			if(name.equals("if") || name.equals("elseIf") || name.equals("else")) {
				// Resetting the group here means actions that follow a branch start a new plain
				// Condition instead of joining the group that came before it.
				condition = null;
				NamedNodeMap conditionAttrs = childNode.getAttributes();
				conditionParent = parseCondition(childNode, actionList);
				if(conditionParent != null)
					conditionParent.setType(childNode.getNodeName());
				if(conditionAttrs != null) {
					Node conditionNode = conditionAttrs.getNamedItem("condition");
					if(conditionNode != null && conditionParent != null)
						conditionParent.setCondition(conditionNode.getNodeValue());
					flag = true;
				}
				if(conditions == null)
					conditions = new ArrayList<Condition>();
				// An empty branch parses to null, and that null is still added as an entry.
				conditions.add(conditionParent);
			} else if(name.equals("callback")) {
				// Callback content belongs to the enclosing action and is read by
				// parseCallbackCondition, so it is kept out of this tree.
				continue;
			} else {
				// Consecutive action elements share one plain Condition. For example,
				// <send/><send/> gives one Condition holding two actions.
				if(condition == null) {
					condition = new Condition();
					if(conditions == null)
						conditions = new ArrayList<Condition>();
					conditions.add(condition);
				}
				BaseAction action = parseAction(childNode, actionList);
				if(action != null) {
					condition.addAction(action);
				}
				flag = false;
			}
		}
		if(conditions == null || conditions.size() == 0)
			return null;
		// For example, <send/> alone returns its group directly, but a single <if> has flag true
		// and is still wrapped, as is <if/><send/>, which has two entries.
		if(conditions.size() == 1 && !flag) //只有动作没有条件
			return conditions.get(0);
		else if(conditions.size() > 0) {
			condition = new Condition();
			condition.setConditions(conditions);
		}
		return condition;
	}
	
	/**
	 * Instantiates the action class named by the tag, attaches nested conditions by tag kind, and
	 * then copies every XML attribute onto the action.
	 */
	private static BaseAction parseAction(Node node, List<BaseAction> dvidActions) {
		NamedNodeMap attrs = node.getAttributes();
		//通过action名字获取class实例
		Class<?> clazz = loadActionClass("com.garrevan.view.action", node.getNodeName(), "Action");
		BaseAction action = null;
		if(clazz != null) {
			try {
				// newInstance needs a public no-arg constructor. Any failure is logged and turns
				// into a null return.
				action = (BaseAction) clazz.newInstance();
			} catch (Exception e) {
				Logger.d(TAG, e.getMessage());
			}
		}
		if(action == null)
			return null;
		
		// Each cast relies on the tag name having loaded the matching class, as in
		// send→SendAction.
		if(node.getNodeName().equals("send")) {
			((SendAction) action).setCondition(parseCondition(node, dvidActions));
		} else if(node.getNodeName().equals("sendIR")) {
			((SendIRAction) action).setCondition(parseCondition(node, dvidActions));
		} else if(node.getNodeName().equals("timer")) {
			((TimerAction) action).setCondition(parseCondition(node, dvidActions));
			((TimerAction) action).setEndCondition(parseCallbackCondition(node, dvidActions));
			// Nested content is parsed before this add, so actions nested inside a timer appear in
			// dvidActions ahead of the timer itself.
			if(dvidActions != null)
				dvidActions.add(action);
		} else if(node.getNodeName().equals("task")) {
			((TaskAction) action).setCondition(parseCondition(node, dvidActions));
			((TaskAction) action).setEndCondition(parseCallbackCondition(node, dvidActions));
			if(dvidActions != null)
				dvidActions.add(action);
		} else if(node.getNodeName().equals("httpRequest")) {
			((HttpRequestAction) action).setCallbackCondition(parseCallbackCondition(node, dvidActions));
			if(dvidActions != null)
				dvidActions.add(action);
		} else if(node.getNodeName().equals("databaseOper")) {
			((DatabaseOperAction) action).setCallbackCondition(parseCallbackCondition(node, dvidActions));
			if(dvidActions != null)
				dvidActions.add(action);
		} else if(node.getNodeName().equals("weather")) {
			((WeatherAction)action).setCallback(parseCallbackCondition(node, dvidActions));
			if(dvidActions != null)
				dvidActions.add(action);
		} else if(node.getNodeName().equals("var")) {
			if(dvidActions != null)
				dvidActions.add(action);
		} else if(node.getNodeName().equals("appoint")) {
			((AppointAction)action).setCondition(parseCallbackCondition(node, dvidActions));
			
			if(dvidActions != null){
				dvidActions.add(action);
				
			}
		}
		// Attributes are applied last, after all nested conditions have been set.
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			action.setAttribute(attr.getNodeName(), attr.getNodeValue());
		}

		return action;
	}
	
	/**
	 * Only the first callback element child is parsed. Null means there is none.
	 */
	private static Condition parseCallbackCondition(Node node, List<BaseAction> dvidActions) {
		NodeList childs = node.getChildNodes();
		for(int i=0; i<childs.getLength(); i++) {
			Node childNode = childs.item(i);
			if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
			if(childNode.getNodeName().equals("callback")) {
				Condition condition = parseCondition(childNode, dvidActions);
				return condition;
			}
		}
		return null;
	}
	
	/**
	 * Builds one DvidInfo per dvid element child, keyed by its getDvid() value. Returns null when
	 * there are none.
	 */
	public static Map<String, DvidInfo> parseDvidMap(Node node, XmlViewContainer xmlContainer, List<BaseAction> dvidActions) {
		Map<String, DvidInfo> map = null;
		NodeList childs = node.getChildNodes();
		for(int i=0; i<childs.getLength(); i++) {
			Node childNode = childs.item(i);
			if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
			if(childNode.getNodeName().equals("dvid")) {
				NamedNodeMap dvidAttrs = childNode.getAttributes();
				if(dvidAttrs != null) {
					DvidInfo dvidInfo = new DvidInfo();
					for(int j=0; j<dvidAttrs.getLength(); j++) {
						Node attr = dvidAttrs.item(j);
						dvidInfo.setAttribute(attr.getNodeName(), attr.getNodeValue());
					}
					// All dvid entries share the same dvidActions list.
					Condition condition = parseCondition(childNode, dvidActions);
					dvidInfo.setCondition(condition);
					dvidInfo.setXmlContainer(xmlContainer);
					if(map == null) {
						map = new HashMap<String, DvidInfo>();
					}
					// A duplicate dvid key replaces the earlier entry.
					map.put(dvidInfo.getDvid(), dvidInfo);
				} 
			}
		}
		
		return map;
	}
	
	/**
	 * Returns null instead of an empty list when no listener element is found.
	 */
	public static ArrayList<Listener> parseListeners(Node node, List<BaseAction> actionList) {
		NodeList childs = node.getChildNodes();
		Node child = null;
		ArrayList<Listener> listeners = new ArrayList<Listener>();
		for(int i=0; i<childs.getLength(); i++) {
			child = childs.item(i);
			if(child.getNodeType() != Node.ELEMENT_NODE) continue;
			if(child.getNodeName().equals("listener")) {
				NamedNodeMap attrs = child.getAttributes();
				Listener listener = new Listener();
				// A listener without attributes defaults to the click type. If it has any
				// attributes, it must carry a type attribute, because its value is read without a
				// null check.
				if(attrs == null || attrs.getLength() == 0) {
					listener.setType("click");
				} else {
					listener.setType(attrs.getNamedItem("type").getNodeValue());
					Node bindName = attrs.getNamedItem("bind");
					if(bindName != null) {
						listener.setBind(bindName.getNodeValue());
					}
				}
				listener.setCondition(ActionXmlParser.parseCondition(child, actionList));
				listeners.add(listener);
			}		
		}
		if(listeners.size() == 0)
			return null;
		return listeners;
	}
	
	/**
	 * Single-node form of parseListeners. It returns null for non-element nodes and for elements
	 * not named listener.
	 */
	public static Listener parseListener(Node node, List<BaseAction> actionList) {
		Listener listener = null;
		if(node.getNodeType() != Node.ELEMENT_NODE) return listener;
		if(node.getNodeName().equals("listener")) {
			NamedNodeMap attrs = node.getAttributes();
			listener = new Listener();
			if(attrs == null || attrs.getLength() == 0) {
				listener.setType("click");
			} else {
				listener.setType(attrs.getNamedItem("type").getNodeValue());
				Node bindName = attrs.getNamedItem("bind");
				if(bindName != null) {
					listener.setBind(bindName.getNodeValue());
				}
			}
			listener.setCondition(ActionXmlParser.parseCondition(node, actionList));
		}		
		return listener;
	}
}
