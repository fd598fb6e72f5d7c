/*
 * Keeps one registry of Handlers shared by every instance, since the list is static, and fans
 * messages out to each registered Handler on its own queue.
 */
package com.ixritec.machtalk.service;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

/**
 * The SDK's message registry: a message broadcast here goes to every added handler.
 */
public class BroadcastHandler extends Handler {

    private static final List<Handler> handlers = new Vector<>();

    public void addHandler(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public boolean removeHandler(Handler handler) {
        synchronized (handlers) {
            // Drops the handler's pending messages and callbacks first (a null token matches all
            // of them), then unregisters it. remove takes out one occurrence, so a handler added
            // twice stays registered once.
            handler.removeCallbacksAndMessages(null);
            return handlers.remove(handler);
        }
    }

    public static void broadcast(Message msg) {
        synchronized (handlers) {
            for (Handler handler : handlers) {
                // Each handler gets its own copy, because one Message can sit in only one queue.
                handler.sendMessage(Message.obtain(msg));
            }
        }
    }

    public static void broadcastWithObject(int what, Object obj) {
        synchronized (handlers) {
            for (Handler handler : handlers) {
                handler.sendMessage(handler.obtainMessage(what, obj));
            }
        }
    }

    public static void broadcastEmpty(int what) {
        synchronized (handlers) {
            for (Handler handler : handlers) {
                handler.sendEmptyMessage(what);
            }
        }
    }
}
