/*
 * Back action that exits the app through DeviceViewHelper whenever a global application context is
 * set.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.PageView;

/**
 * 返回操作类型action.
 *
 */
public class BackAction extends BaseAction {
	private String autoClose;
    
    /**
     * 执行返回；autoClose为true且当前上下文不是PageView时返回false，否则返回true
     * @see BaseAction#perform(XmlViewContainer,Context,Object...)
     */
    @Override
    public boolean perform(XmlViewContainer container, Context context, Object... params) {
    	Context c = ViewGlobal.appContext;
    	if(c != null){
	    	// With autoClose "true", the exit happens only when that context is a PageView, and
	    	// false is returned otherwise. Without any context, nothing happens and the result is
	    	// true.
	    	if("true".equals(autoClose)){
	    		if(c instanceof PageView){
	    			DeviceViewHelper.exitApp();
	    		}else{
	    			return false;
	    		}
	    	}else{
	    		DeviceViewHelper.exitApp();
	    	}
    	}
        return true;
    }
}
