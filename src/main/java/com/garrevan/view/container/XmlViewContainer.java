/*
 * Builds a tree of BaseView widgets from an XML DOM node and holds the page state that goes with
 * it: views by name, view groups, dvid info and a shared list of actions. The three-argument
 * constructor reads the screen metrics. parseDesign then reads the design attributes, picks a
 * scale and scroll mode, and recurses through createView. createView creates widgets by
 * reflection, applies their XML attributes and hands the shared actions list to ActionXmlParser.
 * The coordinate helpers turn design-space numbers into pixels, and release calls clear on each
 * action and empties every map.
 */
package com.garrevan.view.container;

import android.content.Context;
import android.webkit.WebView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.TimerAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ActionXmlParser;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.BlockView;
import com.garrevan.view.widget.ChartView;
import com.garrevan.view.widget.LinearView;
import com.garrevan.view.widget.ListView;
import com.garrevan.view.widget.ViewView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @description 动态加载XML View控件，包含动作事件，条件事件及变量标识搜索，以及主要工具处理方法
 */
public class XmlViewContainer {
	public static final String TAG = XmlViewContainer.class.getSimpleName();
	
    public static final int MODE_FIT = 1;//自适应长度
    public static final int MODE_EXPAND = 2;//铺满拉长
    public static final int MODE_FIXED = 3;//按设计坐标固定
	private Context context;
	/**
	 * Name-to-view lookup. registerView keeps the first view stored under a name, so later views
	 * with the same name cannot be found through findView.
	 */
	private Map<String, BaseView> viewsByName = new HashMap<String, BaseView>();
	/**
	 * Stays null until a relation element is parsed, so putDvidInfo does nothing before that.
	 */
	private Map<String, DvidInfo> dvidInfos = null;
	private Map<String, List<BaseView>> groups = null;
	/**
	 * Created only by the three-argument constructor. With the one-argument constructor it stays
	 * null, so findAction returns null and hasRunningTimer returns false.
	 */
	private List<BaseAction> actions = null;
	
	/**
	 * Design-space size, kept when the design node lacks designWidth or designHeight attributes.
	 */
	private float designWidth = 720;
	private float designHeight = 1234;
	private float screenWidth = 0;
	private float usableHeight = 0;//屏幕剩余可用高度
	private float contentHeight = 0;//画面设计内容所需高度(画面可超出屏幕高度)
	private boolean allowZoom = false;//是否允许根据设备自适应缩放
	private boolean useScroll = false;
	/**
	 * Uniform design-to-pixel factor set in parseDesign and used by scaleSize and getOffsetX.
	 */
	private float scale = 0;
	/**
	 * Set only by calcExpand, which parseDesign calls for sub containers.
	 */
	private float expandScale = 0;
	private float expandOffset = 0;
	private BaseDevice pageInfo = null;
	private boolean isSub = false;
	
	/**
	 * Holds only views passed to addView, named or not, and is separate from viewsByName.
	 */
	private List<BaseView> allViews = new ArrayList<BaseView>();

	private void registerView(BaseView view){
		if (viewsByName == null){
			viewsByName = new HashMap<String, BaseView>();
		}
		if(view == null){
			Logger.e(TAG, "Add viewAction is null");
			return;
		}
		String name = view.getName();
		if (name == null) return;
		if (!viewsByName.containsKey(name)){			
			viewsByName.put(name, view);
		}
	}
	
	public void clearActions(){
		if (actions != null){
			for (BaseAction action : actions){
				action.clear();
			}
		}
	}
	
	//页面销毁时处理
	public void release(){
		if(pageInfo != null){
			// Runs while actions is still filled, because the list is cleared further down.
			ViewGlobal.getInstance().removeVariables(this.getActions(), pageInfo.getDeviceId(), isSub);
		}
		if (actions != null){
			for (BaseAction action : actions){
				// The running state is read before action.clear() on the next step, so a main page
				// with a live timer marks its device for re-query.
				if(isMain() && action instanceof TimerAction && ((TimerAction)action).isRunning() && pageInfo != null){
					pageInfo.setNeedReQuery(true);
				}
				action.clear();
			}
			actions.clear();
		}
		if (groups != null) groups.clear();
		if (viewsByName != null) {
			// The root view is destroyed before the map is cleared, since the map holds the
			// reference to it.
			if (viewsByName.get("root") != null) {
				viewsByName.get("root").destory();
			}
			viewsByName.clear();
		}
		if (dvidInfos != null) dvidInfos.clear();
	}

