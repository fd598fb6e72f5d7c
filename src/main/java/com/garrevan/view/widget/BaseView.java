/*
 * Base of the XML-driven widget tree. The parser feeds attributes through setAttribute, and floats
 * are scaled by the container. show lays the view out from the scaled sizes, applies background,
 * visibility and enabled state, and binds click and long-click listeners. trigger runs listeners
 * of a named type down the child tree. Groups share a list in the container, so setGroupColor and
 * setGroupBkImg can reset the other members to their XML values.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.DeviceViewHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 所有XML控件的基类。XML属性通过setAttribute按名称写入：有setXxx(String, boolean)方法的调用该方法，
 * 否则写入同名字段（尺寸与坐标按设计比例缩放）。
 */
public class BaseView {
	private static final String TAG = BaseView.class.getSimpleName();

	/** 未设置的尺寸、字号 */
	public static final int UNSET = -100000;

	protected Context context;
	protected View view;
	/**
	 * Generated once per instance, and unique among generated view ids.
	 */
	protected int viewId;
	protected XmlViewContainer xmlContainer;

	protected String name;
	protected String text;
	protected float size = UNSET;
	protected String color;
	protected String style;
	protected String gravity;
	protected String img;
	protected String bkImg;
	/** 常态与按下时的背景（颜色或图片），两者都设置时生效 */
	protected String upImg;
	protected String downImg;
	protected String value;
	protected String operaValue;
	protected String min;
	protected String max;
	protected String step;
	protected String enable;
	/**
	 * Defaults to "true", so a widget without the attribute is visible.
	 */
	protected String visiable = "true";
	protected String flag;
	protected String group;

	/** XML中的设计坐标与尺寸，已按比例缩放 */
	protected float x = UNSET;
	protected float y = UNSET;
	protected float width = UNSET;
	protected float height = UNSET;
	protected float stroke = 0;
	/** 布局后的实际宽高 */
	protected float w = UNSET;
	protected float h = UNSET;

	/**
	 * When true, layout leaves margins alone, so x and y have no effect.
	 */
	protected boolean hasFit = false;
	protected boolean isShowing = false;

	protected List<BaseView> children;
	protected List<Listener> listeners;

	/**
	 * The colour and background as last set by XML, used to restore group members.
	 */
	private String initColor;
	private String initBkImg;

	public BaseView(Context context) {
		this.context = context;
		this.viewId = View.generateViewId();
	}

	public void setXmlContainer(XmlViewContainer xmlContainer) {
		this.xmlContainer = xmlContainer;
	}

	/**
	 * 写入一个XML属性。
	 */
	public void setAttribute(String name, String value) {
		// Handled first; the widget joins the container's group only if xmlContainer was set
		// beforehand.
		if ("group".equals(name)) {
			group = value;
			if (xmlContainer != null) {
				xmlContainer.addGroup(value, this);
			}
			return;
		}
		// "bkImg" becomes "setBkImg"; name must be non-empty, because substring runs outside the
		// try.
		String setter = "set" + name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
		Method method = findMethod(setter, String.class, boolean.class);
		try {
			if (method != null) {
				// Setters are called with runCondition false while parsing.
				method.invoke(this, value, false);
			} else {
				// Searched in this class and its superclasses, so private fields match too.
				Field field = findField(name);
				if (field == null) {
					Logger.d(TAG, "Tag name=" + name + " value=" + value);
					return;
				}
				field.setAccessible(true);
				if (field.getType() == String.class) {
					field.set(this, value);
				} else if (field.getType() == float.class) {
					// Floats are scaled design values. x and y land here as well, because setX and
					// setY take a single String and are not matched. This needs xmlContainer;
					// otherwise the error is only logged and the field keeps its value.
					field.setFloat(this, xmlContainer.scaleSize(value));
				} else if (field.getType() == boolean.class) {
					field.setBoolean(this, Boolean.parseBoolean(value));
				} else if (field.getType() == int.class) {
					// A non-numeric value throws, and the error is only logged.
					field.setInt(this, Integer.parseInt(value));
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Tag name=" + name + " value=" + value + " " + e);
		}
		// Mirrors a new design size into w or h at once, so getW and getH report it before layout;
		// if the conversion failed, width stays UNSET and w is untouched.
		if ("width".equals(name) && width != UNSET) {
			w = width;
		} else if ("height".equals(name) && height != UNSET) {
			h = height;
		} else if ("color".equals(name)) {
			// Kept as the XML values that group resets restore.
			initColor = color;
		} else if ("bkImg".equals(name)) {
			initBkImg = bkImg;
		}
	}

	private Method findMethod(String methodName, Class<?>... types) {
		// Walks from the runtime class up to, but not including, Object. The first declaration
		// found wins, so a subclass setter overrides a base one. Parameter types must match
		// exactly.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(methodName, types);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// 继续查找父类
			}
		}
		return null;
	}

