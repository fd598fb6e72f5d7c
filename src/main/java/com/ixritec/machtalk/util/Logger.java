/*
 * Routes SDK log lines by level to logcat and, once setLogPath has given a folder, appends them to
 * a daily file there. In print, the DEBUG switch gates both outputs. The three-argument error is
 * the only path that can still write the file while DEBUG is off. Every short and long alias
 * funnels into print, so changes to formatting or filtering belong there.
 */
package com.ixritec.machtalk.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log output. Lines go to logcat while enabled and, once a log path is set, are also
 * appended to a file in that folder.
 */
public class Logger {

    private static final String TAG = "machtalk";

    /**
     * 是否输出调试信息
     */
    public static boolean DEBUG = true;

    /**
     * Stays null until setLogPath runs, and while it is null, file output is off.
     */
    private static String logPath = null;

    public static void setEnabled(boolean enabled) {
        DEBUG = enabled;
    }

    /**
     * 设置日志文件目录
     */
    public static void setLogPath(Context context, String path) {
        logPath = path;
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void log(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void warn(String msg) {
        print(Log.WARN, TAG, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void error(String msg) {
        print(Log.ERROR, TAG, msg);
    }

    /**
     * @param persist also write the line to the log file while logging is off
     */
    public static void error(String tag, String msg, boolean persist) {
        print(Log.ERROR, tag, msg);
        // When DEBUG is on, print has already written the file, so this writes only in the off
        // case and avoids a duplicate line.
        if (persist && !DEBUG && logPath != null) {
            writeFile(tag, msg);
        }
    }

    private static void print(int level, String tag, String msg) {
        if (!DEBUG) {
            return;
        }
        // A null tag falls back to the SDK tag for logcat, and String.valueOf turns a null message
        // into the text "null".
        Log.println(level, tag == null ? TAG : tag, String.valueOf(msg));
        if (logPath != null) {
            writeFile(tag, msg);
        }
    }

    /**
     * Synchronized so lines from several threads don't interleave in one file; each call opens the
     * file in append mode, writes one line and closes it.
     */
    private static synchronized void writeFile(String tag, String msg) {
        File dir = new File(logPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        FileWriter writer = null;
        try {
            // There is one file per day, named sdk_ plus the yyyyMMdd day, so lines move to a new
            // file when the device clock passes midnight.
            writer = new FileWriter(new File(dir, "sdk_" + day + ".log"), true);
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write log failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
