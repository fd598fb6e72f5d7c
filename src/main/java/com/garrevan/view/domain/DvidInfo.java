/*
 * One device data point. Attributes are copied in by name through reflection, and value holds the
 * latest reading. updateValue and refresh rerun the attached condition against the owning
 * container so the screen follows the value.
 */
package com.garrevan.view.domain;

import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.DeviceViewHelper;

import java.lang.reflect.Field;

/**
 * 设备的一个数据点(dvid)：XML的&lt;dvid id="…"&gt;，保存当前值；值更新时执行其下的条件与动作。
 * 页面中的dvid属于一个容器，config.xml中notify下的dvid没有容器，其动作为报警。
 */
public class DvidInfo {
	private static final String TAG = DvidInfo.class.getSimpleName();

	private String id;
	private String value;
	/**
	 * Stays "0" unless a level attribute or setLevel overrides it.
	 */
	private String level = "0";
	private Condition condition;
	private XmlViewContainer xmlContainer;

	/**
	 * 按属性名写入同名字段，未知属性忽略。
	 */
	public void setAttribute(String name, String value) {
		try {
			// Matches declared String fields only, so id, value and level can come from XML; names
			// of non-String fields are skipped silently, and unknown names are logged.
			Field field = DvidInfo.class.getDeclaredField(name);
			if (field.getType() == String.class) {
				field.setAccessible(true);
				field.set(this, value);
			}
		} catch (Exception e) {
			Logger.d(TAG, "Tag name=" + name + " value=" + value);
		}
	}

	public String getDvid() {
		return id;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 只保存值，不执行条件。
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 保存值并执行条件，使界面与新值一致。
	 */
	public void updateValue(String value) {
		this.value = value;
		refresh();
	}

	/**
	 * 以当前值重新执行条件（如操作失败后把界面还原为设备的值）。
	 */
	public void refresh() {
		if (condition == null) {
			return;
		}
		// Without a container, as for notify dvids, nothing runs here even when a condition is
		// set.
		if (xmlContainer != null) {
			DeviceViewHelper.runCondition(xmlContainer, condition);
		}
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public XmlViewContainer getXmlContainer() {
		return xmlContainer;
	}

	public void setXmlContainer(XmlViewContainer xmlContainer) {
		this.xmlContainer = xmlContainer;
	}
}
