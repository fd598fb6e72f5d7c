/*
 * Writes an evaluated value straight into the page's device attribute named by dvid, and into the
 * matching DvidInfo when one exists.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.UiHelper;

/** 根据条件改变页面属性值<br>
 *  注意，此时会直接修改BaseDevice的属性 */
public class UpdateAction extends BaseAction {
	private static final String TAG = UpdateAction.class.getSimpleName();
	private String dvid;
	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args) {
		boolean performRet = false;
		if(dvid != null && value != null){
			// The value is evaluated with no decimals and round mode "round". Without both dvid
			// and value, only an error is logged and false is returned.
			String realValue = getRealValue(container, this.value, "0", "round", args);
			container.getPageInfo().putAttribute(dvid, realValue);
			DvidInfo dvidInfo = UiHelper.findDvidInfo(container, dvid);
			if (dvidInfo!=null) {
				dvidInfo.setValue(realValue);
			}
			performRet = true;
		}else{
			Logger.e(TAG, "dvid[" + this.dvid + "] or value is empty, can not update");
		}
		return performRet;
	}

}
