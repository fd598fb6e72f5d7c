/*
 * Implements ViewCallback by turning each view request into a call on the SDK message manager,
 * using one lazily created shared instance. Run, stop and step requests each build a MenuMessage
 * with a fixed cmd string. The menu request builds one with a menu id and acts type. Array
 * requests are joined into comma lists for operateDevice, and isEnabled reports whether the server
 * is connected.
 */
package com.garrevan.garrevan.adapter;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.device.DeviceInfoReportMessage;
import com.ixritec.machtalk.socket.message.MenuMessage;
import com.garrevan.view.callback.ViewCallback;

public class DeviceMessageSender implements ViewCallback {

	private static DeviceMessageSender instance = null;

	private DeviceMessageSender() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DeviceMessageSender getInstance() {
		if (instance == null) {
			instance = new DeviceMessageSender();
		}
		return instance;
	}

	@Override
	public void runWithTwo(String target, String cmd, String key) {
		MachtalkSDK.getMessageManager().operateDevice(target, cmd, key);
	}

	@Override
	public void stopWith(String to, String menuId, String index) {
		MenuMessage mMessage = new MenuMessage(to);
		mMessage.setMenuId(menuId);
		mMessage.setActsType(index);
		MachtalkSDK.getMessageManager().sendMsg(mMessage);
	}

	@Override
	public void run(String to) {
		MenuMessage mMessage = new MenuMessage(to);
		mMessage.setCmd("actsStart");
		MachtalkSDK.getMessageManager().sendMsg(mMessage);
	}

	@Override
	public void stop(String to) {
		MenuMessage mMessage = new MenuMessage(to);
		mMessage.setCmd("actsStop");
		MachtalkSDK.getMessageManager().sendMsg(mMessage);
	}

	@Override
	public void runWithOne(String to, String step) {
		MenuMessage mMessage = new MenuMessage(to);
		mMessage.setCmd("actsStep");
		mMessage.setStep(step);
		MachtalkSDK.getMessageManager().sendMsg(mMessage);
	}

	@Override
	public void runWithArrays(String target, String[] cmds, String[] values) {
		StringBuffer cmdBuffer = new StringBuffer();
		for (int i = 0; i < cmds.length; i++) {
			cmdBuffer.append(cmds[i]);
			if (i < cmds.length - 1) {
				cmdBuffer.append(",");
			}
		}
		StringBuffer valueBuffer = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			valueBuffer.append(values[i]);
			if (i < values.length - 1) {
				valueBuffer.append(",");
			}
		}
		MachtalkSDK.getMessageManager().operateDevice(target, cmdBuffer.toString(), valueBuffer.toString());
	}

	@Override
	public void runWithThree(String from, String product, String key, String result) {
		DeviceInfoReportMessage tmpMessage = new DeviceInfoReportMessage();
		tmpMessage.setFrom(from);
		tmpMessage.setProduct(product);
		tmpMessage.setKey(key);
		tmpMessage.setResult(result);
		MachtalkSDK.getMessageManager().sendMsg(tmpMessage);
	}

	@Override
	public void cancel(String did) {
		MachtalkSDK.getMessageManager().queryDeviceStatus(did);
	}

	@Override
	public boolean isEnabled() {
		return MachtalkSDK.getMessageManager().isServerConnected();
	}

}
