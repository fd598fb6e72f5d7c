/*
 * Defines the shared constants used to exchange user and message data with the app: intent extra
 * keys, broadcast action names, kick-off source codes, and a login-type enum that maps numeric
 * codes to constants.
 */
package com.ixritec.machtalk.util.export;

public final class Constant {
	
	public static final String INTENT_UID = "userId";
	public static final String INTENT_MSG_DETAIL_INFO = "msgDetailInfo";
	public static final String INTENT_IS_OFFLINE_MSG = "isOfflineMsg";
	
	// 用户/收件箱的类型，用于通知给app
	public static final String ACTION_MSG_FAULT = "com.machtalk.sdk.msgFault";
	public static final String ACTION_MSG_NOTIFY = "com.machtalk.sdk.msgNotify";
    public static final String ACTION_MSG_ALARM = "com.machtalk.sdk.msgAlarm";
    public static final String ACTION_MSG_KICKOUT = "com.machtalk.sdk.msgKickout";
    public static final String ACTION_MSG_OFFICIAL = "com.machtalk.sdk.msgOfficial";
	
	/**
	 * The five kick-off source codes are consecutive, from 9991 to 9995.
	 */
	public static final int KICKOFF_FROM_ANDROID_APP = 9991;
	public static final int KICKOFF_FROM_IOS_APP = 9992;
	public static final int KICKOFF_FROM_WINDOW = 9993;
	public static final int KICKOFF_FROM_WEB = 9994;
	public static final int KICKOFF_FROM_WEIXIN = 9995;
	
	public enum USER_LOGIN_TYPE{
		NORMAL(1), WEIXIN(7);
		private int mType;
		private USER_LOGIN_TYPE(int type){
			this.mType = type;
		}
		
		public int getType(){
			return mType;
		}
		
		/**
		 * This overload takes an int. Only 1 and 7 are matched; any other code falls back to
		 * NORMAL, so valueOf(3) returns NORMAL.
		 */
		public static USER_LOGIN_TYPE valueOf(int type) {
			USER_LOGIN_TYPE t = NORMAL;
			switch (type) {
			case 1:
				t = NORMAL;
				break;
			case 7:
				t = WEIXIN;
				break;
			default:
				t = NORMAL;
				break;
			}
			
			return t;
		}
	}
}
