package com.ixritec.machtalk.util;

/**
 * Listener of device and connection events (MessageManager.addListener). Every method is empty;
 * a listener overrides the events it needs.
 */
public abstract class MsgListener {

    public void onLogin(int code, boolean success, String description) {
    }

    public void onKickout(EnumData.ClientType clientType) {
    }

    public void onWanOnline(String from) {
    }

    public void onWanOffline(String from) {
    }

    public void onLanOnline(String from) {
    }

    public void onLanOffline(String from) {
    }

    public void onQuery(String from, String message) {
    }

    public void onPost(String from, String message) {
    }

    public void onFault(String message) {
    }

    public void onVideoServerInfo(String message) {
    }

    public void onOtaPost(String message) {
    }

    public void onActs(String message) {
    }

    public void onOther(int tag, Object obj) {
    }
}
