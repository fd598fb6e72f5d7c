package com.ixritec.machtalk.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.service.ServiceClient;

/**
 * Holds static state shared across this app.
 */
public final class AppSession {

    // App Context
    public static Context context;

    // Logged User
    public static User user = new User();

    // Protocol Version
    public static String version = "1";

    // Session Heartbeat Interval
    public static String heartbeatInterval = "10";

    // Last Active Time
    public static long lastActiveTime = 0;

    // Network Connected
    public static boolean connected = false;

    public static String pushToken = null;

    // Service Client
    public static ServiceClient service;

    // Service Intent
    public static Intent serviceIntent = null;

    public static String token;

    public static String userId;

    // Command Sequence No
    private static int sequence = 0;

    public static String nextSequence() {
        return String.valueOf(++sequence);
    }

    public static String currentSequence() {
        return String.valueOf(sequence);
    }

    /**
     * Whether user is logged.
     * 
     * @return true if user is logged; false otherwise.
     */
    public static boolean isLoggedIn() {
        return user != null && !TextUtils.isEmpty(user.getPassword());
    }

}
