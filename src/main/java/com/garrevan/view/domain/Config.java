/*
 * Holds one model's configuration: root attributes copied onto String fields by name through
 * reflection, help text, and the notify dvids indexed by id.
 */
package com.garrevan.view.domain;

import com.garrevan.base.util.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个型号的config.xml：根节点属性(如bgColor)、帮助内容及notify下的dvid。
 */
public class Config {
	private static final String TAG = Config.class.getSimpleName();

	private String bgColor;
	private String help;
	private Map<String, DvidInfo> dvids = new HashMap<String, DvidInfo>();

	/**
	 * 按属性名写入同名字段，未知属性忽略。
	 */
	public void setAttribute(String name, String value) {
		try {
			// Only String fields declared on Config match, so "bgColor" sets bgColor while "dvids"
			// is skipped silently; an unknown name throws and is only logged.
			Field field = Config.class.getDeclaredField(name);
			if (field.getType() == String.class) {
				field.setAccessible(true);
				field.set(this, value);
			}
		} catch (Exception e) {
			Logger.d(TAG, "Tag name=" + name + " value=" + value);
		}
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public void addDvid(DvidInfo dvid) {
		// Keyed by dvid id, so a second dvid with the same id replaces the first.
		dvids.put(dvid.getDvid(), dvid);
	}

	public DvidInfo getDvid(String dvid) {
		return dvids.get(dvid);
	}
}