	public BaseView getRoot(){
		return viewsByName.get("root");
	}
	
	public boolean hasRunningTimer(){
		if (actions == null) return false;
		for (BaseAction action : actions){
			if (action instanceof TimerAction){
				if (((TimerAction)action).isRunning()){
					return true;
				}
			}
		}
		return false;
	}
	
	public BaseAction findAction(String name){
		if (actions == null || name == null) return null;
		for (BaseAction action : actions){
			// VarAction entries never match here, even when their name equals the argument.
			if (action instanceof VarAction) continue;
			if (name.equals(action.getName())){
				return action;
			}
		}
		return null;
	}
	
	public DataHolder findElement(String name){
		// A view wins over an action with the same name.
		if (findView(name) != null){
			return (DataHolder)findView(name);
		} else if (findAction(name) != null) {
			return (DataHolder)findAction(name);
		}
		return null;
	}
	
	public BaseView findView(String name){
		if (name == null) return null;
		BaseView view = viewsByName.get(name);
		return view;
	}
	
	public WebView getWebView(){
		// Returns the first matching view in HashMap iteration order, which is not defined, so
		// with several web views any one of them may be returned.
		for (String key : viewsByName.keySet()){
			BaseView view = findView(key);
			if(view instanceof com.garrevan.view.widget.WebView){
				android.webkit.WebView webView = (android.webkit.WebView)view.getView();
				return webView;
			}
		}
		return null;
	}
	
	public DvidInfo getDvidInfo(String dvid){
		if (dvid == null || dvidInfos == null) return null;
		return dvidInfos.get(dvid);
	}
	
	public void putDvidInfo(String dvid, DvidInfo info){
		if (dvidInfos != null) dvidInfos.put(dvid, info);
	}
	
	public void addGroup(String gid, BaseView view){
		if (groups == null){
			groups = new HashMap<String, List<BaseView>>();
		}
		if (groups.containsKey(gid)){
			groups.get(gid).add(view);
		} else {
			List<BaseView> list = new ArrayList<BaseView>();
			list.add(view);
			groups.put(gid, list);
		}
	}

	public float scaleSize(String nums){
		// Example: with scale 1.5, "10" becomes 15. Text that is not a number throws
		// NumberFormatException.
		float r = Float.parseFloat(nums) * scale;
		return r;
	}
	
	public float toScreenX(String xPos){
		// Scales the X axis on its own, not by scale. Example: screenWidth 1080 and designWidth
		// 720 turn "360" into 540.
		float r = Float.parseFloat(xPos) * screenWidth / designWidth;
		return r;
	}
	
	public float toScreenY(String yPos){
		// Example: usableHeight 2468 and designHeight 1234 turn "617" into 1234.
		float r = Float.parseFloat(yPos) * usableHeight / designHeight;
		return r;
	}

	public void setAllText(String text){
		for (BaseView view : allViews){
			view.setText(text, false);
		}
	}
	
	public void addView(BaseView view){
		allViews.add(view);
	}
	
	//获取组视图
	public List<BaseView> getGroup(String gid){
		// Returns null for an unknown gid.
		return groups.get(gid);
	}
	
	public float getExpandOffset() {
		return expandOffset;
	}
	
	public BaseDevice getPageInfo(){
		return pageInfo;
	}

	public int getOffsetX(){
		// Example: screenWidth 1080, designWidth 720 and scale 1.2 give a scaled width of 864, so
		// the offset is 216/2 = 108. When scale equals screenWidth/designWidth, the offset is 0.
		float destWidth = designWidth * scale;
		float xOffset = screenWidth - destWidth;
		return (int)(xOffset / 2); //x居中对齐
	}

	public float getExpandScale() {
		return expandScale;
	}

	public boolean isMain() {
		return !isSub;
	}
	
	public boolean isUseScroll() {
		return useScroll;
	}
	
	public float getContentHeight() {
		return contentHeight;
	}
	
	public List<BaseAction> getActions() {
		return actions;
	}
	
	public boolean isAllowZoom() {
		return allowZoom;
	}
	
