/*
 * Static helpers that connect device data and UI events to the XML-driven device page. They post
 * view work to the UI thread through AppGlobals.appContext when it is an Activity. They evaluate
 * nested if/elseIf/else Condition trees and run their actions, and they push device, weather, menu
 * and message values into numbered dvid slots. Most update methods look up the device's DeviceView
 * through ViewManager and write the same dvid into both its main and preview containers, doing
 * nothing when the view or a container is absent. Condition runners execute VarActions on the
 * calling thread before handing the other actions to performActions, while setChildrenEnabled and
 * addViewCopy disable a view tree and leave non-interactive snapshots of chosen controls on top.
 */
package com.garrevan.view.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.action.AlarmAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.container.MenuController;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.BlockView;
import com.garrevan.view.widget.ButtonView;
import com.garrevan.view.widget.DropView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.PageView;
import com.garrevan.view.widget.SpinnerView;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.Guide;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and reaches shared state through the ViewGlobal,
 * AppGlobals, ViewManager and MenuController singletons.
 */
public class DeviceViewHelper {
	
	/**
	 * Tag passed to Logger.info by updateWeather and updateGuessData.
	 */
	protected static String logTag = DeviceViewHelper.class.getSimpleName();
	
	/**
	 * 需要所有刷新机器的地方，统一调用此接口关闭设备界面，刷新设备
	 */
	public static void refreshDeviceOnUi(){
		// The controller check runs on the calling thread, while the release itself is posted to
		// the UI thread; nothing happens when appContext is not an Activity.
		if(ViewGlobal.getInstance().getController() != null && AppGlobals.appContext instanceof Activity){
			((Activity)AppGlobals.appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGlobal.getInstance().releaseController();
				}
			});
		}
	}
	
	public static void setPanelVisible(final XmlViewContainer xmlContainer,boolean enable, float viewStart, float viewEnd) {
		View rootView = ViewGlobal.getInstance().getRootView();
		if(rootView != null){
			// The root view's parent is the same container that addViewCopy adds its snapshots to.
			ViewGroup rootContainer = (ViewGroup) rootView.getParent();
			if(rootContainer != null){
				// 移除根容器中前两个与最后一个之外的其它View
				int cnt = rootContainer.getChildCount();
				// Walks downward from index cnt-2 to 2, so each removal leaves the lower indices
				// unchanged; with cnt = 5, indices 3 then 2 are removed and children 0, 1 and 4
				// remain, and with cnt of 3 or less the loop does nothing.
				for (int i = cnt - 2; i > 1; i--) 
					rootContainer.removeViewAt(i);
				
				if (enable) {
					// Position and height change only for a positive viewStart; setViewRange
					// passes -1, so the panel keeps its current placement and only its visibility
					// changes.
					if (viewStart > 0) {
						rootView.setY(viewStart);
						if(viewEnd < 0){
							// A negative viewEnd makes the panel reach the bottom of the content:
							// with viewStart 200 and a content height of 1000, the height becomes
							// 800.
							viewEnd = xmlContainer.getContentHeight();
						}
						ViewGroup.LayoutParams lp = rootView.getLayoutParams();
						// Without layout params the panel is moved but keeps its height.
						if (lp != null){
							lp.height = CommonUtils.roundToInt(viewEnd - viewStart);
						}
					}
					rootView.setVisibility(View.VISIBLE);
				} else {
					rootView.setVisibility(View.GONE);
				}
				Logger.d("debug", "Enable " + enable+"start "+viewStart+"end "+viewEnd);
			}
		}
	}
	
	/**
	 * 将要设置为不可用的控件制作为快照窗口
	 */
	private static void addViewCopy(BaseDevice device,BaseView v) {
		// The cast below requires the root view's parent to be a RelativeLayout.
		if(v!=null && !(v instanceof BlockView)){
			//获取根容器
			RelativeLayout contentView =  (RelativeLayout) ViewGlobal.getInstance().getRootView().getParent();
			if (contentView != null) {
				View copy = null;
				//获取需要拷贝view的位置
				int[] location = new int[2];
				// Screen coordinates of the original, turned into container coordinates further
				// down by subtracting the status bar height.
				v.getView().getLocationOnScreen(location);
				//获取需要拷贝view其他配置数据
				String text = v.getText();
				//创建按钮快照
				if(v instanceof ButtonView){
					// The Button copy is non-clickable, so the snapshot shows the control without
					// reacting to touches; text colour and size are copied only when the text is
					// non-null.
					copy = new Button(AppGlobals.appContext);
					copy.setClickable(false);
					if (text != null) {
						((Button) copy).setText(text);
						if(v.getColor()!=null){
							((Button) copy).setTextColor(Color.parseColor(v.getColor()));
						}
						// -100000 表示未设置字体大小
						if(v.getSize()!=-100000){
							// 单位0为像素
							((Button) copy).setTextSize(0, v.getSize());
						}
					}
				}
				//创建图片快照
				else if (v instanceof ImageView) {
					// Image copies load the original's img through ImageFileHelper for this
					// device; view types other than ButtonView and ImageView leave copy null, and
					// nothing is added.
					copy = new android.widget.ImageView(AppGlobals.appContext);

					String img = v.getImg();
					if (img != null) {
						((android.widget.ImageView) copy).setImageDrawable(ImageFileHelper.loadDrawableForProduct(device,img));
					}
				}
				if(copy!=null){
					// Placed at the original's on-screen x, and at its y minus the status bar
					// height, so it overlays the original inside the container.
					copy.setX(location[0]);
					copy.setY(location[1]-ViewManager.getStatusBarHeight());
					//添加快照到页面
					contentView.addView(copy);
					// addView gave the copy default layout params, so lp is non-null here; width
					// and height are then set to the original's w and h.
					ViewGroup.LayoutParams lp = copy.getLayoutParams();
					lp.height = v.getH();
					lp.width = v.getW();
					copy.setLayoutParams(lp);
					//获取快照背景图片
					String bkImgPath = v.getBkImg();
					if (bkImgPath != null) {
						// A background starting with # is parsed as a colour; any other value is
						// loaded as a drawable for this device's product.
						if(bkImgPath.startsWith("#")){
							// A "#a,#b" gradient is not one colour and stays without a background.
							if(bkImgPath.indexOf(",") < 0)
								copy.setBackgroundColor(Color.parseColor(bkImgPath));
						}else{
						Drawable bkImg = ImageFileHelper.loadDrawableForProduct(device, bkImgPath);
						CommonUtils.setBackgroundCompat(copy, bkImg);
						}
					}
				}
			}
		}
	}
	/**
	 * 设置控件是否可用
	 * @param parentView
	 * @param mode
	 * @param excludeFlag
	 * @param needViewCoy 是否需要快照
	 */
	public static void setChildrenEnabled(BaseDevice device,BaseView parentView, boolean mode,String[] excludeFlag,boolean needViewCoy) {
		// Recurses only into children whose getEnable is true, so a child with getEnable false
		// keeps its own state and its whole subtree is left alone.
		if (parentView != null) {
			List<BaseView> children = parentView.getChildren();
			if (children != null) {
				
				for (BaseView v : children) {
					//设置默认back状态，如果back---首页----false,判断该本节点状态
					boolean need  = false;
					// When disabling, a child flagged back is neither disabled nor recursed into;
					// it only gets a snapshot if needViewCoy is set. When enabling, back children
					// are treated like any other child.
					if(v.getFlag()!=null && v.getFlag().equals("back") && !mode){
						if(needViewCoy){
							addViewCopy(device,v);
						}
						continue;
					}else{
						//设置控件快照
						if(excludeFlag!=null && !mode){
							
							// Names in excludeFlag are matched against child names only while
							// disabling; a match gets a snapshot when one is requested and stays
							// enabled. For mode true the list is ignored, and every child with
							// getEnable true is enabled.
							for (String string : excludeFlag) {
								if(string.equals(v.getName())){
									need = true;
									if(needViewCoy){
										addViewCopy(device,v);
									}
									break;
								}
							}
						}
					}
					//设置控件可用状态
					if(!need){
						// Example: setViewRange calls this with mode false and a null excludeFlag,
						// so every enable-able view is disabled except back-flagged ones, which
						// are skipped and copied.
						if(v.getEnable()){
							v.getView().setEnabled(mode);
							setChildrenEnabled(device,v,mode,excludeFlag,needViewCoy);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 在UI线程中执行非变量类的动作
	 * @param container
	 * @param performs
	 * @param targets
	 */
	public static void performActions(final XmlViewContainer container, final List<BaseAction> performs, final Object... targets) {
		// A null or empty list, or a non-Activity appContext, posts nothing; the list and targets
		// are read only later, when the Runnable runs on the UI thread.
		if (performs!=null && performs.size()>0 && AppGlobals.appContext instanceof Activity) {
			((Activity) AppGlobals.appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (BaseAction ba : performs) {
						// VarActions are excluded here; runConditionBranches runs them itself on
						// the calling thread.
						if(ba instanceof VarAction){
							continue;						
						}
						ba.perform(container, AppGlobals.appContext, targets);
					}
				}
			});
		}
	}
	
	/**
	 * Same as showToast; a null message shows nothing.
	 */
	public static void showMessage(String message){
		showToast(message);
	}
	
	public static void showToast(final String message) {
		if (message != null && AppGlobals.appContext instanceof Activity) {
			((Activity)AppGlobals.appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Toast提示框
					CommonUtils.showShortToast(AppGlobals.appContext, message);
				}
			});
			
		}
	}
	
	/**
	 * 显示用户自定义的颜色
	 * @param color
	 */
	public static void fillScreenColor(final int color){
		// Without an Activity context there is no window to paint, so the call returns at once.
		final Activity activity;
		if(AppGlobals.appContext instanceof Activity){
			activity = (Activity) AppGlobals.appContext;
		}else{
			return;
		}
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// 获得显示屏的信息
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				// 得到屏幕的宽高
				int screenWidth = dm.widthPixels;
				// The bitmap is screen-sized: for 1080 x 1920 the array holds 2,073,600 ints,
				// about 8 MB, and the ARGB_8888 bitmap needs as much again.
				int screenHeight = dm.heightPixels;
				// 获取屏幕每一个像素值
				int[] pixels = new int[screenWidth * screenHeight];
				// 设置屏幕颜色
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = color;
				}
				// 采用颜色显示图像
				Bitmap pixel = Bitmap.createBitmap(pixels, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
				// 图像铺满窗口
				activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), pixel));
			}
		});
	}
	
	/**
	 * 打开一个子界面<br>
	 */
	public static void openPage(final XmlViewContainer container, final String pageName) {
		// Returns without action when appContext is not an Activity.
		final Activity activity;
		if(AppGlobals.appContext instanceof Activity){
			activity = (Activity) AppGlobals.appContext;
		}else{
			return;
		}
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// 先检测父节点中是否存在这个节点
				BaseView page = container.findView(pageName);
				// Only names that the container resolves with findView start PageView; the started
				// screen receives the name and the device id as the pageName and deviceId extras.
				if (page != null) {
					Intent intent = new Intent(activity, PageView.class);
					intent.putExtra("pageName", pageName);
					intent.putExtra("deviceId", container.getPageInfo().getDeviceId());

					activity.startActivity(intent);
				}
			}
		});
		
	}
	
	/**
	 * 退出应用程序
	 */
	public static void exitApp() {
		// The type check uses AppGlobals.appContext, while exit is called on
		// ViewGlobal.appContext, which must then be a RootActivity whenever it is non-null.
		if (AppGlobals.appContext instanceof RootActivity) {
			
			((RootActivity) AppGlobals.appContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (ViewGlobal.appContext != null) {
						((RootActivity) ViewGlobal.appContext).exit();
					}
					
				}
			});
			
		}
	}
	
	/**
	 * 显示、隐藏组合列表
	 * @param flag
	 */
	public static void showDrop2(final XmlViewContainer container, final String viewName, final String flag){
		if(AppGlobals.appContext instanceof Activity){
			if(AppGlobals.appContext instanceof Activity){
				((Activity) AppGlobals.appContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The lookup runs on the UI thread; only DropView and SpinnerView respond,
						// each given the container and flag, and any other view type or a missing
						// name is ignored.
						BaseView v = container.findView(viewName);
						if (v != null) {
							if(v instanceof DropView){
								DropView dropView = (DropView) v;
								dropView.showDrop(container, flag);
							} else if (v instanceof SpinnerView) {
								SpinnerView spView = (SpinnerView) v;
								spView.showDrop(container, flag);
							}
						}
						
					}
				});
				
			}
			
		}
	}
	
	/**
	 * 执行条件语句
	 * @param condition
	 * @param targets
	 */
	public static void runCondition(XmlViewContainer container,Condition condition,Object... targets){
		// A null condition runs nothing; the top-level condition's own test gates all of its
		// actions and child conditions.
		if(condition!=null ){
				if(ExpressionUtils.evaluateCondition(container, condition,targets)){//条件判断成功
					//执行判断成功的条件语句中的语句
					runConditionBranches(container, condition, targets);
				}	
		}
	}
	
	/**
	 * 执行条件语句中的语句
	 * @param container
	 * @param condition
	 * @param targets
	 */
	private static void runConditionBranches(XmlViewContainer container, Condition condition,Object... targets){
		if(condition == null)
			return ;
		// VarActions run at once on the calling thread, in list order, before performActions posts
		// the remaining actions to the UI thread, so they have finished before any posted action
		// starts.
		if (condition.getActions() != null) {
			for (BaseAction ba : condition.getActions()) {
				if (ba instanceof VarAction){
					ba.perform(container, AppGlobals.appContext, targets);
				}
			}
			performActions(container, condition.getActions(), targets);
		}
		
		//存在子条件，则递归调用
		if(condition.getConditions()!=null){
			// The flags form an if/elseIf/else chain over the children in order: elseFlag is set
			// after a failed if, elseIfFlag after a failed elseIf, and both are cleared once a
			// branch runs or an else is reached. An elseIf or else is considered only while one of
			// them is set.
			boolean elseIfFlag = false;
			boolean elseFlag = false;
			for(Condition c:condition.getConditions()){
				//if判断
				if(c.getType().equals("if")){
					boolean cmp = ExpressionUtils.evaluateCondition(container, c, targets);
					if(cmp){
						runConditionBranches(container,c,targets);
						elseIfFlag = elseFlag = false;
					}else{
						elseIfFlag = false;
						elseFlag = true;
					}
				}
				//elseIf判断
				if(c.getType().equals("elseIf") && (elseIfFlag||elseFlag)){
					boolean cmp = ExpressionUtils.evaluateCondition(container, c, targets);
					if(cmp){
						runConditionBranches(container,c,targets);
						elseIfFlag = elseFlag = false;
					}else{
						elseIfFlag = true;
						elseFlag = false;
					}
				}
				
				//else判断
				if(c.getType().equals("else") && (elseIfFlag||elseFlag)){
					// The else branch still evaluates its own condition and runs only if that is
					// true; the chain ends either way.
					boolean cmp = ExpressionUtils.evaluateCondition(container, c, targets);
					if(cmp){
						runConditionBranches(container,c,targets);
					}
					elseIfFlag = elseFlag = false;
				}
			}
		}
	}
	
	
	/**
	 * 执行业务逻辑判断Condition2节点<br>
	 * @param dxicon Condition节点
	 * @param dpicon DvidCollect节点
	 */
	public static void runDvidCondition(XmlViewContainer container, DvidInfo dpicon, Condition dxicon) {
		if (dxicon != null) {
			// The fresh Condition carries only the expression with dvids replaced through dpicon's
			// container and is evaluated without targets; dpicon must be non-null whenever the
			// condition text is.
			Condition newicon = new Condition();
			// 替换dvid
			if (dxicon.getCondition() != null) {
				newicon.setCondition(ExpressionUtils.replaceDvids(dpicon.getXmlContainer(), dxicon.getCondition()));
			}
			if(ExpressionUtils.evaluateCondition(container, newicon)){
				runDvidConditionBranches(container,dpicon,dxicon);
			}
		}
	}
	
	/**
	 * 执行dvid条件语句中的语句
	 * @param container
	 * @param dpicon
	 * @param dxicon
	 */
	public static void runDvidConditionBranches(XmlViewContainer container,DvidInfo dpicon,Condition dxicon) {
		if (dxicon == null)
			return ;
		// Only AlarmAction entries run, each handed dpicon; other action types in the list are
		// ignored here.
		if (dxicon.getActions() != null && dxicon.getActions().size() != 0) {
			// 有action全执行
			for (BaseAction ba : dxicon.getActions()) {
				if (ba instanceof AlarmAction){
					((AlarmAction)ba).perform(dpicon);
				}
			}
		}
		// 存在子条件，则递归调用
		if (dxicon.getConditions() != null) {
			boolean elseIfFlag = false;
			boolean elseFlag = false;
			
			for (Condition c : dxicon.getConditions()) {
				// Each child's expression is rewritten with dpicon's dvids before evaluation,
				// while the recursion receives the original child c, whose own expression is not
				// used again there.
				Condition newic = new Condition();
				// 替换dvid
				if (c.getCondition() != null) {
					newic.setCondition(ExpressionUtils.replaceDvids(dpicon.getXmlContainer(), c.getCondition()));
				}
				// if判断
				if (c.getType().equals("if") ) {
					boolean cmp = ExpressionUtils.evaluateCondition(container, newic);

					if(cmp){
						runDvidConditionBranches(container,dpicon,c);
						elseIfFlag = elseFlag = false;
					}else{
						elseIfFlag = false;
						elseFlag = true;
					}
					
				}
				// The flag handling matches runConditionBranches: an elseIf or else is tested only
				// after a failed earlier branch in the same chain.
				if (c.getType().equals("elseIf") && (elseIfFlag||elseFlag)) {
					boolean cmp = ExpressionUtils.evaluateCondition(container,newic);
					
					if(cmp){
						runDvidConditionBranches(container,dpicon,c);
						elseIfFlag = elseFlag = false;
					}else{
						elseIfFlag = true;
						elseFlag = false;
					}
				}
				if ((c.getType().equals("else") && (elseIfFlag||elseFlag))){
					boolean cmp = ExpressionUtils.evaluateCondition(container,newic);
					
					if(cmp){
						runDvidConditionBranches(container,dpicon,c);
					}
					elseIfFlag = elseFlag = false;
				}
			}
		}
	}
	
	/**
	 * 设置控件范围全局还是公共界面
	 * @param container
	 * @param mode true为全局，false为公共界面范围
	 */
	public static void setViewRange(XmlViewContainer container,boolean mode){
		
		// A container without a root view changes nothing.
		BaseView parentView = container.getRoot();
		if (parentView != null) {
			if(mode){
				//设置右侧公共区控件不可用
				DeviceViewHelper.setPanelVisible(container,false,-1, -1);
			}else{
				//设置右侧功能区可见，左侧不可用
				DeviceViewHelper.setPanelVisible(container,true, -1, -1);
				// Disabling passes no exclusions and requests snapshots, so only back-flagged
				// children are copied and left enabled.
				DeviceViewHelper.setChildrenEnabled(container.getPageInfo(), parentView, false, null,true);
			}
		}
	}
	
	/**
	 * 更新未读消息数对应的dvid
	 * @param deviceId
	 */
	public static void updateDeviceType(String deviceId){
		final DeviceView deviceView = ViewManager.getDeviceView(deviceId);
		if(deviceView!=null){
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer bgLayout = deviceView.getPreviewContainer();
			
			// Counts unread typeDevice messages for the logged-in user, so AppGlobals.loginUser
			// must be set; the one count is shared by both containers.
			int type = DBUtil.getInstance().countUnreadMsg(deviceId, "typeDevice", AppGlobals.loginUser.getUid());
			if (mainContainer != null) {
				// dvid 1000 is written only if the container declares it; the preview container
				// gets the same value below.
				DvidInfo dci = mainContainer.getDvidInfo(String.valueOf(1000));
				if (dci != null) {
					dci.updateValue(String.valueOf(type));
				}
			}
			if (bgLayout != null) {
				DvidInfo dci = bgLayout.getDvidInfo(String.valueOf(1000));
				if (dci != null) {
					dci.updateValue(String.valueOf(type));
				}
			}
		}
	}
	
	/**
	 * 更新机器开关状态对应的dvid
	 * @param deviceId
	 */
	public static void updateDeviceSwitch(String deviceId, boolean flag){
		final DeviceView deviceView = ViewManager.getDeviceView(deviceId);
		if(deviceView!=null){
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer bgLayout = deviceView.getPreviewContainer();
			
			if (mainContainer != null) {
				DvidInfo dci = mainContainer.getDvidInfo(String.valueOf(1001));
				if (dci != null) {
					// Writes "1" for true and "0" for false to dvid 1001 in each container that
					// declares it.
					if(flag)dci.updateValue("1");
					else dci.updateValue("0");
				}
			}
			if (bgLayout != null) {
				DvidInfo dci = bgLayout.getDvidInfo(String.valueOf(1001));
				if (dci != null) {
					if(flag)dci.updateValue("1");
					else dci.updateValue("0");
				}
			}
		}
	}
	
	/**
	 * 更新机器在线情况对应的dvid
	 * @param curDevice
	 */
	public static void updateDeviceOnline(BaseDevice curDevice){
		final DeviceView deviceView = ViewManager.getDeviceView(curDevice.getDeviceId());
		if(deviceView!=null){
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer bgLayout = deviceView.getPreviewContainer();
			
			if (mainContainer != null) {
				DvidInfo dci = mainContainer.getDvidInfo(String.valueOf(1002));
				if (dci != null) {
					// dvid 1002 is "1" when the device is reachable either online or over the LAN;
					// for example, isOnline false with isLanOnline true gives "1".
					if(curDevice.isOnline() || curDevice.isLanOnline())dci.updateValue("1");
					else dci.updateValue("0");
				}
			}
			if (bgLayout != null) {
				DvidInfo dci = bgLayout.getDvidInfo(String.valueOf(1002));
				if (dci != null) {
					if(curDevice.isOnline() || curDevice.isLanOnline())dci.updateValue("1");
					else dci.updateValue("0");
				}
			}
		}
	}
	
	/**
	 * 更新机器仅局域网在线状态对应的dvid
	 * @param curDevice
	 */
	public static void updateDeviceState(BaseDevice curDevice){
		final DeviceView deviceView = ViewManager.getDeviceView(curDevice.getDeviceId());
		if(deviceView!=null){
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer bgLayout = deviceView.getPreviewContainer();
			
			if (mainContainer != null) {
				DvidInfo dci = mainContainer.getDvidInfo(String.valueOf(1003));
				if (dci != null) {
					// dvid 1003 is "1" only for a device that is LAN-online without being online;
					// with isOnline true it is "0" whatever isLanOnline returns.
					if(!curDevice.isOnline() && curDevice.isLanOnline())dci.updateValue("1");
					else dci.updateValue("0");
				}
			}
			if (bgLayout != null) {
				DvidInfo dci = bgLayout.getDvidInfo(String.valueOf(1003));
				if (dci != null) {
					if(!curDevice.isOnline() && curDevice.isLanOnline())dci.updateValue("1");
					else dci.updateValue("0");
				}
			}
		}
	}
	
	/**
	 * 更新机器状态数据对应的dvid
	 * @param deviceId
	 */
	public static void updateDeviceValue(String deviceId, String value){
		final DeviceView deviceView = ViewManager.getDeviceView(deviceId);
		if(deviceView!=null){
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			
			// Unlike the other updaters, this writes dvid 1009 to the main container only and
			// leaves the preview container untouched.
			if (mainContainer != null) {
				DvidInfo dci = mainContainer.getDvidInfo(String.valueOf(1009));
				if (dci != null) {
					dci.updateValue(value);
				}
			}
		}
	}
	
	/**
	 * 更新数据值及单位对应的dvid
	 * @param device
	 * @param dataValue
	 * @param unit
	 */
	public static void updateDataValues(BaseDevice device, String dataValue, String unit){
		final DeviceView deviceView = ViewManager.getDeviceView(device.getDeviceId());
		if(deviceView != null){
			
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer previewContainer = deviceView.getPreviewContainer();
			if (mainContainer != null) {
				// The unit in dvid 1008 changes only for a value that is neither "0" nor empty, so
				// for "0" or "" the previous unit stays while dvid 1007 takes the new value.
				// dataValue must be non-null, as equals runs before the emptiness test.
				if(!dataValue.equals("0") && !TextUtils.isEmpty(dataValue)){
					setDvidValue(mainContainer, 1008, unit);
				}
				setDvidValue(mainContainer, 1007, dataValue);
			}
			if (previewContainer != null) {
				if(!dataValue.equals("0") && !TextUtils.isEmpty(dataValue)){
					setDvidValue(previewContainer, 1008, unit);
				}
				setDvidValue(previewContainer, 1007, dataValue);
			}
		}
	}
	
	public static void updateWeather(BaseDevice device, JSONObject weather) throws JSONException {
		Logger.info(logTag, "天气数据接收，更新界面显示dvid");
		final DeviceView deviceView = ViewManager.getDeviceView(device.getDeviceId());
		if(deviceView != null){
			
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer previewContainer = deviceView.getPreviewContainer();
			
			// getJSONObject and getString throw JSONException when now, f1 or any of these fields
			// is missing, so a malformed payload changes no dvid; this parsing happens only when
			// the device has a view.
			JSONObject o = weather.getJSONObject("now");
			JSONObject f1 = weather.getJSONObject("f1");
			String temperature = o.getString("temperature");
			String weatherCode = o.getString("weather_code");
			String weatherTxt = o.getString("weather");
			String fsTemp1High = f1.getString("day_air_temperature");
			String fsTempght = f1.getString("night_air_temperature");
			
			// aqiDetail is optional; without it, dvid 20004 keeps its previous value.
			JSONObject aqiDetail = o.optJSONObject("aqiDetail");
			if (mainContainer != null) {
				setDvidValue(mainContainer, 20001, temperature);
				setDvidValue(mainContainer, 20002, weatherCode);
				setDvidValue(mainContainer, 20003, weatherTxt);
				if(aqiDetail != null)
					setDvidValue(mainContainer, 20004, aqiDetail.optString("pm2_5"));
				// The future-day dvids come from lookupDefineValue on every call; a failed lookup
				// yields -1, which setDvidValue then looks up as dvid "-1".
				setDvidValue(mainContainer, lookupDefineValue("DVID_FUTURE1_WEATHER_TEMP_LOW"), fsTempght);
				setDvidValue(mainContainer, lookupDefineValue("DVID_FUTURE1_WEATHER_TEMP_HIGH"), fsTemp1High);
			}
			if (previewContainer != null) {
				setDvidValue(previewContainer, 20001, temperature);
				setDvidValue(previewContainer, 20002, weatherCode);
				setDvidValue(previewContainer, 20003, weatherTxt);
				if(aqiDetail != null)
					setDvidValue(previewContainer, 20004, aqiDetail.optString("pm2_5"));
				setDvidValue(previewContainer, lookupDefineValue("DVID_FUTURE1_WEATHER_TEMP_LOW"), fsTempght);
				setDvidValue(previewContainer, lookupDefineValue("DVID_FUTURE1_WEATHER_TEMP_HIGH"), fsTemp1High);
			}
		}
	}
	/**
	 * Reads the named int field of com.garrevan.base.define.d through an instance, so the class needs
	 * an accessible no-argument constructor. Returns -1 on any of the caught failures.
	 */
	private static int lookupDefineValue(String key){
		int returnValue = -1;
		try {
			// The class lookup, instantiation and field search are repeated on every call; no
			// result is cached.
			Class<?> c = Class.forName("com.garrevan.base.define.d");
			Object o = c.newInstance();
			Field f = c.getDeclaredField(key);
			f.setAccessible(true);
			// getInt widens byte, short and char fields to int; other field types raise
			// IllegalArgumentException, which is caught below and leaves -1.
			returnValue = f.getInt(o);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	
	public static void updateActionInfo(BaseDevice device,JSONObject value) throws JSONException {
		// A device without status, or a null value, returns before any menu work.
		if(device == null || device.getStatus() == null || value == null) {
			return;
		}
		
		// The as object must already exist in the status, since getJSONObject throws otherwise;
		// the keys written below update it in place.
		JSONObject as = device.getStatus().getJSONObject("as");
		String id = value.optString("id");
		Guide menuItem = MenuController.getInstance().getMenuItem(id);
		// executeMenu runs even when menuItem is null; its returned step must be numeric whenever
		// menuItem is found, because it is parsed with Integer.valueOf below.
		String curStep = MenuController.getInstance().executeMenu(menuItem, value);

		if (menuItem != null) {
			// The third argument is true only for an id above 1077 and a model id that the
			// contains substring test does not find in the comma-joined list; for example, id 1078
			// with a model outside it gives true. id must be numeric here.
			String[] stepDisplay = menuItem.getStepDisplay(curStep,
					value.optString("status"), Integer.valueOf(id).intValue() > 1077
							&& !"dqrzuh,banfoo,gueqce".contains(device.getModelId()));
			as.put(String.valueOf(3001), menuItem.getName());
			value.put("name", menuItem.getName());
			if (stepDisplay != null) {
				as.put(String.valueOf(3005), stepDisplay[0]);
				as.put(String.valueOf(3007), stepDisplay[1]);
				as.put(String.valueOf(3008), stepDisplay[2]);
				value.put("stepInfo", stepDisplay[2]);
				value.put("stepPic", stepDisplay[1]);
			}
			as.put(String.valueOf(3002), menuItem.getCurrentStep());
			// isStepNeedDevice is asked about the next step: for curStep "2" it checks step 3,
			// storing 1 or 0 as an int.
			as.put(String.valueOf(3009), menuItem.isStepNeedDevice(
					Integer.valueOf(curStep).intValue() + 1) ? 1 : 0);
		} else {// 未找到菜单项
			// Without a menu item the step slots are reset and the name and step keys on value are
			// blanked, so listeners receive empty strings instead of values left from an earlier
			// message.
			as.put(String.valueOf(3001), "null");
			as.put(String.valueOf(3005), "");
			as.put(String.valueOf(3007), "");
			as.put(String.valueOf(3008), "");
			as.put(String.valueOf(3002), "-1");
			as.put(String.valueOf(3009), -1);
			value.put("stepInfo", "");
			value.put("stepPic", "");
			value.put("name", "");
		}
		// These four keys are set on both paths, from the raw id, the step returned by
		// executeMenu, and the message's left and status fields.
		as.put(String.valueOf(3000), id);
		as.put(String.valueOf(3003), curStep);
		as.put(String.valueOf(3004), value.optString("left"));
		as.put(String.valueOf(3006), value.optString("status"));
		
		// The copy carries the from device id, so the caller's value gains name, and possibly
		// stepInfo and stepPic, but not from; the copy is sent as a string under message 2081.
		JSONObject newValue = new JSONObject(value.toString());
		newValue.put("from", device.getDeviceId());
		HandlerRegistry.sendMsg(2081, newValue.toString());
	}
	
	/**
	 * 处理设备菜单消息，更新界面dvid
	 * @param device
	 * @param value
	 */
	public static void handleDeviceMessage(BaseDevice device,JSONObject value) throws JSONException{
		// Only actsPost messages update the status object and broadcast; the container dvids below
		// are updated for every message whose device has a view, so for actsPost executeMenu runs
		// once there and once more per container.
		if ("actsPost".equals(value.optString("cmd"))) {
			updateActionInfo(device, value);
			
		}
		
		final DeviceView deviceView = ViewManager.getDeviceView(device.getDeviceId());
		if(deviceView != null){
			
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer previewContainer = deviceView.getPreviewContainer();
			// The menu item is looked up once and shared by both containers; updateItemInfo calls
			// executeMenu again for each.
			Guide menuItem = MenuController.getInstance().getMenuItem(value.optString("id"));
			if (mainContainer != null) {
				updateItemInfo(mainContainer, value, menuItem);
			}
			if (previewContainer != null) {
				updateItemInfo(previewContainer, value, menuItem);
			}
		}
	}
	//update item info
	private static void updateItemInfo(XmlViewContainer container,JSONObject value,Guide menuItem) {
		// The step is recomputed per container; curStep must be numeric when menuItem is found,
		// since it is parsed for dvid 3009.
		String curStep = MenuController.getInstance().executeMenu(menuItem, value);
		String status = value.optString("status");
		if (menuItem != null && container != null && container.getPageInfo() != null) {
			// Unlike updateActionInfo, the flag comes from the SDK menu manager's checkStatus for
			// the menu id, combined with the same model-id substring test, with the model id taken
			// from the container's page info.
			String[] stepDisplay = menuItem.getStepDisplay(curStep, status, MachtalkSDK.getMenuManager().checkStatus(
					Integer.valueOf(menuItem.getMenuId()).intValue()) && !"dqrzuh,banfoo,gueqce".contains(container.getPageInfo().getModelId()));
			setDvidValue(container, 3002, "" + menuItem.getCurrentStep());
			setDvidValue(container, 3001, menuItem.getName());
			if (stepDisplay != null) {
				setDvidValue(container, 3005, stepDisplay[0]);
				setDvidValue(container, 3007, stepDisplay[1]);
				setDvidValue(container, 3008, stepDisplay[2]);
			}
			// Stored here as the string "1" or "0", where updateActionInfo stores an int.
			setDvidValue(container, 3009, menuItem.isStepNeedDevice(
					Integer.valueOf(curStep).intValue() + 1) ? "1" : "0");
		} else {
			setDvidValue(container, 3002, "-1");
			setDvidValue(container, 3001, "null");
			setDvidValue(container, 3005, "");
			setDvidValue(container, 3007, "");
			setDvidValue(container, 3008, "");
			setDvidValue(container, 3009, "-1");
		}
		// These dvids are written whether or not the menu item was found.
		setDvidValue(container, 3000, value.optString("id"));
		setDvidValue(container, 3003, curStep);
		setDvidValue(container, 3004, value.optString("left"));
		setDvidValue(container, 3006, status);
	}
	/**
	 * dvid赋值
	 * @param xmlContainer
	 * @param dvid
	 * @param value
	 */
	public static void setDvidValue(XmlViewContainer xmlContainer, int dvid, String value){
		// A dvid that the container does not declare is skipped silently; xmlContainer must be
		// non-null.
		DvidInfo dvidInfo = xmlContainer.getDvidInfo(String.valueOf(dvid));
		if(dvidInfo != null){
			dvidInfo.updateValue(value);
		}
	}

	/**
	 * 清空界面的的某控件的文本
	 * @param deviceId 
	 * @param dvid 控件文本对应的dvid
	 */
	public static void clearContainerDvid(final String deviceId, final String dvid) {
		// The view lookup and the text change are both posted to the UI thread, and both
		// containers are cleared for the given dvid; with no Activity context nothing is cleared.
		if (AppGlobals.appContext instanceof Activity) {
			((Activity) AppGlobals.appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceView deviceView = ViewManager.getDeviceView(deviceId);
					if(deviceView != null){
						if (deviceView.getMainContainer() != null) {
							deviceView.getMainContainer().setAllText(dvid);
						}
						if (deviceView.getPreviewContainer() != null) {
							deviceView.getPreviewContainer().setAllText(dvid);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 我猜数据接收后，更新界面显示的dvid
	 * @param device
	 * @param key 不为空时才更新1005
	 * @param value
	 * @param info
	 * @param detail
	 */
	public static void updateGuessData(BaseDevice device, String key, String value, String info, String detail){
		final DeviceView deviceView = ViewManager.getDeviceView(device.getDeviceId());
		if(deviceView != null){
			Logger.info(logTag, "我猜数据接收，更新界面显示dvid");
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer previewContainer = deviceView.getPreviewContainer();
			if (mainContainer != null) {
				// Only whether key is null matters; its content is never used, and value goes to
				// dvid 1005.
				if(key != null){
					setDvidValue(mainContainer, 1005, value);
				}
				// Info and detail are written on every call, even when key is null.
				setDvidValue(mainContainer, 1004, info);
				setDvidValue(mainContainer, 1006, detail);
			}
			if (previewContainer != null) {
				if(key != null){
					setDvidValue(previewContainer, 1005, value);
				}
				setDvidValue(previewContainer, 1004, info);
				setDvidValue(previewContainer, 1006, detail);
			}
		}
	}
	
	/**
	 * 更新机器模式对应的dvid
	 * @param curDevice
	 */
	public static void updateDeviceMode(BaseDevice curDevice, int mode){
		final DeviceView deviceView = ViewManager.getDeviceView(curDevice.getDeviceId());
		if(deviceView!=null){
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer bgLayout = deviceView.getPreviewContainer();
			
			if (mainContainer != null) {
				// The int mode is written as its decimal string, so 3 becomes "3", to dvid 1011 in
				// both containers.
				DvidInfo dci = mainContainer.getDvidInfo(String.valueOf(1011));
				if (dci != null) {
					dci.updateValue(String.valueOf(mode));
				}
			}
			if (bgLayout != null) {
				DvidInfo dci = bgLayout.getDvidInfo(String.valueOf(1011));
				if (dci != null) {
					dci.updateValue(String.valueOf(mode));
				}
			}
		}
	}
}
