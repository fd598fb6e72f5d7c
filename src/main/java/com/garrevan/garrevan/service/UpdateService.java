/*
 * Foreground service that downloads an APK from the URL in its start intent on a background thread
 * and then hands it on for installation. onCreate shows a progress notification with id 101 and
 * enters the foreground. onStartCommand checks the URL, derives the file name and save directory,
 * and starts DownloadTask. That task calls downloadFile, which streams into the file and updates
 * the notification every 4 percent, then posts MSG_INSTALL or MSG_DOWNLOAD_FAILED to the handler.
 * The volatile downloading and taskRunning flags, shared between threads, reject a second start
 * while one is in progress and select the failure message.
 */
package com.garrevan.garrevan.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载并安装应用更新包的前台服务
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";

    private static final int MSG_DOWNLOAD_FAILED = 0x01;
    private static final int MSG_INSTALL = 0x00;

    public static final String EXTRA_UPDATE_URL = "update_url";
    private String appName;
    private NotificationCompat.Builder compatBuilder;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private String downloadUrl;

    /**
     * Turns true only after the server answers with a status other than 404. The failure handler
     * uses it to tell a download that never reached the file from one that failed mid-transfer.
     */
    private volatile boolean downloading = false;
    /**
     * Set when a download thread starts. Together with downloading it makes onStartCommand ignore
     * new starts until install or failure resets both.
     */
    private volatile boolean taskRunning = false;
    private String fileName;
    private String saveDir;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INSTALL:
                    installApk();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    // Failed before the transfer began: the toast tells a missing network apart
                    // from an unreachable server.
                    if (!downloading) {
                        if (!NetworkUtil.isNetworkAvailable(UpdateService.this)) {
                            CommonUtils.showShortToast(R.string.tip_network_unavailable);
                        } else {
                            CommonUtils.showShortToast(R.string.tip_server_unconnect);
                        }
                    } else {
                        // Failed mid-transfer: the failure notification is already showing, so a
                        // toast is added only for a forced upgrade.
                        if (AppGlobals.appVersion.getForce() == 1) {
                            CommonUtils.showShortToast(R.string.tip_app_download_fail);
                        }
                    }
                    // Both branches post message 1033 and reset the flags, so a later start can
                    // try again.
                    HandlerRegistry.sendMsg(1033);
                    downloading = false;
                    taskRunning = false;
                    break;
                default:
                    // Any other message code stops the service.
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The label goes into the notification titles; if the lookup fails, appName stays
            // null.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            appName = getPackageManager().getApplicationLabel(info.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id string 101 is used only for the channel; the notification id passed
            // to startForeground and notify is the int 101.
            NotificationChannel notificationChannel = new NotificationChannel("101", getString(R.string.notify_channel_name_upgrade), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            // 创建Notification，并设置Channel id
            notificationBuilder = new Notification.Builder(AppGlobals.appContext, "101");
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                    .setContentTitle(getString(R.string.app_download_update, appName))
                    .setContentText(getString(R.string.app_download_update, appName));
            notification = notificationBuilder.build();
        } else {
            compatBuilder = new NotificationCompat.Builder(UpdateService.this);
            compatBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setContentTitle(getString(R.string.app_download_update, appName))
                    .setContentText(getString(R.string.app_download_update, appName));
            notification = compatBuilder.build();
        }
        // On Android 8.0 and later this has to follow startForegroundService promptly. Id 101 is
        // the one downloadFile updates and DownloadTask cancels.
        startForeground(101, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a download is pending or running is ignored, so repeated taps on the
        // update button lead to one download.
        if (downloading || taskRunning) {
            return START_NOT_STICKY;
        }
        downloadUrl = intent.getStringExtra(EXTRA_UPDATE_URL);
        Logger.info(TAG, "url:" + downloadUrl);
        // The URL must contain .apk; otherwise the service stops without downloading.
        if (downloadUrl == null || !downloadUrl.contains(".apk")) {
            CommonUtils.showShortToast(this, R.string.illegal_app_addr);
            Logger.error(TAG, "illegal app url:" + downloadUrl);
            stopSelf();
        } else {
            // Takes the segment from the last slash before .apk through .apk, dropping anything
            // after it: a/b/app.apk?v=3 gives app.apk.
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/", downloadUrl.indexOf(".apk")) + 1, downloadUrl.indexOf(".apk") + 4);
            Logger.info(TAG, "fileName:" + fileName);
            // Before 7.0 the installer reads the package by its path, so it goes to shared storage;
            // from 7.0 the FileProvider hands it on from the app's own files, which others can't write.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                saveDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                saveDir = getFilesDir().getAbsolutePath();
            }
            // Set before the thread starts, so a start arriving in between is rejected.
            taskRunning = true;
            new Thread(new DownloadTask(), "UpdateService").start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler's thread after a successful download and clears both flags. On Android
     * 8.0 and later the file path goes out as message 1039 and the service keeps running. Below
     * 8.0 the installer is opened directly, then the service stops and the process exits.
     */
    private void installApk() {
        downloading = false;
        taskRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            HandlerRegistry.sendMsg(1039, saveDir + File.separator + fileName);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from a service rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //如果android版本等于或者大于7.0，需要使用FileProvider
                Uri apkUri = FileProvider.getUriForFile(AppGlobals.appContext, getPackageName() + ".fileProvider", new File(saveDir, fileName));
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);    //临时读权限
            } else {
                // Below 7.0 a plain file URI is accepted; the file is in shared storage or was
                // written world-readable.
                intent.setDataAndType(Uri.fromFile(new File(saveDir, fileName)), "application/vnd.android.package-archive");
            }
            startActivity(intent);
            stopSelf();
            System.exit(0);
        }
    }

    /**
     * Streams the URL into the save file and returns the byte count. Only 404 is rejected here;
     * for other error statuses getInputStream throws IOException. Exceptions reach the caller
     * after the finally block closes what was opened.
     */
    private long downloadFile(String downloadUrl) throws Exception {
        long downloadSize = 0;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // getContentLength returns -1 when the length is unknown; progress updates are then
            // skipped.
            long total = connection.getContentLength();
            int code = connection.getResponseCode();
            if (code != 404) {
                downloading = true;
                is = connection.getInputStream();
                // With shared storage mounted, the file is written at saveDir, truncating any
                // older copy. Otherwise openFileOutput writes to the app's files directory, which
                // is where saveDir points whenever storage is not mounted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(saveDir, fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file, false);
                } else {
                    // Below 7.0 the file is made world-readable so the installer can open it by
                    // path. From 7.0 it stays private and FileProvider grants access;
                    // MODE_WORLD_READABLE would throw SecurityException there.
                    fos = openFileOutput(fileName, Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE);
                }
                byte[] buffer = new byte[2048];
                int length, previousProgress = 0, progress;
                Notification notification;
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                    downloadSize += length;
                    // Multiplying by 100 before dividing by a double keeps the percentage: 51200
                    // of 204800 bytes gives 25.
                    progress = (int) (100 * downloadSize / (total * 1.0));
                    // Only a changed percentage that is a multiple of 4 is posted, so at most 25
                    // updates (4, 8 ... 100) reach the notification.
                    if (total > 0 && previousProgress != progress) {
                        previousProgress = progress;
                        if (progress % 4 == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = notificationBuilder.setProgress(100, progress, false)
                                        .setContentText(getString(R.string.app_download_progress, progress))
                                        .build();
                            } else {
                                notification = compatBuilder.setProgress(100, progress, false)
                                        .setContentText(getString(R.string.app_download_progress, progress))
                                        .build();
                            }
                            // The ongoing flag keeps the user from swiping the notification away
                            // during the download.
                            notification.flags |= Notification.FLAG_ONGOING_EVENT;
                            notificationManager.notify(101, notification);
                        }
                    }
                }
            } else {
                throw new Exception("fail!");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return downloadSize;
    }

    /**
     * Runs on its own thread; a zero-byte result counts as a failure, the same as an exception.
     */
    private class DownloadTask implements Runnable {
        @Override
        public void run() {
            try {
                long downloadSize = downloadFile(downloadUrl);
                Logger.info(TAG, downloadSize / 1024 + "");
                if (downloadSize > 0) {
                    Message message = handler.obtainMessage();
                    message.what = MSG_INSTALL;
                    handler.sendMessage(message);
                    // The progress notification is removed once the install message is queued.
                    notificationManager.cancel(101);
                } else {
                    throw new Exception("fail!");
                }
            } catch (Exception e) {
                // Only when the transfer had started: the notification becomes a failure message,
                // and tapping it starts this service again with the same URL. FLAG_ONE_SHOT lets
                // that PendingIntent fire once.
                if (downloading) {
                    Intent bIntent = new Intent(UpdateService.this, UpdateService.class);
                    bIntent.putExtra(UpdateService.EXTRA_UPDATE_URL, downloadUrl);
                    PendingIntent intent = PendingIntent.getService(UpdateService.this, 0, bIntent, PendingIntent.FLAG_ONE_SHOT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationBuilder.setContentText(getString(R.string.app_download_fail))
                                .setContentIntent(intent)
                                .setProgress(0, 0, true)
                                .setAutoCancel(true);
                        notificationManager.notify(101, notificationBuilder.build());
                    } else {
                        compatBuilder.setContentText(getString(R.string.app_download_fail))
                                .setContentIntent(intent)
                                .setProgress(0, 0, true)
                                .setAutoCancel(true);
                        notificationManager.notify(101, compatBuilder.build());
                    }
                }
                // Every failure path posts MSG_DOWNLOAD_FAILED, so the handler resets the flags on
                // its own thread.
                Message message = handler.obtainMessage();
                message.what = MSG_DOWNLOAD_FAILED;
                handler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }
}
