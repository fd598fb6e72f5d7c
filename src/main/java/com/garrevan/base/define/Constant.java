package com.garrevan.base.define;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants: the working folders on external storage, the product catalog id waiting to be
 * loaded, and the data point ids (aid) and values of the IR air-conditioner panel.
 */
public class Constant {

	/** Base folder of the app on external storage. */
	public static String rootUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "garrevan";

	/** Working folder: downloads, catalogs, error codes, device resources. */
	public static String cloudWindowUrl = rootUrl + File.separator + "cloudWindow";

	/** Product catalog id to load once the catalog is requested without one. */
	public static String pendingValue = null;

	/** Key of this app for the BLE device configuration library. */
	public static String BLE_CONFIG_KEY = "0000000000000000";

	/** Data point ids of the IR air-conditioner (the keys of the device status "as" object). */
	public enum IR_KTB_AID {
		SWITCH("1"), MODE("2"), CURRENT_TEMP("3"),
		CURRENT_SELF_ID("101"), CURRENT_THIRD_ID("102"), SEND_THIRD_MATCH_CODE("103"), SEND_THIRD_OPT_CODE("104"),
		MATCH_STATUS("105"), CODE_LIST("106"), CODEID_REPORT("107");

		private final String aid;

		IR_KTB_AID(String aid) {
			this.aid = aid;
		}

		public String getAid() {
			return aid;
		}
	}

	/** Values of the IR air-conditioner data points. */
	public enum IR_KTB_AID_VALUE {
		SWITCH_OFF("0"), SWITCH_ON("1"),
		MODE_AUTO("0"), MODE_COLD("1"), MODE_HOT("2"), MODE_BLAST("3"), MODE_DEHUMIDIFICATION("4"),
		CURRENT_SELF_ID_NONE("0"), CURRENT_THIRD_ID_NONE("0");

		private final String value;

		IR_KTB_AID_VALUE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
