/*
 * Switches the target TabsView to the configured tab position once the parent change action
 * succeeds.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.TabsView;

public class TabChangeAction extends ChangeAction
{
	private String position;

	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args)
	{
		if (super.perform(container, context, args))
		{
			Logger.i("TabChangeAction", "position=" + position);
			// With no position nothing switches; the result is true whether or not the parent
			// succeeded.
			if (this.position != null)
			{
				((TabsView) targetView).changTab(Integer.valueOf(this.position));
			}
		}
		return true;
	}

}
