/*
 * Static helpers that pass message and device queries to the DBUtil singleton. Most calls are
 * scoped to the uid of AppGlobals.loginUser, so a logged-in user must be set before those methods
 * run. Updates build ContentValues and match rows on the ID column. Page, count and list queries
 * pass selection fragments that begin with " and ", plus their arguments in order.
 */
package com.garrevan.base.util;

import android.content.ContentValues;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;

import java.util.List;

/**
 * 消息操作工具类。包括消息的增删改查
 * 
 */
public class MsgUtil {

	/**
	 * function:保存消息
	 */
	public static long insertMsg(Msg msg){
		DBUtil dbUtil = DBUtil.getInstance();
		long id = dbUtil.saveMsg(msg);	
		return id;
	}
	
	/**
	 * function:通过id查找消息
	 */
	public static Msg findMsgById(String id){
		DBUtil dbUtil = DBUtil.getInstance();
		Msg msg = dbUtil.getMsgById(id, null);
		return msg;
	}
	
	/**
	 * function:设置消息为已读
	 */
	public static void setMsgRead(String id){
		ContentValues values = new ContentValues();
		// The read flag is stored as the string "1".
		values.put("ISREAD", "1");
		DBUtil.getInstance().updateMsg(values, "ID= ?", 
				new String[]{id});
	}
	
	/**
	 * function:更新消息字段
	 */
	public static void updateMsg(String id, String[] key, Object[] value){
		// Null arrays, or arrays of different lengths, make the call do nothing.
		if(key == null || value == null){
			return;
		}
		if(key.length != value.length){
			return;
		}
		ContentValues values = new ContentValues();
		for(int i = 0; i < key.length; i++){
			// Only String, Boolean and Integer values are written. Values of any other type,
			// including null, are left out of the update.
			if(value[i] instanceof String){
				values.put(key[i], (String)value[i]);
			}else if(value[i] instanceof Boolean){
				values.put(key[i], (Boolean)value[i]);
			}else if(value[i] instanceof Integer){
				values.put(key[i], (Integer)value[i]);
			}
		}
		DBUtil.getInstance().updateMsg(values, "ID= ?", 
				new String[]{id});
	}
	
	/**
	 * function:删除消息
	 */
	public static void deleteMsg(String id){
		DBUtil.getInstance().deleteMsg(id);
	}
	
	/**
	 * function:删除当前用户下的消息
	 */
	public static void deleteMsgsForCurrentUser(String type){
		// The message type goes first and the current user's uid second.
		DBUtil.getInstance().deleteMsgsByDeviceAndType(type, AppGlobals.loginUser.getUid());
	}
	
	/**
	 * function:获取当前官方消息
	 */
	public static List<Msg> queryOfficialMsgs(String officialId){
		// Official messages are those with type typeOfficial, DEVICE "0" and the given official
		// id.
		String selection = " and TYPE = ? and DEVICE = ? and OFFICIALID = ?";
		String[] selectionArgs = new String[]{"typeOfficial", "0", officialId};
		List<Msg> msgs = DBUtil.getInstance().getMsgsWithSelection(selection, selectionArgs, AppGlobals.loginUser.getUid());
		return msgs;
	}
	
	public static BaseDevice findEntry(String did, String uid){
		BaseDevice entryDevice = DBUtil.getInstance().getDeviceByDid(did, uid);
		return entryDevice;
	}
	
	public static BaseDevice findEntryAlternate(String uniqueId, String uid){
		return DBUtil.getInstance().getDevice(uniqueId, uid);
	}

	/**
	 * function:获取类型为#type#的消息个数
	 */
	public static int countMsgsByType(String type){
		String selection = " and TYPE = ?";
		String []selectionArgs = {type};
		
		return DBUtil.getInstance().countUnreadMsgWithSelection(selection, selectionArgs, AppGlobals.loginUser.getUid());
	}
	
	public static void saveUser(){
		DBUtil.getInstance().loadUser(AppGlobals.loginUser, DBUtil.KeyType.UID, AppGlobals.loginUser.getUid());
	}

	
	/**
	 * function:分页查询
	 */
	public static List<Msg> queryMsgsByType(String type, int offset, int limit, String uniqueId){
		// The type picks the selection. Device messages are also filtered by DEVICE = uniqueId,
		// while official and push messages are filtered by type alone and ignore uniqueId. Any
		// other type returns null, not an empty list.
		if("typeDevice".equals(type)){
			String selection = " and TYPE = ? and DEVICE = ?";
			return DBUtil.getInstance().getMsgPage(offset, limit, selection, 
					new String[]{"typeDevice", uniqueId}, AppGlobals.loginUser.getUid());
		}else if("typeOfficial".equals(type)){
			String selection = " and TYPE = ?";
			return DBUtil.getInstance().getMsgPage(offset, limit, selection, 
					new String[]{"typeOfficial"}, AppGlobals.loginUser.getUid());
		}else if("typePush".equals(type)){
			String selection = " and TYPE = ?";
			return DBUtil.getInstance().getMsgPage(offset, limit, selection, 
					new String[]{"typePush"}, AppGlobals.loginUser.getUid());
		}
		return null;
	}
	
}
