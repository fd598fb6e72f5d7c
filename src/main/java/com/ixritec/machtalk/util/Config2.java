/*
 * Holds the SDK's folder paths and switches as mutable static fields. Each path is built from the
 * one above it only once, when the class loads. Assigning rootDir later therefore leaves
 * cloudWindowDir, logDir, cacheDir, basePath and cachePath unchanged unless they are also set.
 */
package com.ixritec.machtalk.util;

import android.os.Environment;

import java.io.File;

/**
 * SDK folders and switches. MachtalkSDK.init sets the folders again from the device's storage.
 */
public class Config2 {

    /**
     * Read from external storage when the class loads; nothing here creates the folder.
     */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "garrevan";

    public static String cloudWindowDir = rootDir + File.separator + "cloudWindow";

    public static String logDir = cloudWindowDir + File.separator + "log";

    public static String cacheDir = cloudWindowDir + File.separator + "cache";

    /**
     * 文件保存目录（以分隔符结尾，菜谱在其下的 menu 目录）
     */
    public static String basePath = cloudWindowDir + File.separator;

    /**
     * http缓存目录
     */
    public static String cachePath = cacheDir + File.separator + "http";

    /**
     * 局域网设备端口
     */
    public static int LAN_PORT = 7680;

    /**
     * 推送消息广播只发给本应用（true）还是发给宿主包
     */
    public static boolean useHostPackage = false;

    public static boolean isCustomPackage = false;

    public static boolean sendMsgPermissionIsForOutside = true;
}