	private void parseDesign(Node node){
		NamedNodeMap viewMap = node.getAttributes();			
		for (int j = 0; j < viewMap.getLength(); j++){
			Node viewItem = viewMap.item(j);
			if (viewItem.getNodeName().equals("designWidth")){
				designWidth = Float.parseFloat(viewItem.getNodeValue());
			} else if (viewItem.getNodeName().equals("designHeight")){
				designHeight = Float.parseFloat(viewItem.getNodeValue());
			} else if (viewItem.getNodeName().equals("allowZoom")){
				allowZoom = Boolean.parseBoolean(viewItem.getNodeValue());
			}
		}
		
		// rw < sw means the design is taller in proportion than the screen. Example: a 720x1234
		// design gives rw≈0.583, and a 1080x1800 screen gives sw 0.6.
		float rw = designWidth / designHeight;
		float sw =  screenWidth / usableHeight;
		if(rw < sw){
			// A sub container fits by height and a main page fits by width.
			if(isSub){
				scale = usableHeight / designHeight;
			}else{
				scale = screenWidth / designWidth;
			}
			//若比例失衡过于严重，则采用滚动方式显示
			if (designHeight / designWidth - usableHeight / screenWidth > 0.18f && !allowZoom){
				Logger.i(TAG, "由于比例失衡过于严重采用滚动方式显示");
				useScroll = true;
				// Example: with a 1080x1500 screen, 1.714 - 1.389 = 0.325 is above 0.18, so
				// scrolling is used. Then contentHeight = 1.5 × 1234 = 1851 and scale = 1.5.
				contentHeight = screenWidth / designWidth * designHeight;
				scale = screenWidth / designWidth;			
			}
		}else{
			// A design that is as wide as the screen in proportion, or wider, always fits by
			// width.
			scale = screenWidth / designWidth;
		}
		
		// The scale is settled before any view is built and handed this container.
		createView(node);
		
		if(isSub){
			// Needs the root registered by createView, so it must run after it.
			calcExpand("root");
		}
	}

