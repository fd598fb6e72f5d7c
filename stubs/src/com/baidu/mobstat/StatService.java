/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService), which Maven Central does not serve.
 * It keeps the app's usage sessions on this machine and sends nothing anywhere. The single-letter names are
 * the ones the app calls: b(int) session timeout in seconds, a(Context,int) which logs are on, a(int) delay
 * in seconds before the first send, a(Context) a page resumes, b(Context) a page pauses.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.os.SystemClock;

public class StatService {
    /** Log flag of a(Context,int): uncaught exceptions are logged. */
    public static final int EXCEPTION_LOG = 1;

    private static int sessionTimeoutSeconds = 30;
    private static int logFlags;
    private static int senderDelaySeconds;
    private static SendStrategyEnum sendStrategy = SendStrategyEnum.APP_START;
    private static int sendInterval;
    private static boolean onlyWifi;

    private static long lastPauseTime;
    private static int sessionCount;

    /** Session timeout: a page resumed later than this after the last pause starts a new session. */
    public static void b(int seconds) {
        sessionTimeoutSeconds = seconds;
    }

    public static void a(Context context, int flags) {
        logFlags = flags;
    }

    public static void a(int delaySeconds) {
        senderDelaySeconds = delaySeconds;
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean wifiOnly) {
        sendStrategy = strategy;
        sendInterval = interval;
        onlyWifi = wifiOnly;
    }

    /** A page resumes: counts a new session when none is running or the last one timed out. */
    public static synchronized void a(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (sessionCount == 0 || now - lastPauseTime > sessionTimeoutSeconds * 1000L) {
            sessionCount++;
        }
    }

    /** A page pauses: the session may go on if another page resumes within the timeout. */
    public static synchronized void b(Context context) {
        lastPauseTime = SystemClock.elapsedRealtime();
    }
}
