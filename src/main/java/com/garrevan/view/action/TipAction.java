/*
 * Shows a short toast whose text is a localized string for tips starting with "@", or else the tip
 * evaluated with decimal and round. It always returns false.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.container.XmlViewContainer;

public class TipAction extends BaseAction
{

	private String tip;
	private String decimal = "0";
	private String round = "down";

	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args)
	{
		String showtip = this.tip;
		if(this.tip.startsWith("@")){
			showtip = PropertiesLoader.getLocalizedString(container.getPageInfo(), this.tip);
		}else{
			showtip = getRealValue(container, this.tip, decimal, round, args);
		}
		
		// A null result shows no toast.
		if (showtip != null)
		{
			CommonUtils.showShortToast(context, showtip);
		}
		return false;
	}

}
