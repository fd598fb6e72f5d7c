/*
 * Prepares the app's storage folders and, if that succeeds, feeds the given JSON data to the
 * version and catalogue check and to the error-code locale. It then sets the product catalogue's
 * product ID and installs DeviceMessageSender as ViewGlobal.viewStore.
 */
package com.garrevan.garrevan.helper;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.garrevan.adapter.DeviceMessageSender;
import com.garrevan.garrevan.adapter.ServerRequests;

public class StorageHelper {

	private static String TAG = StorageHelper.class.getSimpleName();


	public static boolean prepareStorage(String jsonData, String productID) {
		boolean enough = true;
		// When the folders can't be prepared, a tip is logged and false is returned before any of
		// the later setup runs.
		if (!ImageFileHelper.prepareAppFolders()) {
			enough = false;
			Logger.info(TAG, AppGlobals.appContext.getResources().getString(R.string.tip_sdcard_not_exists));
			return enough;
		}

		ServerRequests.checkAppVersionAndCatalog(jsonData, productID);
		ErrorCodeManager.getInstance().setLocale(jsonData);
		ProductCatalog.getInstance().setProductId(productID);
		ViewGlobal.viewStore = DeviceMessageSender.getInstance();

		return enough;
	}

}