	private Field findField(String fieldName) {
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		return null;
	}

	public void addChild(BaseView child) {
		if (children == null) {
			children = new ArrayList<BaseView>();
		}
		children.add(child);
	}

	public List<BaseView> getChildren() {
		return children;
	}

	public void addListener(Listener listener) {
		// Null listeners are dropped.
		if (listener == null) {
			return;
		}
		if (listeners == null) {
			listeners = new ArrayList<Listener>();
		}
		listeners.add(listener);
	}

	public void setListeners(ArrayList<Listener> list) {
		if (list == null) {
			return;
		}
		for (Listener listener : list) {
			addListener(listener);
		}
	}

	/**
	 * 按设计尺寸与坐标设置布局参数，视图须已加入父容器。
	 */
	protected void layout() {
		if (view == null) {
			return;
		}
		// The design sizes override the current w and h only when they were set.
		if (width != UNSET) {
			w = width;
		}
		if (height != UNSET) {
			h = height;
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Without layout params nothing is applied; updateView supplies params when a view has
		// none.
		if (lp == null) {
			return;
		}
		if (w != UNSET) {
			// Scaled float sizes are rounded to whole pixels.
			lp.width = CommonUtils.roundToInt(w);
		}
		if (h != UNSET) {
			lp.height = CommonUtils.roundToInt(h);
		}
		// Margins place the widget only when the params support margins and the widget is not fit.
		if (!hasFit && lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			if (x != UNSET) {
				mlp.leftMargin = CommonUtils.roundToInt(x);
			}
			if (y != UNSET) {
				mlp.topMargin = CommonUtils.roundToInt(y);
			}
		}
		// Setting the params again requests a new layout with the changed values.
		view.setLayoutParams(lp);
	}

	/**
	 * 显示控件：布局、背景、可见性、可用状态及事件。
	 */
	public void show() {
		layout();
		if (view != null) {
			if (bkImg != null) {
				applyBackground(bkImg);
			}
			if (upImg != null && downImg != null) {
				// Applied after bkImg, so when up, down and bkImg are all given, the pressed-state
				// drawable replaces the background.
				CommonUtils.setBackgroundCompat(view, buildDrawable(upImg, downImg));
			}
			applyVisiable();
			// Enabled state is applied only when the attribute was given; otherwise the view keeps
			// its own state.
			if (enable != null) {
				view.setEnabled(getEnable());
			}
		}
		// Listeners are bound again on every show, replacing earlier click handlers on the view.
		setEventListener();
		isShowing = true;
	}

	/**
	 * 以本控件的属性显示在给定视图上（列表的每一行各有一份视图），并把它作为本控件的视图。
	 */
	public View updateView(View v) {
		// The widget now targets this row's view; views it was given earlier keep what was applied
		// but receive no further updates.
		view = v;
		if (v != null) {
			if (v.getLayoutParams() == null) {
				// Margin params allow layout to apply x and y.
				v.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			show();
		}
		return v;
	}

	public void close() {
		isShowing = false;
	}

	public void clear() {
		close();
	}

	public void destory() {
		// Children are destroyed depth-first, and only then is this view detached from its parent.
		if (children != null) {
			for (BaseView child : children) {
				child.destory();
			}
		}
		close();
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * 为每个监听注册事件。
	 */
	public void setEventListener() {
		if (listeners != null && view != null) {
			for (Listener listener : listeners) {
				setEventListener(listener);
			}
		}
	}

	protected void setEventListener(final Listener listener) {
		// Only click and longClick bind view callbacks; listeners of any other type run only when
		// trigger is called with that name.
		if ("click".equals(listener.getType())) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
				}
			});
		} else if ("longClick".equals(listener.getType())) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
	}

	/**
	 * 执行指定类型的监听，并传递给子控件。
	 */
	public void trigger(String action) {
		if (listeners != null) {
			for (Listener listener : listeners) {
				// action must not be null. This widget's matching listeners run in list order
				// before any child's.
				if (action.equals(listener.getType())) {
					DeviceViewHelper.runCondition(xmlContainer, listener.getCondition());
				}
			}
		}
		if (children != null) {
			for (BaseView child : children) {
				child.trigger(action);
			}
		}
	}

	protected Drawable loadImg(String imgName) {
		if (imgName == null) {
			return null;
		}
		// A leading # marks a colour, so "#FF0000" gives a red ColorDrawable; any other name is
		// loaded as an image through the container's page info.
		if (imgName.startsWith("#")) {
			return new ColorDrawable(Color.parseColor(imgName));
		}
		return ImageFileHelper.loadDrawableForProduct(xmlContainer.getPageInfo(), imgName);
	}

	/**
	 * 按下与常态两种背景（颜色或图片）。
	 */
	protected Drawable buildDrawable(String upImg, String downImg) {
		StateListDrawable drawable = new StateListDrawable();
		// The pressed entry must come before the empty default, because StateListDrawable uses the
		// first entry that matches and the empty set matches every state.
		drawable.addState(new int[] { android.R.attr.state_pressed }, loadImg(downImg));
		drawable.addState(new int[] {}, loadImg(upImg));
		return drawable;
	}

	/**
	 * "#RRGGBB"为颜色，"#c1,#c2"为渐变色，"up,down"为按下/常态图片，其它为图片名。
	 */
	private void applyBackground(String bk) {
		// The literal string "null" removes the background.
		if ("null".equals(bk)) {
			CommonUtils.setBackgroundCompat(view, null);
		} else if (bk.indexOf(",") > 0) {
			// Needs a comma after position 0; a value starting with a comma goes to the image
			// branch.
			String[] parts = bk.split(",");
			// The first two parts decide the kind. "#FFFFFF,#000000" gives a white-to-black
			// vertical gradient, and further colours become extra stops. Otherwise the first two
			// parts are the normal and pressed images.
			if (parts[0].startsWith("#") && parts[1].startsWith("#")) {
				int[] colors = new int[parts.length];
				for (int i = 0; i < parts.length; i++) {
					colors[i] = Color.parseColor(parts[i]);
				}
				CommonUtils.setBackgroundCompat(view, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
			} else {
				CommonUtils.setBackgroundCompat(view, buildDrawable(parts[0], parts[1]));
			}
		} else if (bk.startsWith("#")) {
			view.setBackgroundColor(Color.parseColor(bk));
		} else {
			CommonUtils.setBackgroundCompat(view, loadImg(bk));
		}
	}

	private void applyVisiable() {
		// "gone" removes the view from layout and "false" hides it but keeps its space; any other
		// value shows it.
		if ("gone".equals(visiable)) {
			view.setVisibility(View.GONE);
		} else if ("false".equals(visiable)) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void setText(String text, boolean runCondition) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setValue(String value, boolean runCondition) {
		this.value = value;
		// Both the XML value and the working value are replaced.
		this.operaValue = value;
	}

	public String getValue() {
		// The working value wins when it is set.
		return operaValue != null ? operaValue : value;
	}

	public void setSize(String size, boolean runCondition) {
		// Requires xmlContainer; the size is stored already scaled.
		this.size = xmlContainer.scaleSize(size);
	}

	public int getSize() {
		return size == UNSET ? UNSET : CommonUtils.roundToInt(size);
	}

	public void setColor(String color, boolean runCondition) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public void setStyle(String style, boolean runCondition) {
		this.style = style;
	}

	public void setImg(String img, boolean runCondition) {
		this.img = img;
	}

	public String getImg() {
		return img;
	}

	public void setBkImg(String bkImg, boolean runCondition) {
		this.bkImg = bkImg;
		// Applied at once only when a view exists; otherwise show applies it later.
		if (view != null && bkImg != null) {
			applyBackground(bkImg);
		}
	}

	public String getBkImg() {
		return bkImg;
	}

	public void setBkRGBColor(int red, int green, int blue) {
		if (view != null) {
			view.setBackgroundColor(Color.rgb(red, green, blue));
		}
	}

	public void setMin(String min, boolean runCondition) {
		this.min = min;
	}

	public void setMax(String max, boolean runCondition) {
		this.max = max;
	}

	public void setStep(String step, boolean runCondition) {
		this.step = step;
	}

	public void setEnable(String enable, boolean runCondition) {
		this.enable = enable;
		if (view != null) {
			view.setEnabled(getEnable());
		}
	}

	/**
	 * 仅当enable为"false"时不可用。
	 */
	public boolean getEnable() {
		return !"false".equals(enable);
	}

	public void setVisiable(String visiable, boolean runCondition) {
		this.visiable = visiable;
		if (view != null) {
			applyVisiable();
		}
	}

	public String getVisiable() {
		return visiable;
	}

	public void setX(String x) {
		// Scales and re-lays out at once, so moving a widget that is already shown takes effect
		// without calling show.
		this.x = xmlContainer.scaleSize(x);
		layout();
	}

	public void setY(String y) {
		this.y = xmlContainer.scaleSize(y);
		layout();
	}

	public boolean inGroup() {
		return group != null && xmlContainer != null && xmlContainer.getGroup(group) != null;
	}

	/**
	 * 组内只有本控件取新颜色，其它控件恢复XML中的颜色。
	 */
	public void setGroupColor(String color, boolean runCondition) {
		// Requires group to be set with a list in the container. Members never given an XML colour
		// keep their current one. Example: with tabs A, B and C in one group, calling this on B
		// resets A and C to their XML colours and then sets B's.
		for (BaseView member : xmlContainer.getGroup(group)) {
			if (member != this && member.initColor != null) {
				member.setColor(member.initColor, runCondition);
			}
		}
		setColor(color, runCondition);
	}

	/**
	 * 组内只有本控件取新背景，其它控件恢复XML中的背景。
	 */
	public void setGroupBkImg(String bkImg, boolean runCondition) {
		// Same pattern as setGroupColor, restoring each other member's XML background; members
		// without one are left alone.
		for (BaseView member : xmlContainer.getGroup(group)) {
			if (member != this && member.initBkImg != null) {
				member.setBkImg(member.initBkImg, runCondition);
			}
		}
		setBkImg(bkImg, runCondition);
	}

	public void setHasFit(boolean hasFit) {
		this.hasFit = hasFit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFlag() {
		return flag;
	}

	public String getGravity() {
		return gravity;
	}

	public View getView() {
		return view;
	}

	public int getW() {
		// Rounded actual width, or UNSET while no size is known.
		return w == UNSET ? UNSET : CommonUtils.roundToInt(w);
	}

	public int getH() {
		return h == UNSET ? UNSET : CommonUtils.roundToInt(h);
	}
}
