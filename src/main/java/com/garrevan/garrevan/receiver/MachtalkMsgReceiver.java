/*
 * Receives broadcasts from the messaging SDK and turns alarm, fault, official, notify and
 * module-update payloads into stored Msg records, system notifications, in-app dialogs or an
 * update page. onReceive dispatches on the intent action. Each deal method reads the
 * "msgDetailInfo" JSON and the "userId" extra, builds a Msg, and stores it with MsgUtil.insertMsg
 * to get its id. It then posts that id through HandlerRegistry and may pass the Msg to
 * showMsgNotification, which parses the id as the notification id and request code, so the insert
 * must come first. Offline alarm, fault, official and notify messages are stored and posted to
 * handlers but never raise a notification or dialog.
 */
package com.garrevan.garrevan.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.FaultInfo;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.cache.VersionCache;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.helper.FaultParser;
import com.garrevan.garrevan.helper.KickoutHandler;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.util.EnumData;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Machtalk Msg Receiver
 */
public class MachtalkMsgReceiver extends BroadcastReceiver {

	private static final String TAG = MachtalkMsgReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
        // Actions that match no branch are ignored. A notify payload of type "upgrade" also ends
        // up in dealModuleMsg.
        String action = intent.getAction();
        if ("com.machtalk.sdk.msgAlarm".equals(action)) {
            dealAlarmMsg(context, intent);
        } else if ("com.machtalk.sdk.msgFault".equals(action)) {
            dealFaultMsg(context, intent);
        } else if ("com.machtalk.sdk.msgOfficial".equals(action)) {
            dealOfficialMsg(context, intent);
        } else if ("com.machtalk.sdk.msgNotify".equals(action)) {
            dealNotifyMsg(context, intent);
        } else if ("msgProgressModule".equals(action)) {
            cancelProgressNotification(context, intent);
        } else if ("msgModule".equals(action)) {
            dealModuleMsg(context, intent);
        } else if ("com.machtalk.sdk.msgKickout".equals(action)) {
            // The kickout source arrives as decimal text and is mapped to a ClientType. A missing
            // or non-numeric extra makes Integer.valueOf throw NumberFormatException, which is
            // only logged, so KickoutHandler is not called.
            String kickoutFrom = intent.getStringExtra("msgKickoutFrom");
            try {
                EnumData.ClientType ct = EnumData.ClientType.valueOf(Integer.valueOf(kickoutFrom)
                        .intValue());
                KickoutHandler.onKickout(ct);
            } catch (NumberFormatException e) {
                Logger.d(TAG, "kickoutFrom NumberFormatException");
            }
        }
    }

	/**
	 * 有消息需要升级模组
	 */
	private void showUpdateNotification(Context context, String title,
			String text, UpdateMessage updateObj) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		// Defaults to the current time, and UpdateMessage.getTime() replaces it. If getTime throws
		// NumberFormatException, the current time is kept.
		long notifyTime = System.currentTimeMillis();
		try {
			notifyTime = updateObj.getTime();
		} catch (NumberFormatException ex) {
		}
		mBuilder.setContentTitle(title).setContentText(text)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(title)
				.setAutoCancel(true).setWhen(notifyTime);
		// Tapping the notification opens the "app_module_update" page, which receives the whole
		// UpdateMessage under "moduleInfo".
		Intent moduleIntent = PageIntents.createIntent("app_module_update");
		Bundle bundle = new Bundle();
		bundle.putSerializable("moduleInfo", updateObj);
		moduleIntent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code. A fresh request id from AppGlobals keeps each module notification's extras
		// separate.
		PendingIntent detailIntent = PendingIntent.getActivity(context,
				Integer.valueOf(AppGlobals.currentRequestId()),
				moduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(detailIntent);
		// The notification id is the module message mid parsed as an int, so the mid must be
		// numeric text or parseInt throws. cancelProgressNotification cancels by the same mid once
		// the update succeeds.
		mNotificationManager.notify(Integer.parseInt(updateObj.getMid()),
				mBuilder.build());
	}

	/**
	 * show msg notification
	 */
	private void showMsgNotification(Context context, Msg msg) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			// Fault messages carry both a description and content, so the description is shown.
			// Messages without a description fall back to their content.
			String content = msg.getDescription();
			if (content == null) {
				content = msg.getContent();
			}

			// recvTime holds the payload's "ts" or the current milliseconds as text. Text that is
			// not a long leaves the current time in place.
			long notifyTime = System.currentTimeMillis();
			try {
				notifyTime = Long.parseLong(msg.getRecvTime());
			} catch (NumberFormatException ex) {
			}

			// Global switches. When they are unset, sound defaults to on and vibration to off.
			boolean notifySwitch = CacheManager.getBoolean(
					"isSoundOn", true);
			boolean vibrationFlag = CacheManager.getBoolean(
					"isVibrateOn", false);

			// Per-device alarm switch, keyed by the bare device id. Messages without a device id,
			// such as official ones, count as switched on.
			boolean isAlarmOn = true;
			String targetId = msg.getDeviceId();
            if (null != targetId) {
                isAlarmOn = CacheManager.getBoolean(targetId, true);
            }

			Intent msgIntent = PageIntents.createIntent("app_msg_detail");
			Bundle bundle = new Bundle();
			bundle.putSerializable("msgInfo", msg);
			msgIntent.putExtras(bundle);

			// The stored row id is both the request code and, below, the notification id. It must
			// fit in an int. Each message therefore gets its own pending intent, and
			// FLAG_UPDATE_CURRENT does not overwrite another message's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					Integer.parseInt(msg.getId()), msgIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// From API 26 a channel is required, and its sound and vibration cannot be changed
			// once created. The channel id therefore encodes the effective combination. For
			// example, sound on and vibration off gives "msg_s", and both off gives "msg_", so at
			// most four channels exist.
			if (Build.VERSION.SDK_INT >= 26) {
				boolean channelSound = isAlarmOn && notifySwitch;
				boolean channelVibrate = isAlarmOn && vibrationFlag;
				String channelId = "msg_" + (channelSound ? "s" : "") + (channelVibrate ? "v" : "");
				NotificationChannel notificationChannel = new NotificationChannel(
						channelId, channelId,
						NotificationManager.IMPORTANCE_HIGH);
				// A new channel plays the default sound unless the sound is cleared explicitly.
				if (!channelSound) {
					notificationChannel.setSound(null, null);
				}
				notificationChannel.enableVibration(channelVibrate);
				mNotificationManager.createNotificationChannel(notificationChannel);
				Notification.Builder mBuilder = new Notification.Builder(context,channelId);
				mBuilder.setContentTitle(msg.getTitle()).setContentText(content)
						.setSmallIcon(R.drawable.ic_launcher)
						.setTicker(msg.getTitle()).setAutoCancel(true)
						.setWhen(notifyTime);

				// Same switch table as the channel: alarm off sets no defaults; sound and vibrate
				// set both; sound alone sets DEFAULT_SOUND; vibrate alone sets DEFAULT_VIBRATE. On
				// API 26 and later the channel settings take precedence.
				if (isAlarmOn) {
					if (notifySwitch) {
						if (vibrationFlag) {
							mBuilder.setDefaults(Notification.DEFAULT_SOUND
									| Notification.DEFAULT_VIBRATE);
						} else {
							mBuilder.setDefaults(Notification.DEFAULT_SOUND);
						}
					} else {
						if (vibrationFlag) {
							mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
						}
					}
				}

				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(Integer.parseInt(msg.getId()),
						mBuilder.build());

			} else {
				// Before API 26 there are no channels, so only these defaults decide sound and
				// vibration.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setContentTitle(msg.getTitle()).setContentText(content)
						.setSmallIcon(R.drawable.ic_launcher)
						.setTicker(msg.getTitle()).setAutoCancel(true)
						.setWhen(notifyTime);

				if (isAlarmOn) {
					if (notifySwitch) {
						if (vibrationFlag) {
							mBuilder.setDefaults(Notification.DEFAULT_SOUND
									| Notification.DEFAULT_VIBRATE);
						} else {
							mBuilder.setDefaults(Notification.DEFAULT_SOUND);
						}
					} else {
						if (vibrationFlag) {
							mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
						}
					}
				}

				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(Integer.parseInt(msg.getId()),
						mBuilder.build());
			}
		}

	}

	/**
	 * show msg dialog when cloudwindow is running
	 */
	private void showOfficialDialog(final Msg msg, final int what) {
		// Built from the application context rather than an activity.
		CommonDialog dialog = EngineFactory.createEngine(
				AppGlobals.appContext, EngineFactory.TYPE_EDIT);

		// "sceneApply" keeps the cancel button and the default cancelability. Its confirm posts
		// 10049, and the what/id message is posted on any dismissal. Every other type has no
		// cancel button, cannot be cancelled, and posts the what/id message only when confirmed.
		if ("sceneApply".equals(msg.getOfficialId())) {
			dialog.setTitle(msg.getTitle());
			dialog.setConfirmButton(R.string.go_look,
					new CommonDialog.ClickCallback() {
						@Override
						public void onAction() {
							HandlerRegistry.sendMsg(10049,
									Integer.valueOf(10049));
						}
					});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					HandlerRegistry.sendMsg(what, msg.getId());
				}
			});
		} else {
			dialog.hideCancelButton();
			dialog.setCancelable(false);
			// Of the non-"sceneApply" types, only "reset" keeps a title.
			if ("reset".equals(msg.getOfficialId())) {
				dialog.setTitle(msg.getTitle());
			} else {
				dialog.hideTitle();
			}

			dialog.setConfirmButton(R.string.i_know,
					new CommonDialog.ClickCallback() {
						@Override
						public void onAction() {
							HandlerRegistry.sendMsg(what, msg.getId());
						}
					});
		}
		// For "transfer", the content is HTML with an underlined blue tip appended. Tapping the
		// content view opens the "app_host_help" page.
		if ("transfer".equals(msg.getOfficialId())) {
			dialog.setContent(Html.fromHtml(msg.getContent()
					+ "<br><br><font color=blue><u>"
					+ AppGlobals.appContext.getString(R.string.tip_host_power)
					+ "</u></font>"));
			dialog.getContentView().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = PageIntents
									.createIntent("app_host_help");
							AppGlobals.appContext.startActivity(intent);
						}
					});
		} else {
			dialog.setContent(msg.getContent());
		}

		dialog.show();
	}

	/**
	 * deal for alarm msg
	 */
	private void dealAlarmMsg(Context context, Intent intent) {
		try {
			String json = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOffline =  intent
                    .getBooleanExtra("isOfflineMsg", false);
			// Both extras are required. Without either, the message is dropped before any parsing.
			if (null == json || null == userId) {
				Logger.d(TAG, "dealAlarmMsg 数据错误.");
				return;
			}

			JSONObject alarmJson = new JSONObject(json);
			// The payload needs "aid" and "msg", and "aid" must have exactly three entries.
			if (alarmJson.has("aid") && alarmJson.has("msg")) {
				JSONArray jArray = alarmJson.optJSONArray("aid");
				if (jArray.length() != 3) {
					Logger.d(TAG, "Alarm消息格式不正确.");
					return;
				}
				
				String did = alarmJson.optString("from");
				// The sender id in "from" must resolve to a device for this user. An unknown
				// device drops the alarm without storing it.
				BaseDevice device = MsgUtil.findEntryAlternate(did, userId);
				if (null == device ) {
					Logger.d(TAG, "没有找到设备.");
					return;
				}
				Msg msg = new Msg();
				msg.setDeviceId(did);
				msg.setContent(alarmJson.optString("msg"));
				// Only the third "aid" entry sets the level. For example, [a, b, 6] gives level
				// "6", and [a, b, 3] gives "5". A non-numeric third entry throws JSONException,
				// which is caught below, so nothing is stored.
				if ("6".equals(String.valueOf(jArray.getInt(2)))){
					msg.setLevel("6");
				}else {
					msg.setLevel("5");
				}
				msg.setOffline(isOffline);
				// Falls back to the current milliseconds when "ts" is missing or empty.
				String alarmTime = alarmJson.optString("ts");
				if (!TextUtils.isEmpty(alarmTime)) {
					msg.setRecvTime(alarmTime);
				}else{
					msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
				}
				msg.setTitle(device.getName());
				msg.setIsRead("0");
				msg.setType("typeDevice");
				msg.setUser(userId);
				// The insert must precede the notification, because showMsgNotification parses
				// this id.
				long msgId = MsgUtil.insertMsg(msg);
				msg.setId(String.valueOf(msgId));
				
				// A switched-off device still has its alarm stored and its views refreshed, but no
				// notification is shown.
				boolean isAlarmOn = CacheManager.getBoolean(did, true);
				if (isAlarmOn && !isOffline) {
					showMsgNotification(context, msg);
				}
				
				//update view
				HandlerRegistry.sendMsg(9018, String.valueOf(msgId));
				// Handler code 9018 with the new id is posted just above, whether or not a
				// notification was shown.
				DeviceViewHelper.updateDeviceType(device.getDeviceId());
			}else {
				Logger.d(TAG, "Alarm消息格式不正确.");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.d(TAG, e.getMessage());
		}
	}

	/**
	 * deal fault msg
	 */
	private void dealFaultMsg(Context context, Intent intent) {
		try {
			String json = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOffline = intent.getBooleanExtra("isOfflineMsg", false);
			if (null == json || null == userId) {
				Logger.d(TAG, "dealFaultMsg 数据错误.");
				return;
			}
			
			JSONObject faultJson = new JSONObject(json);
			Logger.d(TAG, "dealFaultMsg faultJson:" + faultJson);
			// Payloads without "fids" are ignored. The device id comes from "from" and is replaced
			// by "sid" when present. Unlike the alarm path, the lookup goes through DeviceManager2
			// and does not use the user id.
			if (faultJson.has("fids")) {
				String did = faultJson.optString("from");
				if (faultJson.has("sid")) {
					did = faultJson.getString("sid");
				}
				BaseDevice device = DeviceManager2.getInstance().findDeviceById(did);
				if (null == device) {
					Logger.d(TAG, "没有找到设备.");
					return;
				}else {
					// An empty fault list is replaced by [-1], so the parser always receives one
					// entry.
					if (0 == faultJson.optJSONArray("fids").length()) {
						faultJson.put("fids", new JSONArray("[-1]"));
					}
					
					if (ProductCatalog.getInstance().productId == null) {
						Constant.pendingValue = ThirdPartyAppConfig.appName;
					}
					// Only faults the parser returns with mode 1 become messages. Each one is
					// stored separately, posted as 9018, and notified unless offline or switched
					// off. All of them share the same "ts".
					List<FaultInfo> fmsg = FaultParser.parseFaults(device, false, faultJson.optJSONArray("fids"), isOffline);
					if (fmsg != null){
						for (FaultInfo fault : fmsg) {
							if (fault.getMode() == 1) {
								Msg msg = new Msg();
								msg.setTitle(device.getName());
								msg.setDeviceId(device.getDeviceId());
								msg.setDescription(fault.getDescription());
								msg.setContent(fault.getContent());
								msg.setIsRead("0");
								
								String ts = faultJson.optString("ts");
								if (!TextUtils.isEmpty(ts)) {
									msg.setRecvTime(ts);
								}else {
									msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
								}
								msg.setType("typeDevice");
								msg.setLevel("levelFault");
								msg.setUser(userId);
								long msgId = MsgUtil.insertMsg(msg);
								msg.setId(String.valueOf(msgId));
								
								// update view
								HandlerRegistry.sendMsg(9018, String.valueOf(msgId));

								// The switch is read under did, which may be the "sid" value
								// rather than "from".
								boolean isAlarmOn = CacheManager.getBoolean(did, true);
								if (isAlarmOn && !isOffline) {
									showMsgNotification(context, msg);
								}
								
								DeviceViewHelper.updateDeviceType(device.getDeviceId());
							}
						}
					}
					// Posted after the loop even when the parser returns null or no fault has mode
					// 1. 9035 carries the device id, and 2082 carries the raw payload text.
					HandlerRegistry.sendMsg(9035, did);		
					HandlerRegistry.sendMsg(2082, json);	
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * deal official msg
	 */
	private void dealOfficialMsg(Context context, Intent intent) {
		try {
			String json = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOffline = intent.getBooleanExtra("isOfflineMsg", false);
			if (null == json || null == userId) {
				Logger.d(TAG, "dealOfficialMsg 数据错误.");
				return;
			}

			JSONObject officalJson = new JSONObject(json);
			Msg msg = new Msg();

			// A missing "type" counts as 1. A non-numeric "type" reads as 0 through optInt and
			// matches no branch, so the message is stored without a level.
			int type = 1;
			if (officalJson.has("type")) {
				type = officalJson.optInt("type");
			}
			msg.setType("typeOfficial");
			msg.setIsRead("0");
			msg.setDescription(officalJson.optString("intro"));
			String param = officalJson.optString("param");
			// For type 1, "param" is stored as the official id. For types 2 and 3 it is stored as
			// content, and only the level differs.
			if (1 == type) {
				msg.setOfficialId(param);
				msg.setLevel("levelOfficialNormal");
			} else if (2 == type){
				msg.setContent(param);
				msg.setLevel("levelOfficialUrl");
			} else if (3 == type){
				msg.setContent(param);
				msg.setLevel("levelOfficialReply");
			}
			
			msg.setTitle(officalJson.optString("title"));
			String ts = officalJson.optString("ts");
			if (!TextUtils.isEmpty(ts)) {
				msg.setRecvTime(ts);
			}else {
				msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
			}

			msg.setUser(userId);
			long msgId = MsgUtil.insertMsg(msg);
			msg.setId(String.valueOf(msgId));
			// Official messages are posted as 9017.
			HandlerRegistry.sendMsg(9017, String.valueOf(msgId));

			// With no device id, no per-device switch applies. The notification is shown whenever
			// the message is online, even while the app is running.
			if (!isOffline) {
				showMsgNotification(context, msg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * deal notify msg, include bind, unbind, transfer, reset, upgrade, family,
	 * shareDevice, sceneApply
	 */
	private void dealNotifyMsg(Context context, Intent intent) {
		try {
			String json = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOffline = intent.getBooleanExtra("isOfflineMsg", false);
			if (null == json || null == userId) {
				Logger.d(TAG, "dealNotifyMsg 数据错误.");
				return;
			}

			JSONObject notifyJson = new JSONObject(json);
			Msg msg = new Msg();

			// Handler code posted for the stored message: 9017 for official-style entries, 9018
			// for "bind" and "transfer".
			int meesageType = 0;
			String type = notifyJson.optString("type");
			String did = notifyJson.optString("did");
			int contentId = 0;
			// For "upgrade" the id in "from" is read, but that branch hands the whole intent to
			// dealModuleMsg and returns before it is used.
			if ("upgrade".equals(type)) {
				did = notifyJson.optString("from");
			}

			BaseDevice device = null;
			// Unbind and reset look the device up with findEntry. Bind and transfer use
			// findEntryAlternate. Family, shareDevice and sceneApply do no lookup.
			if ("unbind".equals(type)) {
				device = MsgUtil.findEntry(did, userId);
				meesageType = 9017;
				msg.setType("typeOfficial");
				contentId = R.string.notify_host_unbind_client;
				msg.setLevel("levelNotify");
				msg.setOfficialId(type);
			} else if ("bind".equals(type) || "transfer".equals(type)) {
				device = MsgUtil.findEntryAlternate(did, userId);
				meesageType = 9018;
				msg.setType("typeDevice");
				contentId = "bind".equals(type) ? R.string.notify_client_bind
						: R.string.notify_host_transfer;
				msg.setLevel("levelNotify");
				msg.setOfficialId(type);
			} else if ("upgrade".equals(type)) {
				dealModuleMsg(context, intent);
				return;
			} else if ("reset".equals(type)) {
				device = MsgUtil.findEntry(did, userId);
				meesageType = 9017;
				msg.setType("typeOfficial");
				contentId = R.string.notify_reset;
				msg.setLevel("levelNotify");
				msg.setOfficialId(type);
			}else if ("family".equals(type)) {
				// A "uid" means a request was received and needs the user's answer, so the level
				// is "family_request" and the device id is set to "0". Otherwise "fuid" is read
				// with getString, so a payload missing it throws JSONException and nothing is
				// stored.
				if (notifyJson.has("uid")) {
					contentId = R.string.family_msg_receive;
					msg.setOfficialId(notifyJson.getString("uid"));
					msg.setLevel("family_request");
					msg.setDeviceId("0");
				}else {
					contentId = R.string.family_msg_send;
					msg.setOfficialId(notifyJson.getString("fuid"));
					msg.setLevel("levelNotify");
				}
				meesageType = 9017;
				msg.setType("typeOfficial");
				ServerRequests.loadFamilies();
			} else if ("shareDevice".equals(type)) {
				ServerRequests.loadDeviceList();
				meesageType = 9017;
				msg.setType("typeOfficial");
				msg.setLevel("levelNotify");
				contentId = R.string.family_share_device;
			}else if ("sceneApply".equals(type)) {
				meesageType = 9017;
				msg.setType("typeOfficial");
				msg.setLevel("levelNotify");
				contentId = R.string.smart_scene_action_send1;
				msg.setOfficialId(type);
			}else {
				Logger.d(TAG, "未识别的通知消息");
				return;
			}

			// Only the three types that do no lookup may continue without a device. For example,
			// an "unbind" for an unknown did is logged and nothing is stored.
			if (null == device && !"family".equals(type) && !"shareDevice".equals(type) && !"sceneApply".equals(type)) {
				Logger.d(TAG, "没有找到设备.");
				return;
			}

			if (null != device) {
				msg.setDeviceId(device.getDeviceId());
			}

			// Content comes from a string resource with format arguments. Reset uses the device
			// name. Family uses "nick", and shareDevice uses "nick" plus "deviceName"; both read
			// "nick" with getString, so if it is missing the JSONException drops the message.
			// SceneApply takes its title from "sceneName". Bind, unbind and transfer use "nick"
			// and the device name, with the device name as title.
			if ("reset".equals(type)) {
				msg.setContent(CommonUtils.getString(contentId, new Object[]{ device.getName() }));
				msg.setTitle(CommonUtils.getString(R.string.reset_title));
			}else if ("family".equals(type)) {
				msg.setContent(CommonUtils.getString(contentId, new Object[]{ notifyJson.getString("nick") }));
				msg.setTitle(CommonUtils.getString(R.string.family_request));
			}else if ("shareDevice".equals(type)) {
				msg.setContent(CommonUtils.getString(contentId, new Object[]{ notifyJson.getString("nick"), notifyJson.optString("deviceName") }));
				msg.setTitle(CommonUtils.getString(R.string.share_device));
			}else if ("sceneApply".equals(type)) {
				msg.setContent(CommonUtils.getString(contentId));
				msg.setTitle(notifyJson.optString("sceneName"));
			}else {
				String deviceName = device.getName();
				msg.setContent(CommonUtils.getString(contentId, new Object[]{ notifyJson.optString("nick"), deviceName }));
				msg.setTitle(deviceName);
			}

			String ts = notifyJson.optString("ts");
			if (!TextUtils.isEmpty(ts)) {
				msg.setRecvTime(ts);
			}else {
				msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
			}

			msg.setUser(userId);
			msg.setOffline(isOffline);
			
			// Offline messages stay unread. Online ones count as read while the app is running,
			// because a dialog is shown instead of a notification. Family and shareDevice are
			// forced unread because they always get a notification.
			if (isOffline) {
				msg.setIsRead("0");
			}else {
				msg.setIsRead(CloudWindowApp.isRunning ? "1" : "0");
			}
			
			if("family".equals(type) || "shareDevice".equals(type)){
				msg.setIsRead("0");
			}
			long msgId = MsgUtil.insertMsg(msg);
			msg.setId(String.valueOf(msgId));

			// Offline messages are only posted to handlers. Online ones get a notification and a
			// post when the app is not running, or when the type is family or shareDevice.
			// Otherwise showOfficialDialog posts the handler message when the dialog is confirmed
			// or, for sceneApply, when it is dismissed.
			if (isOffline) {
				HandlerRegistry.sendMsg(meesageType, String.valueOf(msgId));
			} else {
				
				if (!CloudWindowApp.isRunning 
						|| "family".equals(type)
						|| "shareDevice".equals(type)) {
					showMsgNotification(context, msg);
					HandlerRegistry.sendMsg(meesageType, String.valueOf(msgId));
				} else {
					showOfficialDialog(msg, meesageType);
				}

			}

			// 如果该设备重置或者解绑，则需要删除数据库消息、本地红外格式库
			if ("reset".equals(type) || "unbind".equals(type)) {
				// CacheManager.remove(did) clears the same key that holds this device's alarm
				// switch. For devices UiHelper treats as special, the cached infrared code list,
				// the IR device map entry and the "ir_rcid_" key are cleared too.
				CacheManager.remove(did);
				MsgUtil.deleteMsgsForCurrentUser(did);
				if (UiHelper.isSpecialDevice(device)) {
					CacheManager.remove("infraredCodeList_" + did);
					IRDeviceGlobal.irDeviceMap.remove(did);
					CacheManager.remove("ir_rcid_" + did);
				}
			}
			// 9018 is set only for bind and transfer, which already passed the device check, so
			// device is set here.
			if (meesageType == 9018) {
				DeviceViewHelper.updateDeviceType(device.getDeviceId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the module notification whose id is the mid in the "moduleUpdateSuccess" extra, the
	 * same id showUpdateNotification used. A missing or empty mid does nothing, and a non-numeric
	 * one makes Integer.valueOf throw.
	 */
	private void cancelProgressNotification(Context context, Intent intent) {
		String mid = (String) intent.getSerializableExtra("moduleUpdateSuccess");
		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!TextUtils.isEmpty(mid)) {
			notifManager.cancel(Integer.valueOf(mid));
		}
	}

	/*
	 * 处理 ModuleUpdateMessage
	 */
	private void dealModuleMsg(Context context, Intent intent) {
		// Only a String extra is parsed. UpdateMessage.handle returning false ends processing with
		// nothing done.
		Serializable json = intent.getSerializableExtra("msgDetailInfo");
		UpdateMessage updateObj = null;
		if (json instanceof String) {
			try {
				JSONObject jsonObj = new JSONObject((String) json);
				updateObj = new UpdateMessage();
				boolean flag = updateObj.handle(jsonObj);
				if (!flag) {
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Acts only when the style is 9016, the sender equals AppGlobals.deviceId and the app is
		// running. Every other update message is dropped here.
		if (updateObj != null && updateObj.getStyle() == 9016
				&& updateObj.getFrom().equals(AppGlobals.deviceId)
				&& CloudWindowApp.isRunning) {
			DeviceViewHelper.updateDeviceValue(AppGlobals.deviceId, "1");

			Intent updateModuleIntent = PageIntents.createIntent("app_module_view");
			// The activity is started from the receiver's context, which is not an activity, so it
			// needs a new task.
			updateModuleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putSerializable("moduleInfo", updateObj);
			updateModuleIntent.putExtras(bundle);
			context.startActivity(updateModuleIntent);
			// Builds {"device": item} when the OTA type is 1, and {"module": item} otherwise. It
			// is cached per sender in VersionCache before 9032 is posted, so handlers see the new
			// version data.
			JSONObject jsonObj = new JSONObject();
			JSONObject item = new JSONObject();
			try {
				item.put("ver", updateObj.getVersion());
				item.put("newVer", updateObj.getNewVersion());
				item.put("cancel", updateObj.getCancel());
				item.put("info", updateObj.getInfo());
				item.put("ts", updateObj.getTime());
				if (updateObj.getOtaType() == 1) {
					jsonObj.put("device", item);
				} else
					jsonObj.put("module", item);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			VersionCache.getInstance().putVersionJson(updateObj.getFrom(),
					jsonObj);
			HandlerRegistry.sendMsg(9032,
					updateObj.getFrom());
		}
	}

}
