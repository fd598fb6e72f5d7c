/*
 * Holds every table name and column name, plus the database file name and schema version, for the
 * helper that implements this interface. Several values repeat across tables, such as ID for
 * DEVICE, COMMON_DATA and MSG, and NAME for DEVICE and GROUP_TABLE, so a column name is unique
 * only within its own table.
 */
package com.garrevan.base.data;

public interface DbConstants {

	/**
	 * The upgrade and drop statements spell table names as literals, so renaming a table constant
	 * here does not change those statements.
	 */
	String DEVICE_TABLE = "DEVICE";
	
	String DEVICE_ID = "ID";
	
	String DEVICE_DID = "DID";
	
	String DEVICE_PID = "PID";
	
	String DEVICE_DUSER = "DUSER";
	
	String DEVICE_NEW = "NEW";
	
	String DEVICE_NAME = "NAME";
	
	String DEVICE_MODEL = "MODEL";
	
	String DEVICE_IS_DEFAULT = "ISDEFAULT";
	
	String DEVICE_VERSION = "VERSION";
	
	String DEVICE_LANPIN = "LANPIN";
	
	String DEVICE_IS_SHOW = "ISSHOW";
	
	String DEVICE_ORDER_NO = "ORDERNO";
	
	String GROUP_TABLE = "GROUP_TABLE";

	String GROUP_TGID = "TGID";

	String GROUP_GID = "GID";

	String GROUP_NAME = "NAME";

	String GROUP_USER = "GUSER";
	
	String MAP_TABLE = "MAP";

	String MAP_DEVICE_TID = "DEVICETID";

	String MAP_DEVICE_ID = "DEVICEID";

	String MAP_GROUP_ID = "GROUPID";

	String MAP_MUSER = "MUSER";
	
	String COMMON_DATA_TABLE = "COMMON_DATA";
	
	String COMMON_DATA_ID = "ID";
	
	String COMMON_DATA_TYPE = "DATA_TYPE";
	
	/**
	 * File that the default helper constructor opens.
	 */
	String DATABASE_NAME = "cloudwindow.db";
	
	/**
	 * Same strings as STEP_COUNT_DATE and STEP_COUNT_STEP.
	 */
	String STEP_RECORD_DATE = "STEP_DATE";
	
	String STEP_VALUE = "STEP";
	
	String INFORMATION_TABLE = "INFORMATION";
	
	String INFORMATION_ID = "INFOR_ID";
	
	String INFORMATION_TITLE = "INFOR_TITLE";
	
	String INFORMATION_URL = "INFOR_URL";
	
	String INFORMATION_TIME = "INFOR_TIME";
	
	String INFORMATION_FLAG = "INFOR_FLAG";
	
	String INFORMATION_SAVE_TIME = "INFOR_SAVE_TIME";
	
	String INFORMATION_RESOURCE = "INFOR_RESOURCE";
	
	String INFORMATION_ORDER_NO = "INFOR_ORDER_NO";
	
	String COMMON_DATA1 = "DATA1";
	
	String COMMON_DATA2 = "DATA2";
	
	String COMMON_DATA3 = "DATA3";
	
	String COMMON_DATA4 = "DATA4";
	
	String COMMON_DATA5 = "DATA5";
	
	String COMMON_DATA6 = "DATA6";
	
	String COMMON_DATA7 = "DATA7";
	
	String COMMON_DATA8 = "DATA8";
	
	String COMMON_DATA9 = "DATA9";
	
	String COMMON_DATA10 = "DATA10";
	
	String COMMON_DATA11 = "DATA11";
	
	String COMMON_DATA12 = "DATA12";
	
	String COMMON_DATA13 = "DATA13";
	
	String COMMON_DATA14 = "DATA14";
	
	String COMMON_DATA15 = "DATA15";
	
	String SERVER_TABLE = "SERVER";
	
	String SERVER_API_ADDR = "API_ADDR";
	
	String SERVER_LOGIN_ADDR = "LOGIN_ADDR";
	
	String SERVER_LOGIN_PORT = "LOGIN_PORT";
	
	String STEP_COUNT_TABLE = "STEP_COUNT";
	
	String STEP_COUNT_DATE = "STEP_DATE";
	
	String STEP_COUNT_BEGIN = "STEP_BEGIN";
	
	String STEP_COUNT_END = "STEP_END";
	
	String STEP_COUNT_RESET = "STEP_RESET";
	
	String STEP_COUNT_STEP = "STEP";
	
	String STEP_COUNT_REBOOT_TABLE = "STEP_COUNT_WHEN_REBOOT";

	/**
	 * Must match the last step in onUpgrade, which ends at 11. Raising it without adding a
	 * matching step makes every upgrade drop and recreate all tables.
	 */
	int DATABASE_VERSION = 11;
	
	/**
	 * 用户表名及字段名称
	 */
	String USER_TABLE = "USER";

	String USER_USERNAME = "USERNAME";

	String USER_NICKNAME = "NICKNAME";

	String USER_TELEPHONE = "TELEPHONE";

	String USER_PASSWORD = "PASSWORD";

	String USER_TYPE = "USERTYPE";
	
	String USER_AVATAR = "AVATAR";
	
	String USER_SUBSCRIBE = "SUBSCRIBE";
	
	String USER_EMAIL = "EMAIL";
	
	String USER_EXTPROP = "EXTPROP";
	
	String USER_UID = "UID";
	
	/**
	 * 消息表名及字段名称
	 */
	String MSG_TABLE = "MSG";

	String MSG_ID = "ID";

	String MSG_TITLE = "TITLE";

	String MSG_DESCRIPTION = "DESCRIPTION";

	String MSG_CONTENT = "CONTENT";

	String MSG_RECV_TIME = "RECV_TIME";

	String MSG_DEVICE = "DEVICE";
	
	String MSG_TYPE = "TYPE";
	
	String MSG_LEVEL = "LEVEL";
	
	String MSG_OFFICIAL_ID = "OFFICIALID";
	
	/**
	 * Reuses the DEVICE column name, so MSG and DEVICE both call this column DUSER.
	 */
	String MSG_DUSER = DEVICE_DUSER;
	
	String MSG_IMAGE = "IMAGE";

	/**
	 * 是否已读
	 */
	String MSG_IS_READ = "ISREAD";



}
