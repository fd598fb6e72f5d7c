/*
 * Keeps one process-wide list of Handlers and broadcasts messages to each of them. addSelf,
 * removeSelf and clear act on the same static list from any instance and synchronize on it.
 * RootActivity registers its handler on creation and removes it on destruction, so a static
 * sendMsg reaches every registered screen.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

public class HandlerRegistry extends Handler {
    private static final String TAG = HandlerRegistry.class.getSimpleName();
	protected Context context;
	private static final List<Handler> handlers = new Vector<>();

	public HandlerRegistry() {
		super();
	}

	public HandlerRegistry(Callback callback) {
		super(callback);
	}

	/**
	 * Duplicates are not checked, so a handler added twice receives each broadcast twice.
	 */
	public void addSelf(Handler handler) {
		synchronized (handlers) {
		    handlers.add(handler);
		}
	}

	/**
	 * Clears the handler's pending messages even when it is not registered, and removes only one
	 * occurrence.
	 */
	public boolean removeSelf(Handler handler) {
		synchronized (handlers) {
			handler.removeCallbacksAndMessages(null);
			return handlers.size() > 0 && handlers.remove(handler);
		}
	}

	public static void sendMsg(Message msg) {
		if (handlers.size() > 0) {
			synchronized(handlers) {
				for (Handler handler: handlers) {
					// 每个 handler 发送一份拷贝, 同一个 Message 不能重复入队
				    handler.sendMessage(Message.obtain(msg));
				}
			}
		}
	}

	public static void sendMsg(int what, Object packet) {
		if (handlers.size() > 0) {
			synchronized(handlers) {
				for (Handler handler: handlers) {
					Message msg = Message.obtain();
					msg.what = what;
					msg.obj = packet;
				    handler.sendMessage(msg);
				}
			}
		}
	}

	public static void sendMsg(int  eid) {
		if (handlers.size() > 0) {
			synchronized(handlers) {
				for (Handler handler: handlers) {
				    handler.sendEmptyMessage(eid);
				}
			}
		}
	}
	
	public void clear() {
		synchronized(handlers) {
			handlers.clear();
		}
	}
}