	/**
	 * Tags built by recursion and attached as children of the current view.
	 */
	private boolean isContainerTag(String tagName){
		return tagName.equals("linear") || tagName.equals("list") || tagName.equals("chart") || tagName.equals("frame") ||
				tagName.equals("block") || tagName.equals("scroll") || tagName.equals("tabs") || tagName.equals("tab");
	}
	//创建所有View, 并加入View树，及创建相关的Action或Listener逻辑判断处理
	private BaseView createView(Node node){
		BaseView view = null;
		// The root gets the fixed name "root", which getRoot, release and trigger look up.
		if (node.getNodeName().equals("root")){
			view = new LinearView(context);
			view.setName("root");
		} else if (node.getNodeName().equals("page") || node.getNodeName().equals("tab")) {
			view = new LinearView(context);
		} else {
			// Any other tag is mapped to a widget class through ActionXmlParser. The class needs a
			// public (Context) constructor, and if the lookup or the constructor fails, an error
			// is logged and the view stays null.
			Class<?> clazz = ActionXmlParser.loadActionClass("com.garrevan.view.widget", node.getNodeName(), "View");
			if (clazz != null){
				try {
					Constructor<?> c = clazz.getConstructor(new Class<?>[] {Context.class});
					view = (BaseView)c.newInstance(context);	
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage() + node.getNodeName());
				}
			}
		}
		NamedNodeMap attMap = node.getAttributes();
		if (view != null){
			view.setXmlContainer(this);
			for (int i = 0; i < attMap.getLength(); i++){
				Node nodeAttr = attMap.item(i);
				view.setAttribute(nodeAttr.getNodeName(), nodeAttr.getNodeValue());
			}
			
			registerView(view);
			NodeList nl = node.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++){
				Node childNode = nl.item(i);
				// Text and comment nodes between elements are skipped.
				if(childNode.getNodeType() != Node.ELEMENT_NODE) continue;
				String tagName = childNode.getNodeName();
				if(tagName.equals("relation")){
					// Each relation element replaces the whole dvidInfos map.
					dvidInfos = ActionXmlParser.parseDvidMap(childNode, this, actions);
				} else if (tagName.equals("dialog") || tagName.equals("commonDialog") || 
						tagName.equals("drop") || tagName.equals("spinner") || tagName.equals("floatMenu") || tagName.equals("page")){
					// These are built and registered but not added as children of the current
					// view.
					createView(childNode);
				} else if (isContainerTag(tagName)){
					//All as container
					BaseView childView = createView(childNode);
					if (childView != null) view.addChild(childView);
				} else {
					BaseView oneView = null;
					NamedNodeMap childAttMap = childNode.getAttributes();
					// listener, logic and callback elements configure the parent view instead of
					// creating a child.
					if (childNode.getNodeName().equals("listener")){
						view.addListener(ActionXmlParser.parseListener(childNode, actions));
					} else if (childNode.getNodeName().equals("logic")){
						((ListView)view).setLogic(ActionXmlParser.parseCondition(childNode, actions));
					} else if (childNode.getNodeName().equals("callback")){
						((ChartView)view).setCallback(ActionXmlParser.parseCondition(childNode, actions));
					} else {
						// Leaf widgets are not built by recursion: only their attributes are
						// applied, and their nested elements reach only parseListeners.
						Class<?> clazz = ActionXmlParser.loadActionClass("com.garrevan.view.widget", childNode.getNodeName(), "View");
						if (clazz != null){
							try {
								Constructor<?> c = clazz.getConstructor(new Class<?>[] {Context.class});
								oneView = (BaseView)c.newInstance(context);	
							} catch (Exception e) {
								Logger.e(TAG, e.getMessage() + childNode.getNodeName());
							}							
						}
					}
					if (oneView != null){								
						oneView.setXmlContainer(this);
						for (int k = 0; k < childAttMap.getLength(); k++){
							Node childItemNode = childAttMap.item(k);
							oneView.setAttribute(childItemNode.getNodeName(), childItemNode.getNodeValue());
						}
						view.addChild(oneView);					
						registerView(oneView);
						oneView.setListeners(ActionXmlParser.parseListeners(childNode, actions));
					}
				}
			}
		} else {
			Logger.e(TAG, "未能解析View.");
		}
		return view;
	}
	
	//铺满计算扩展值
	public void calcExpand(String name){
		// This local variable hides the field. It sums the heights of direct children whose class
		// is exactly BlockView or ViewView and that are not "gone".
		int contentHeight = 0;
		BaseView view = viewsByName.get(name);
		List<BaseView> subList = view.getChildren();
		if (subList != null){
			for (BaseView subView : subList){
				if (subView.getClass() == BlockView.class || subView.getClass() == ViewView.class){
					if (!subView.getVisiable().equals("gone")) contentHeight += subView.getH();
				}
			}
			float rh = designHeight / designWidth;
			float sh =  usableHeight / screenWidth;
			float NeedExpend = rh - sh;
			// Example: design 720x1234 (1.714) on a 1080x1800 screen (1.667) gives NeedExpend
			// 0.047. Field contentHeight 1800 with a child sum of 1500 gives calcExpend 0.2. The
			// smaller value, 0.047, is halved to 0.0235, so expandOffset = 1080 × 0.0235 / 2 ≈
			// 12.7.
			float calcExpend = (this.contentHeight - contentHeight) / (float)contentHeight;
			if (NeedExpend > calcExpend) {
				expandScale = calcExpend;
			} else {
				expandScale = NeedExpend;
			}
			Logger.i(TAG, "NeedExpend=" + NeedExpend + "  calcExpend=" + calcExpend + "  expendScacle=" + expandScale);
			expandScale /= 2;
			expandOffset = (screenWidth * expandScale) / 2;
		}
	}
	
	public XmlViewContainer(BaseDevice pageInfo){
		// Sets only pageInfo. It builds no views and leaves context, actions and the screen
		// metrics unset.
		this.pageInfo = pageInfo;
	}
	
	public XmlViewContainer(BaseDevice pageInfo, Node rootNode, boolean isSub){
		context = AppGlobals.appContext;
		this.screenWidth = ViewManager.getScreenWidth();
		// Usable height is the screen height minus the status bar. contentHeight starts equal to
		// it and changes only when parseDesign chooses scrolling.
		this.usableHeight = ViewManager.getScreenHeight() - ViewManager.getStatusBarHeight();
		this.contentHeight = this.usableHeight;
		// Must exist before parseDesign, because createView passes it to the parser helpers.
		actions = new ArrayList<BaseAction>();
		this.pageInfo = pageInfo;
		this.isSub = isSub;
		parseDesign(rootNode);
	}	
	
	public void trigger(String action, String viewName) {
		BaseView view = null;
		// A null name and "root" both target the root view.
		if (viewName == null || "root".equals(viewName)) {
			view = getRoot();
		} else {
			view = findView(viewName);
		}
		if (view != null) {
			view.trigger(action);
		}
	}
}
