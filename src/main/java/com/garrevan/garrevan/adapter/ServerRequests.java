/*
 * Wraps the app's server calls in static methods that each build an HttpCallback, pass it to the
 * MachtalkSDK or SceneSDK request manager or to ApiClient, and report the response by posting a
 * numeric message through HandlerRegistry.sendMsg, carrying a result object or failure text from
 * parseErrorMessage. Many success paths first update shared state in DeviceManager2, GroupList,
 * DBUtil, CacheManager, UserSession, SceneData or AppGlobals. Downloads are written by
 * saveDownloadFile under Constant.cloudWindowUrl. Some calls chain: binding reloads the device
 * list, and version or MD5 checks can start downloads. Results reach callers only through these
 * messages or a passed Handler, never through a return value.
 */
package com.garrevan.garrevan.adapter;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.cache.GroupList;
import com.garrevan.base.cache.VersionCache;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceFilter;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.AppFeedbackAndResponse;
import com.garrevan.bean.DeviceFeedbackAndResponse;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.bean.Family;
import com.garrevan.bean.FamilySharedDevice;
import com.garrevan.bean.FindCardsMd5Info;
import com.garrevan.bean.InformationDetail;
import com.garrevan.bean.OfflineMsg;
import com.garrevan.bean.SearchFamily;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.DeviceResourceUpdater;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.ApiClient;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.DeviceAttributeInfo;
import com.ixritec.machtalk.bean.export.DeviceVersion;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.bean.export.OfficialDetail;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.bean.export.WXAccessTokenInfo;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.scene.SceneSDK;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.Province;
import com.ixritec.scene.bean.SceneRecommendDevice;
import com.ixritec.scene.bean.SceneRecord;
import com.ixritec.scene.bean.SceneUserDevice;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.Weather;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequests {
    /**
     * Log tag passed to every Logger call in this class; it is a mutable static, so changing it
     * changes the tag of all later log lines written from here.
     */
    private static String TAG = "";

    /**
     * Asks the server whether the account exists for the given user type. The Integer delivered on
     * success is not inspected: any successful response posts 1013 without payload, and only a
     * failed request posts 1014 with readable text.
     */
    public static void checkUserExists(final String account, final EnumData.UserType type) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(1013);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1014, errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().isUserExist(account, type, callback);
    }

    /**
     * Turns a failure payload into user-facing text. The input is tried as a JSON object: with a
     * "code" key the text comes from ErrorCodeManager for that code, e.g. {"code":"42"} yields the
     * message registered for "42"; without that key the raw JSON string is returned unchanged.
     * Anything that is not JSON, such as the "file download fail" string the download callbacks
     * pass to their own onFailed, yields the localized tip_server_unconnect string instead.
     */
    private static String parseErrorMessage(String code) {
        String message = code;
        try {
            JSONObject res = new JSONObject(code);
            if (res.has("code")) {
                String errorCode = res.getString("code");
                message = ErrorCodeManager.getInstance().getMessage(errorCode);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "");
            message = AppGlobals.appContext.getString(R.string.tip_server_unconnect);
        }
        return message;
    }

    /**
     * The ValCodeType is captured so the success message 1028 tells the receiver which kind of
     * code was sent; the failure message 1027 carries only the error text.
     */
    public static void sendValCode(String account, EnumData.UserType type, final EnumData.ValCodeType valCodeType) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(1028, valCodeType);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1027, errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().sendValCode(account, type, valCodeType, callback);
    }

    /**
     * Verifies a validation code. A successful response is expected to carry a "token" field: if
     * present, 1029 is posted with the token string; if absent, 1030 is posted with the raw
     * response content. A failed request uses the same id 1030 but with parsed error text, so
     * receivers of 1030 get either kind of string.
     */
    public static void checkValCode(String account,
                             String code, EnumData.UserType type, EnumData.ValCodeType valCodeType) {
        HttpCallback callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom result) {
                JSONObject res = null;
                try {
                    res = new JSONObject(result.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!res.has("token")) {
                    Logger.error(TAG, "校验成功，但没有返回token.");
                    HandlerRegistry.sendMsg(1030,
                            result.getContent());
                } else {
                    String token = res.optString("token");
                    HandlerRegistry.sendMsg(1029,
                            token);
                }

            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1030,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().checkValCode(account, code, type, valCodeType, callback);
    }

    /**
     * Registers a new user and, on success, logs that user in straight away. The response must
     * contain "openId"; without it only an error is logged and neither 1019 nor 1020 is posted.
     * With it, the openId is written onto the passed User, the session login name is set from its
     * telephone, and the session password is replaced by the AppUtils.digestHex digest of the
     * plain password before the message-manager login and message 1019.
     */
    public static void regUser(final User newUser,
                               EnumData.UserType type, String token) {
        HttpCallback callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom result) {
                JSONObject res = null;
                try {
                    res = new JSONObject(result.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!res.has("openId")) {
                    Logger.error(TAG, "用户注册成功，但是没有返回UID.");
                } else {
                    // The openId is written onto the caller's own User object, so whoever passed
                    // it in can read the new id once 1019 arrives.
                    String userId = res.optString("openId");
                    newUser.setOpenId(userId);
                    UserSession.setLoginName(newUser.getTelephone());
                    UserSession.currentUser
                            .setPassword(AppUtils.digestHex(newUser.getPassword(), 32));

                    // The login User is built from UserSession.currentUser, so the password digest
                    // stored just above must be in place before this point, or login would be sent
                    // the old password.
                    User loginUser = new User();
                    loginUser.setLoginName(UserSession.currentUser.getLoginName());
                    loginUser.setPassword(UserSession.currentUser.getPassword());
                    // The cache flag is switched on before the login call is made, so it is
                    // already true when login starts.
                    AppGlobals.isCacheEnabled = true;
                    MachtalkSDK.getMessageManager().login(loginUser, 10001);
                    HandlerRegistry.sendMsg(1019);
                }
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1020, errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().regUser(newUser, type, token, callback);
    }

    /**
     * 获取设备列表
     */
    public static void loadDeviceList() {
        // Fetches devices and groups. On success the device store is refilled from the SDK's own
        // device list rather than from the callback argument, groups in the response are converted
        // to DeviceFilter entries, written to the database under the user's openId and then to the
        // in-memory GroupList, and 2003 is posted. A failed request posts 2040 with error text.
        HttpCallback callback = new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup result) {
                // 保存设备列表
                DeviceManager2.getInstance().updateDevices(
                        (List) MachtalkSDK.getDeviceManager().getDeviceList());
                // 部分品牌的手机主动查询所有设备的状态
                String brand = Build.BRAND;
                // The match ignores case; a null brand skips the query, as does any brand other
                // than these two values.
                if (brand != null && (brand.equalsIgnoreCase("") || brand.equalsIgnoreCase("motorola"))) {
                    Logger.info(TAG, "query all device status");
                    MachtalkSDK.getMessageManager().queryAllDevStatus();
                }
                // A null group list leaves the stored groups untouched; an empty list still
                // reaches saveGroups and setGroups. The 2003 message below is posted in both
                // cases.
                if (result.getGroup() != null) {
                    List<Group> tmpGroupList = result.getGroup();
                    ArrayList<DeviceFilter> groupList = new ArrayList<>();
                    // Each SDK Group is copied into a new DeviceFilter by
                    // ActivityInitializer.toGroupFilter, keeping the server's order.
                    for (Group item : tmpGroupList) {
                        DeviceFilter listItem = new DeviceFilter();
                        ActivityInitializer.toGroupFilter(item, listItem);
                        groupList.add(listItem);
                    }
                    // The same converted list goes to the database, scoped to the current user's
                    // openId, and then to GroupList, so both hold the same groups after each
                    // successful load.
                    DBUtil.getInstance().saveGroups(groupList,
                            UserSession.currentUser.getOpenId());
                    GroupList.getInstance().setGroups(groupList);
                }
                HandlerRegistry.sendMsg(2003);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2040,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().getDeviceList(callback);
    }

    /**
     * Fetches the current user's profile and posts it as the 1003 payload; nothing here stores it
     * locally. uploadAvatar also calls this when its response lacks an avatar path.
     */
    public static void loadUserInfo() {
        HttpCallback callback = new HttpCallback<User>() {
            @Override
            public void onSuccess(User result) {
                HandlerRegistry.sendMsg(1003,
                        result);

            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1004,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().getUserInfo(callback);
    }

    /**
     * Sends the edited user to the server. Success posts 1005 without payload and does not copy
     * the changes into UserSession; a receiver that needs the local copy updated must do it
     * itself.
     */
    public static void modifyUser(final User user) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(1005);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1006,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().modUser(user, callback);
    }

    /**
     * Changes the password with the old one as proof. Unlike findPassword, success here leaves the
     * password held by UserSession as it is and only posts 1017.
     */
    public static void changePassword(String oldPwd, final String newPwd) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(1017);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1018,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().modPwd(oldPwd, newPwd, callback);
    }

    /**
     * Changes the bound phone number; the token argument is handed to the SDK unchanged. Success
     * posts 9023, failure 9024 with text.
     */
    public static void changePhone(String phone,String token) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(9023);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(9024,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().modPhone(phone, token, callback);
    }

    /**
     * Sets a new password for a forgotten one using a token. On success UserSession.updatePassword
     * runs before 1015 is posted, so listeners already see the updated session; newPassword itself
     * is not used inside the callback.
     */
    public static void findPassword(String account, final String newPassword,
                            String token, EnumData.UserType type) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                UserSession.updatePassword("");
                HandlerRegistry.sendMsg(1015);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1016,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().findPwd(account, newPassword, token, type, callback);
    }

    /**
     * Downloads an avatar and stores it in the download root without overwriting. If a file of
     * that name already exists, saveDownloadFile returns early and this still posts 1031 with the
     * extension-stripped name. A save exception is routed to onFailed with a non-JSON string, so
     * 1032 then carries the server-unconnect tip.
     */
    public static void downloadAvatar(final String avatarUrl) {
        HttpCallback callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload result) {
                String fileName = result.getFileName();
                // Stripped the same way saveDownloadFile names the file on disk, so the 1031
                // payload matches the stored file name.
                fileName = CommonUtils.stripImageExtension(fileName);
                try {
                    saveDownloadFile(result, null, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning right after the failure path keeps the success message 1031 from
                    // also being posted.
                    onFailed("file download fail");
                    return;
                }
                HandlerRegistry.sendMsg(1031, fileName);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(1032,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().getAvatar(avatarUrl, callback);
    }

    /**
     * Uploads a new avatar image. If the response has "avatarPath", 9025 is posted; otherwise the
     * user profile is reloaded, so the caller sees 1003 or 1004 instead of 9025.
     */
    public static void uploadAvatar(String filePath, String token) {
        HttpCallback callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom result) {
                JSONObject res = null;
                try {
                    res = new JSONObject(result.getContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!res.has("avatarPath")) {// 没有返回头像图片的路径时重新加载用户信息
                    loadUserInfo();
                } else {
                    HandlerRegistry.sendMsg(9025);
                }
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(9026,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().modAvatar(filePath, token, callback);
    }

    /**
     * Copies a download stream to disk. The target folder is Constant.cloudWindowUrl, plus
     * sunFolder when it is not null, and the file name has its image extension stripped. Names
     * that resolve outside that folder are rejected with IOException; an existing file is kept,
     * returning without reading the stream, unless overwrite is set, in which case it is deleted
     * first. The stream is copied in 512-byte chunks, and when callback is non-null its onProgress
     * receives whole percentages.
     */
    private static void saveDownloadFile(FileDownload file, String sunFolder,
                                         boolean overwrite, HttpCallback callback) throws IOException {

        InputStream is = file.getInputStream();
        String fileName = file.getFileName();
        fileName = CommonUtils.stripImageExtension(fileName);
        long totalSize = file.getFileSize();
        // A null name raises NullPointerException; callers that catch Exception route it to their
        // own failure path.
        if (fileName == null) {
            throw new NullPointerException();
        }

        String path = Constant.cloudWindowUrl + File.separator;
        if (sunFolder != null) {
            path += sunFolder + File.separator;
        }
        String filePath = path + fileName;
        // Both paths are made canonical so ".." segments and symbolic links are resolved before
        // comparing. Appending the separator to the base makes the prefix test exact: with base
        // /data/dl, a target /data/dl2/x would pass a plain startsWith on /data/dl but fails
        // against /data/dl/. A name such as ../x resolves above the base and throws.
        String baseCanonical = new File(path).getCanonicalPath();
        String targetCanonical = new File(filePath).getCanonicalPath();
        if (!targetCanonical.startsWith(baseCanonical + File.separator)) {
            Logger.error(TAG, "Invalid file name: " + fileName);
            throw new IOException("Invalid file name: " + fileName);
        }
        // With overwrite false an existing file ends the whole call, so the caller's success path
        // runs even though nothing new was written.
        if (ImageFileHelper.hasFileInDir(path, fileName)) {
            if (!overwrite) {
                Logger.info(TAG, "" + fileName + "存在无需下载.");
                return;
            } else {
                Logger.info(TAG, "" + fileName + "");
                File oldFile = new File(filePath);
                // The delete result is not checked; opening the FileOutputStream below truncates
                // any file still there.
                oldFile.delete();
            }
        }
        File targetDir = new File(path);
        // The folder is created only when missing; if that fails the call aborts with IOException
        // before any file is opened.
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            Logger.info(TAG, "Create folder failed!" + sunFolder);
            throw new IOException("Create folder failed!" + sunFolder);
        }
        FileOutputStream fos = new FileOutputStream(new File(filePath));
        byte[] buffer = new byte[512];
        long current = 0;
        // A reported size of zero is treated as 10000 bytes so the percentage below never divides
        // by zero.
        if (totalSize == 0) {
            totalSize = 10000;
        }

        int lastProgress = 0;
        int currentProgress;
        int len;
        // read returns -1 at end of stream; a chunk may be shorter than 512 bytes, which is why
        // only len bytes are counted and written.
        while ((len = is.read(buffer)) != -1) {
            current += len;
            if (null != callback) {
                // Progress is bytes so far over total size. Example with totalSize 10240: after
                // 512 bytes it is 5, not more than 5 above 0, so no callback; at 1024 it is 10 and
                // onProgress(10) fires; at 1536 it is 15, only 5 above 10, so none; at 2048 it is
                // 20 and fires again.
                currentProgress = (int) (((float) current / totalSize) * 100f);
                // 进度每增加超过5%才回调一次
                if (currentProgress - lastProgress > 5) {
                    callback.onProgress(currentProgress);
                    lastProgress = currentProgress;
                }
            }
            fos.write(buffer, 0, len);
        }
        fos.close();
        is.close();
    }

    /**
     * Binds a device to the account; phone may be null, as bindDeviceBasic passes. Success posts
     * 3014 and then reloads the device list, so a later 2003 or 2040 follows once that second
     * request returns.
     */
    public static void bindDevice(String dvid, String did,
                              String pin, String devKey, String phone) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(3014);

                loadDeviceList();
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3015,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().bindDevice(dvid, did, pin, devKey, phone, callback);
    }

    /**
     * The same binding request with no phone number.
     */
    public static void bindDeviceBasic(String dvid, String did,
                              String pin, String devKey) {
        bindDevice(dvid, did, pin, devKey, null);
    }

    /**
     * Requests a share code for the device and posts the parsed JSON object as 2015. If the
     * response content is not valid JSON, only a stack trace is printed and no message is posted.
     */
    public static void getShareCode(final String did) {
        HttpCallback callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom result) {
                JSONObject res = null;
                try {
                    res = new JSONObject(result.getContent());
                    HandlerRegistry.sendMsg(2015,
                            res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2016,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().getShareCode(did, callback);
    }

    /**
     * Redeems a share code. Success mirrors bindDevice: 3014 followed by a device-list reload.
     * Failures reported under 3032 carry one of two payload types: the localized server-unconnect
     * string when the body is not JSON or its code is negative, and otherwise a JSONObject built
     * from the whole failure body. Receivers of 3032 must handle both a String and a JSONObject.
     */
    public static void bindShareDevice(String code) {
        HttpCallback callback = new HttpCallback<Custom>() {
            @Override
            public void onFailed(String result) {
                Logger.error(TAG, "bindShareDevice:result=" + result);

                JSONObject res;
                String errorJson = "";
                try {
                    res = new JSONObject(result);
                    // A body without "code" is read as "-1" and so falls into the negative branch
                    // below.
                    String errorCode = res.optString("code", "-1");
                    int errorCodeInt = Integer.valueOf(errorCode);
                    // Example: {"code":"-3"} posts the tip text, while {"code":"7"} posts the body
                    // itself as a JSONObject.
                    if (errorCodeInt < 0) {
                        errorJson = AppGlobals.appContext.getString(R.string.tip_server_unconnect);
                        HandlerRegistry.sendMsg(3032, errorJson);
                    } else {
                        HandlerRegistry.sendMsg(3032, new JSONObject(result));
                    }

                } catch (JSONException e) {
                    errorJson = AppGlobals.appContext.getString(R.string.tip_server_unconnect);
                    HandlerRegistry.sendMsg(3032,
                            errorJson);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Custom result) {
                HandlerRegistry.sendMsg(3014);
                Logger.info(TAG, "");
                loadDeviceList();
            }

        };
        MachtalkSDK.getRequestManager().bindShareDevice(code, callback);
    }

    /**
     * Unbinds using an SDK Device filled from the passed BaseDevice by
     * ActivityInitializer.toSdkDevice. On success the local traces are removed in order: device
     * store entry, the current user's stored messages for it, its cache entry and its group
     * memberships; then 3003 is posted with the id. Failure posts 3004.
     */
    public static void unbindLocalDevice(BaseDevice device) {
        // device相当于一个中间对象，并不是真实在列表中的设备, 所以在回调方法中不能用device相关方法,
        // 否则,用的是一个对象设置，实际是另一个对象的值。
        // 因此将deviceId保存起来，在回调中使用
        final String deviceId = device.getDeviceId();
        HttpCallback callback = new HttpCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                DeviceManager2.getInstance().removeDevice(deviceId);
                MsgUtil.deleteMsgsForCurrentUser(deviceId);
                CacheManager.remove(deviceId);
                GroupList.getInstance().removeKeyFromGroups(deviceId);
                HandlerRegistry.sendMsg(3003,
                        deviceId);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3004,
                        errorMessage);
            }
        };

        Device device1 = new Device();
        ActivityInitializer.toSdkDevice(device, device1);
        MachtalkSDK.getRequestManager().unbindDevice(device1, callback);
    }

    /**
     * Unbinds by id with an explicit unbind type. For HOST_UNBIND_CLIENT the local device data is
     * kept and success and failure use 3030 and 3031; every other type cleans up locally as
     * unbindLocalDevice does and uses 3003 and 3004. Both success messages carry the device id.
     */
    public static void unbindDevice(final String deviceId,
                             final EnumData.UnbindType unbindType, String phone) {
        HttpCallback callback = new HttpCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                if (unbindType != EnumData.UnbindType.HOST_UNBIND_CLIENT) {
                    DeviceManager2.getInstance().removeDevice(deviceId);
                    MsgUtil.deleteMsgsForCurrentUser(deviceId);
                    CacheManager.remove(deviceId);
                    GroupList.getInstance().removeKeyFromGroups(deviceId);
                    HandlerRegistry.sendMsg(3003,
                            deviceId);
                } else {
                    HandlerRegistry.sendMsg(3030,
                            deviceId);
                }
            }

            @Override
            public void onFailed(String code) {
                // Both branches parse the error the same way; only the message id differs with the
                // unbind type.
                if (unbindType != EnumData.UnbindType.HOST_UNBIND_CLIENT) {
                    String errorMessage = parseErrorMessage(code);
                    HandlerRegistry.sendMsg(3004,
                            errorMessage);
                } else {
                    String errorMessage = parseErrorMessage(code);
                    HandlerRegistry.sendMsg(3031,
                            errorMessage);
                }
            }
        };
        MachtalkSDK.getRequestManager().unbindDevice(deviceId, unbindType, phone, callback);
    }

    /**
     * Lists the users attached to a device; the list is posted unchanged as 2056.
     */
    public static void getDeviceUsers(String deviceId) {
        HttpCallback callback = new HttpCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result) {
                HandlerRegistry.sendMsg(2056, result);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2057, errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().getDeviceUsers(deviceId, callback);
    }

    /**
     * Hands host rights on a device to another user id; only 2058 or 2059 is posted and no local
     * state changes.
     */
    public static void transferHost(String deviceId, String newHostId) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(2058);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2059,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().transferHost(deviceId, newHostId, callback);
    }

    /**
     * Creates a group on the server. The new id is read from the response; if the content is not
     * JSON or the id field cannot be read, groupId stays -1, nothing is stored and no message is
     * posted. Otherwise the id is set on the passed Group, which is converted and added to
     * GroupList and the database before 2041 carries the id.
     */
    public static void addGroup(final Group group) {
        HttpCallback callback = new HttpCallback<Custom>() {
            @Override
            public void onSuccess(Custom result) {
                JSONObject res = null;
                // -1 marks that no id was obtained, and the block below runs only when it has been
                // replaced.
                int groupId = -1;
                try {
                    res = new JSONObject(result.getContent());
                    groupId = res.getInt("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (groupId != -1) {
                    group.setId(groupId);
                    DeviceFilter groupFilter = new DeviceFilter();
                    ActivityInitializer.toGroupFilter(group, groupFilter);
                    GroupList.getInstance().addGroup(groupFilter);
                    DBUtil.getInstance().addGroup(String.valueOf(groupId), group.getName(),
                            UserSession.currentUser.getOpenId());
                    HandlerRegistry.sendMsg(2041, groupId);
                }
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2042,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().addGroup(group, callback);
    }

    /**
     * Deletes a group. On success the in-memory entry and the database rows for the group and its
     * device links are removed only when GroupList still holds the group; 2045 with the id is
     * posted either way.
     */
    public static void deleteGroup(final int groupId) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                DeviceFilter group = GroupList.getInstance().findGroupById(groupId);
                if (group != null) {
                    GroupList.getInstance().removeGroup(group);
                    DBUtil.getInstance().removeGroup(String.valueOf(groupId),
                            UserSession.currentUser.getOpenId());
                    DBUtil.getInstance().removeGroupDevices(groupId,
                            UserSession.currentUser.getOpenId());
                }
                HandlerRegistry.sendMsg(2045,
                        groupId);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2046,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().delGroup(groupId, callback);
    }

    /**
     * Applies a group edit locally after the server accepts it. If GroupList has no such group,
     * only an error is logged and no message follows. A non-null name updates both the in-memory
     * keyword and the database name; a non-null id list replaces the group's selected devices in
     * memory and database; a field left null is left as it was. 2043 carries the group id.
     */
    public static void modifyGroup(final Group group) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                DeviceFilter listGroup = GroupList.getInstance().findGroupById(group.getId());
                if (listGroup == null) {
                    Logger.error(TAG, "修改分组成功，但是内存中没有找到该分组." + group.getId());
                } else {
                    if (group.getName() != null) {
                        listGroup.setKeyword(group.getName());
                        DBUtil.getInstance().updateGroupName(String.valueOf(group.getId()),
                                group.getName(), UserSession.currentUser.getOpenId());
                    }

                    List<String> dids = group.getDids();
                    if (dids != null) {
                        // Copying into a set collapses duplicates, e.g. ids [a, b, a] become {a,
                        // b} before being stored.
                        HashSet<String> selectedDids = new HashSet<String>();
                        for (int i = 0; i < dids.size(); i++) {
                            selectedDids.add(dids.get(i));
                        }
                        listGroup.setSelectedItems(selectedDids);
                        DBUtil.getInstance().saveGroupDevices(group.getId(), selectedDids,
                                UserSession.currentUser.getOpenId());
                    }
                    HandlerRegistry.sendMsg(2043,
                            group.getId());
                }
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2044,
                        errorMessage);
            }
        };
        MachtalkSDK.getRequestManager().modGroup(group, callback);
    }

    /**
     * Renames only: passing null as the new id makes modifyDevice look the device up by its
     * current id after success.
     */
    public static void renameDevice(String deviceId, String newName) {
        modifyDevice(deviceId, null, newName);
    }

    /**
     * Changes a device's id, its name, or both. After success the local device is looked up by the
     * new id when one was given, otherwise by the old one. If found, its name is updated in
     * memory, in the database row keyed by the current user's uid, and through DeviceViewHelper.
     * 2011 is posted with the device, which is null when no local device matched.
     */
    public static void modifyDevice(final String deviceId,
                            final String newDeviceId, final String newName) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                BaseDevice device = null;
                if (newDeviceId != null) {
                    device = DeviceManager2.getInstance().findDeviceById(newDeviceId);
                } else {
                    device = DeviceManager2.getInstance().findDeviceById(deviceId);
                }
                // 修改了设备的名称后, 更新了UI内存中的设备, 需要将数据库的名称也更新了.
                if (device != null) {
                    device.setName(newName);
                    // Only the NAME column is written, so the other stored fields of the device
                    // row stay as they were.
                    ContentValues values = new ContentValues();
                    values.put("NAME", newName);
                    DBUtil.getInstance().updateDevice(device.getDeviceId(), values,
                            UserSession.currentUser.getUid());
                    DeviceViewHelper.clearContainerDvid(device.getDeviceId(), newName);
                }
                HandlerRegistry.sendMsg(2011,
                        device);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(2012,
                        errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().modDevice(deviceId, newDeviceId, newName, callback);
    }

    /**
     * Checks versions for a device. A response with neither device nor module info is only logged:
     * no cache entry and no message. Otherwise exactly one DeviceViewHelper.updateDeviceValue call
     * runs: the device branch when it reports a new version, else the module branch when that
     * does, else the no-update branch. The result is then cached in VersionCache and 9032 carries
     * the device id.
     */
    public static void checkDeviceVersion(final String deviceId) {
        HttpCallback callback = new HttpCallback<DeviceVersion>() {
            @Override
            public void onSuccess(DeviceVersion result) {
                if (result.getDevice() == null && result.getModule() == null) {
                    Logger.error(TAG, "");
                    return;
                } else {
                    boolean hasUpdate = false;
                    if (result.getDevice() != null && result.getDevice().getNewVer() != null) {
                        hasUpdate = true;
                        DeviceViewHelper.updateDeviceValue(deviceId, "");
                    }
                    if (!hasUpdate && result.getModule() != null
                            && result.getModule().getNewVer() != null) {
                        hasUpdate = true;
                        DeviceViewHelper.updateDeviceValue(deviceId, "");
                    }
                    if (!hasUpdate) {
                        DeviceViewHelper.updateDeviceValue(deviceId, "");
                    }
                }
                VersionCache.getInstance().putVersion(deviceId, result);
                HandlerRegistry.sendMsg(9032, deviceId);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(9033, errorMessage);
            }
        };

        MachtalkSDK.getRequestManager().getDeviceVersion(deviceId, callback);
    }

    /**
     * Fetches base app info for the device and module types, stores it in AppGlobals.appVersion,
     * and syncs two local files against server MD5 values; a null server value skips that file.
     * For error codes a matching digest loads the local file, a mismatch downloads a new one. For
     * the product catalog a matching digest extracts the local zip, a mismatch calls
     * downloadProductCatalog. A failed request is only logged and posts no message.
     */
    public static void checkAppVersionAndCatalog(String devType, final String modType) {
        ApiClient.postBaseInfo(devType, modType, new HttpCallback<AppVersion>() {
            @Override
            public void onSuccess(AppVersion result) {
                AppGlobals.appVersion = result;
                if (result.getErrorMd5() != null) {
                    String fileContent = ImageFileHelper.readTextFile("", ErrorCodeManager.errorCodesFileName);
                    // The error-code file is digested as text with AppUtils.digestHex, and the
                    // comparison uses equals, so the server value must match that output exactly,
                    // including letter case.
                    String md5 = AppUtils.digestHex(fileContent, 32);
                    if (result.getErrorMd5().equals(md5)) {
                        Logger.info(TAG, "本地错误码文件已经是最新版本.");
                        ErrorCodeManager.getInstance().loadProperties();
                    } else {
                        Logger.info(TAG, "错误码文件有更新，需要下载.");
                        ErrorCodeManager.getInstance().downloadErrorCodes();
                    }
                }
                if (result.getCatalogMd5() != null) {
                    // The catalog zip is looked up as modType plus ".zip" and digested as a file
                    // with CommonUtils.fileDigest.
                    File fileName = ImageFileHelper.findFile("", modType + ".zip");
                    String md5 = CommonUtils.fileDigest(fileName);
                    if (result.getCatalogMd5().equals(md5)) {
                        Logger.info(TAG, "本地产品分类包文件已经是最新版本.");
                        ProductCatalog.getInstance().extractProductZip();
                    } else {
                        Logger.info(TAG, "产品分类文件有更新，需要下载.");
                        downloadProductCatalog(modType);
                    }
                }
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "APP基本信息请求失败 - " + code + " - " + parseErrorMessage(code));
            }
        });
    }

    /**
     * Fetches the app version alone, stores it globally and posts it as 9000; failure logs and
     * posts 9029 with text.
     */
    public static void checkAppVersion(String devType) {
        ApiClient.getVersion(devType, new HttpCallback<AppVersion>() {
            @Override
            public void onSuccess(AppVersion result) {
                AppGlobals.appVersion = result;
                HandlerRegistry.sendMsg(9000,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
                HandlerRegistry.sendMsg(9029,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * Downloads the app start page image. The callback overrides both an Integer and a
     * FileDownload onSuccess; the Integer one does nothing, and the file is handled by the
     * FileDownload one.
     */
    public static void downloadStartPage(final String version) {
        ApiClient.getStartPage(version, new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
            }

            @Override
            public void onSuccess(FileDownload fd) {
                try {
                    // Saved without overwrite, so an existing file of the same name counts as
                    // success and still posts 9005.
                    saveDownloadFile(fd, "", false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }
                String fileName = fd.getFileName();
                fileName = CommonUtils.stripImageExtension(fileName);
                HandlerRegistry.sendMsg(9005,
                        fileName);
                CacheManager.putAll(new String[] {}, new String[] {});
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "请求APP启动页失败 - " + code);
                HandlerRegistry.sendMsg(9006,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * Loads news items from the given cursor for the given version; the list is posted as 10034.
     */
    public static void loadLatestNews(String version, int cursor) {
        ApiClient.getLatest(version, cursor, new HttpCallback<List<LatestNews>>() {
            @Override
            public void onSuccess( List<LatestNews> result) {
                HandlerRegistry.sendMsg(10034,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
                HandlerRegistry.sendMsg(10035,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * 读取咨询信息列表
     */
    public static void loadLatestNewsPage(String filter, int pageNo, int pageSize) {
        // Loads one page of information items for a filter; pageNo and pageSize go straight to
        // ApiClient.findPage and the list is posted as 10030.
        ApiClient.findPage(filter, pageNo, pageSize, new HttpCallback<List<LatestNews>>() {
            @Override
            public void onSuccess( List<LatestNews> result) {
                HandlerRegistry.sendMsg(10030,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
                HandlerRegistry.sendMsg(10031,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * 读取单条咨询信息的详细内容
     */
    public static void loadInformationDetail(final String id) {
        // Loads one item's details by id and posts them as 10032.
        ApiClient.getContent(id, new HttpCallback<InformationDetail>() {
            @Override
            public void onSuccess(InformationDetail result) {
                HandlerRegistry.sendMsg(10032,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
                HandlerRegistry.sendMsg(10033,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * Compares the server's cards-archive MD5 with the digest of the local file cards_<md5>.zip,
     * where md5 is the argument; e.g. md5 "ab12" checks cards_ab12.zip. A null server value or a
     * mismatch starts downloadFindCards; a match does nothing. No message is posted here.
     */
    public static void checkFindCardsUpdate(final String md5) {
        ApiClient.getCardsMd5(md5, new HttpCallback<FindCardsMd5Info>() {
            @Override
            public void onSuccess( FindCardsMd5Info result) {
                String fileName = "cards_" + md5 + ".zip";
                File localFile = ImageFileHelper.findFile("", fileName);
                String localMd5 = CommonUtils.fileDigest(localFile);
                Logger.info(TAG, "" + result.getMd5() + " ,localMd5=" + localMd5);

                // The null check before equals keeps a missing server MD5 from throwing and sends
                // that case to the download branch.
                if (result.getMd5() != null && result.getMd5().equals(localMd5)) {
                    Logger.info(TAG, "本地发现页文件已经是最新版本.不做处理");
                } else {
                    Logger.info(TAG, "发现页文件有更新，需要下载.");
                    downloadFindCards(md5);
                }
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "请求发现页压缩包的MD5值失败 - " + code + " - " + parseErrorMessage(code));
            }
        });
    }

    /**
     * Downloads the cards archive with overwrite on, then unzips it into findcards_<md5> under the
     * download root. An IOException from either step is only printed, and 10036 is posted with the
     * FileDownload whether or not saving and unzipping worked.
     */
    public static void downloadFindCards(final String md5) {
        ApiClient.getCardsZip(md5, new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload result) {
                try {
                    saveDownloadFile(result, null, true, null);
                    // The archive path uses the file name reported by the download, while the
                    // extraction folder uses the md5 argument, e.g. md5 "ab12" extracts into
                    // findcards_ab12.
                    ZipUtil.unzipFile(Constant.cloudWindowUrl + File.separator
                            + result.getFileName(), Constant.cloudWindowUrl + File.separator
                            + "findcards_" + md5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                HandlerRegistry.sendMsg(10036,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code + " - " + parseErrorMessage(code));
            }
        });
    }

    /**
     * Loads the user's family relations and posts the list as 3039.
     */
    public static void loadFamilies() {
        ApiClient.listRelations(new HttpCallback<List<Family>>() {
            @Override
            public void onSuccess( List<Family> result) {
                HandlerRegistry.sendMsg(3039,
                        result);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3040,
                        errorMessage);
            }
        });
    }

    /**
     * Joins a family by id, with the token sent for validation; 3045 or 3046.
     */
    public static void joinFamily(String id, String token) {
        ApiClient.validateRelation(id, token, new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(3045);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3046,
                        errorMessage);
            }
        });
    }

    /**
     * Removes a member from a family through ApiClient.updateRelation; 3043 or 3044.
     */
    public static void removeFamilyMember(String familyId, String memberId) {
        ApiClient.updateRelation(familyId, memberId, new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(3043);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3044,
                        errorMessage);
            }
        });
    }

    /**
     * Deletes a family on the server; 3037 or 3038, with no local state touched.
     */
    public static void deleteFamily(String familyId) {
        ApiClient.deleteRelation(familyId, new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(3037);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3038,
                        errorMessage);
            }
        });
    }

    /**
     * Searches families by token and posts the results as 3033.
     */
    public static void searchFamily(String token) {
        ApiClient.searchRelation(token, new HttpCallback<List<SearchFamily>>() {
            @Override
            public void onSuccess( List<SearchFamily> result) {
                HandlerRegistry.sendMsg(3033, result);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3034, errorMessage);
            }
        });
    }

    /**
     * Invites an account into a family; 3035 or 3036.
     */
    public static void inviteFamilyMember(String familyId, String account) {
        ApiClient.addRelation(familyId, account, new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(3035);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3036,
                        errorMessage);
            }
        });
    }

    /**
     * Lists the devices shared with a family and posts them as 3049.
     */
    public static void loadFamilySharedDevices(String familyId) {
        ApiClient.getRelationDevices(familyId, new HttpCallback<List<FamilySharedDevice>>() {
            @Override
            public void onSuccess( List<FamilySharedDevice> result) {
                HandlerRegistry.sendMsg(3049,
                        result);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3050,
                        errorMessage);
            }
        });
    }

    /**
     * Sets the family's shared devices from gidStr, which is passed unchanged to
     * ApiClient.shareDevices; 3047 or 3048.
     */
    public static void updateFamilySharedDevice(String familyId, String gidStr) {
        ApiClient.shareDevices(familyId, gidStr, new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(3047);
            }

            @Override
            public void onFailed(String code) {
                String errorMessage = parseErrorMessage(code);
                HandlerRegistry.sendMsg(3048,
                        errorMessage);
            }
        });
    }

    /**
     * 下载产品分类到本地文件
     */
    public static void downloadProductCatalog(String name) {
        // Downloads the product catalog with overwrite on, then rebuilds ProductCatalog from the
        // zip and posts 2017. Both steps are skipped if saving throws IOException, and a failed
        // request is only logged, so nothing reaches a receiver waiting for 2017 in those cases.
        ApiClient.getCatalogZip(name, new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess( FileDownload result) {
                try {
                    saveDownloadFile(result, null, true, null);
                    Logger.info(TAG, "产品分类包下载成功.");
                    ProductCatalog.getInstance().updateFromZip();
                    HandlerRegistry.sendMsg(2017);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code + " - " + parseErrorMessage(code));
            }
        });
    }

    /**
     * Loads device guides for a filter and page; the list goes out as 2019, failure text as 2020.
     */
    public static void loadDeviceGuides(String filter, int pageNo) {
        ApiClient.getDeviceIntro(filter, pageNo, new HttpCallback<List<DeviceGuideInfo>>() {
            @Override
            public void onSuccess( List<DeviceGuideInfo> result) {
                HandlerRegistry.sendMsg(2019,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
                HandlerRegistry.sendMsg(2020,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * Downloads a resource file for a list position. Both the success payload (file name and
     * position) and the failure payload (error text and position) carry position so the receiver
     * can match the result to its item. Saved without overwrite, so an existing file also reports
     * 9007.
     */
    public static void downloadResourceFile(final int position, String fileName) {
        ApiClient.getUrl(position, fileName, new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess( FileDownload result) {
                JSONObject jo = new JSONObject();
                String fileName = result.getFileName();
                fileName = CommonUtils.stripImageExtension(fileName);
                try {
                    saveDownloadFile(result, "", false, null);
                    jo.put("fileName", fileName);
                    jo.put("position", position);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A JSONException from building the payload lands here too, so 9008 is posted
                    // instead of 9007.
                    onFailed("file download fail");
                    return;
                }
                HandlerRegistry.sendMsg(9007, jo);
            }

            @Override
            public void onFailed(String code) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("error", parseErrorMessage(code));
                    jo.put("position", position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HandlerRegistry.sendMsg(9008,
                        jo);
            }
        });
    }

    /**
     * Submits text feedback. Success and failure use 1023 and 1024, the same ids as
     * submitFeedbackWithImage, so a receiver cannot tell the two requests apart by message.
     */
    public static void submitAppFeedback(String phone, String content,
                                 String deviceId) {
        ApiClient.postFeedback(phone, content, deviceId, new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(1023);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(1024,
                        parseErrorMessage(code));
            }
        });
    }

    /**
     * Requests the feedback list, but the result is only logged; no message carries it onward.
     */
    public static void loadAppFeedbacks(String filter, int pageNo, int pageSize) {
        ApiClient.listFeedback(filter, pageNo, pageSize, new HttpCallback<List<AppFeedbackAndResponse>>() {
            @Override
            public void onSuccess( List<AppFeedbackAndResponse> result) {
                Logger.info(TAG, "");
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
            }
        });
    }

    /**
     * Submits feedback with an image, passing the image file name and its absolute path to
     * ApiClient.postOpinion.
     */
    public static void submitFeedbackWithImage(String content, String deviceId,
                                       String phone, String imageFileName, String absuluteImageUrl) {
        ApiClient
                .postOpinion(content, deviceId, phone, imageFileName, absuluteImageUrl,
                        new HttpCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                HandlerRegistry.sendMsg(1023);
                            }

                            @Override
                            public void onFailed(String code) {
                                HandlerRegistry.sendMsg(1024,
                                    parseErrorMessage(code));
                            }
                        });
    }

    /**
     * Like loadAppFeedbacks, the device feedback list is only logged.
     */
    public static void loadDeviceFeedbacks(int cursor, int size) {
        ApiClient.listFeedbacks(cursor, size, new HttpCallback<List<DeviceFeedbackAndResponse>>() {
            @Override
            public void onSuccess( List<DeviceFeedbackAndResponse> result) {
                Logger.info(TAG, "获取设备意见反馈及回复列表成功.");
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
            }
        });

    }

    /**
     * Logs out on the server; the current user is persisted through UserSession on both success
     * and failure, so the local save happens whatever the server answers.
     */
    public static void logout() {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                UserSession.persistCurrentUser();
                Logger.info(TAG, "用户退出登录成功.");
            }

            @Override
            public void onFailed(String code) {
                UserSession.persistCurrentUser();
                Logger.error(TAG, "========用户退出登录失败." + code + " - " + parseErrorMessage(code));
            }
        };
        MachtalkSDK.getRequestManager().logout(callback);
    }

    /**
     * Fetches offline messages and rebroadcasts each one to the app's message receiver. Each
     * message's cmd picks the SDK action: alarm, message, notify and fault map to their constants.
     * The intent carries the message as Gson JSON, the current user's uid and isOfflineMsg set to
     * true.
     */
    public static void getOfflineMessages() {
        HttpCallback callback = new HttpCallback<List<OfflineMsg>>() {
            @Override
            public  void onSuccess( List<OfflineMsg> msgList) {
                Logger.info(TAG, "获取离线消息成功.");
                Gson gson = new Gson();

                for (OfflineMsg msg : msgList) {
                    String actionName = null;
                    String cmd = msg.getCmd();
                    if ("alarm".equals(cmd)) {
                        actionName = com.ixritec.machtalk.util.export.Constant.ACTION_MSG_ALARM;
                    } else if ("message".equals(cmd)) {
                        actionName = com.ixritec.machtalk.util.export.Constant.ACTION_MSG_OFFICIAL;
                    } else if ("notify".equals(cmd)) {
                        actionName = com.ixritec.machtalk.util.export.Constant.ACTION_MSG_NOTIFY;
                    } else if ("fault".equals(cmd)) {
                        actionName = com.ixritec.machtalk.util.export.Constant.ACTION_MSG_FAULT;
                    }
                    // Any other cmd leaves actionName null and the message is skipped without a
                    // broadcast.
                    if (actionName == null) {
                        continue;
                    }
                    Intent intent = new Intent();
                    // 接收器位于 包名.receiver.MachtalkMsgReceiver 或固定路径
                    String receiverPath = Config2.isCustomPackage ? AppGlobals.appContext.getPackageName()
                            + ".receiver.MachtalkMsgReceiver"
                            : "com.garrevan.garrevan.receiver.MachtalkMsgReceiver";
                    // Setting a component makes the broadcast explicit, so only that receiver
                    // class gets it; the package part is the running app's in both branches.
                    intent.setComponent(new ComponentName(AppGlobals.appContext.getPackageName(),
                            receiverPath));
                    intent.putExtra("msgDetailInfo", gson.toJson(msg));
                    intent.putExtra("userId", UserSession.currentUser.getUid());
                    intent.putExtra("isOfflineMsg", true);

                    intent.setAction(actionName);
                    // When AppSession.pushToken is set it is passed as the receiver permission of
                    // sendBroadcast, so only a receiver holding that permission gets the intent;
                    // otherwise it is sent with no permission requirement.
                    if (AppSession.pushToken != null) {
                        AppGlobals.appContext.sendBroadcast(intent, AppSession.pushToken);
                    } else {
                        AppGlobals.appContext.sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code + " - " + parseErrorMessage(code));
            }
        };
        MachtalkSDK.getRequestManager().getOfflineMsgs(callback);
    }

    /**
     * Downloads a device type's resource archive without overwrite, reports progress through
     * deviceType.setPercent and message 2031 with the model id, then unzips it with
     * DeviceResourceUpdater. A failed request marks the device type's status false; an IOException
     * while saving or unzipping is only printed.
     */
    public static void downloadDeviceResource(final DeviceType deviceType) {
        ApiClient.getDeviceConfig(deviceType, new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess(FileDownload result) {
                try {
                    // saveDownloadFile calls only onProgress on this callback, each time progress
                    // rises more than five points; its success and failure methods stay empty.
                    saveDownloadFile(result, null, false, new HttpCallback() {
                        @Override
                        public void onSuccess(Object result) {

                        }

                        @Override
                        public void onProgress(int i) {
                            deviceType.setPercent(i);
                            HandlerRegistry.sendMsg(2031, deviceType.getModelId());
                        }

                        @Override
                        public void onFailed(String result) {

                        }
                    });
                    String configFileName = result.getFileName();
                    Logger.info(TAG, "设备资源文件" + deviceType.getFolder() + "下载成功，准备解压...");
                    //解压缩
                    DeviceResourceUpdater.unzipDeviceConfig(deviceType, configFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String code) {
                DeviceResourceUpdater.updateDeviceStatus(deviceType, false);
                Logger.error(TAG, "设备资源文件" + deviceType.getFolder() + "" + code + " - " + parseErrorMessage(code));
            }
        });
    }

    /**
     * 更新排序
     */
    public static void sortDevices(JSONObject position) {
        // Sends the new device order as the given JSON object; 3028 or 3029.
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(3028);
                Logger.info(TAG, "设备排序成功.");
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(3029,
                        parseErrorMessage(code));
                Logger.error(TAG, "" + code);
            }
        };
        MachtalkSDK.getRequestManager().sortDevice(position, callback);
    }

    public static void getOfficialMessageDetail(String id) {
        // Loads an official message's detail by id; 9030 with the detail or 9031 with text.
        HttpCallback callback = new HttpCallback<OfficialDetail>() {
            @Override
            public void onSuccess(OfficialDetail result) {
                Logger.info(TAG, "获取官方消息详情成功.");
                HandlerRegistry.sendMsg(9030,
                        result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error(TAG, "" + code);
                HandlerRegistry.sendMsg(9031,
                        parseErrorMessage(code));
            }
        };
        MachtalkSDK.getRequestManager().getMsgDetail(id, callback);
    }

    public static void resetDevice(final String did, String pin, String phone) {
        // Resets a device. Success posts 9027 with did; failure posts 9028 without payload and
        // only logs the error text.
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(9027,
                        did);
                Logger.info(TAG, "设备恢复出厂设置成功.");
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(9028);
                Logger.error(TAG, "" + code + " - " + parseErrorMessage(code));
            }
        };
        MachtalkSDK.getRequestManager().resetDevice(did, pin, phone, callback);
    }

    /**
     * Downloads a file into folder and reports to the given Handler rather than HandlerRegistry:
     * what 1 with the stripped file name on success, what 0 with error text on failure. With a
     * null handler results are dropped. The calling thread sleeps 100 ms before the request is
     * made.
     */
    public static void downloadFile(final String url, final String folder,
                                    final Handler handler) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        HttpCallback callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess( FileDownload result) {
                try {
                    saveDownloadFile(result, folder, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }

                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    String fileName = result.getFileName();
                    fileName = CommonUtils.stripImageExtension(fileName);
                    msg.obj = fileName;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(String code) {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = parseErrorMessage(code);
                    handler.sendMessage(msg);
                }
            }
        };
        MachtalkSDK.getRequestManager().downloadFile(url, callback);
    }

    /**
     * Same as downloadFile but through the SDK image loader and without the initial pause.
     */
    public static void loadImage(final String url, final String folder,
                               final Handler handler) {
        HttpCallback callback = new HttpCallback<FileDownload>() {
            @Override
            public void onSuccess( FileDownload result) {
                try {
                    saveDownloadFile(result, folder, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                    return;
                }

                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    String fileName = result.getFileName();
                    fileName = CommonUtils.stripImageExtension(fileName);
                    msg.obj = fileName;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(String code) {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = parseErrorMessage(code);
                    handler.sendMessage(msg);
                }
            }
        };
        MachtalkSDK.getRequestManager().imageLoader(url, callback);
    }

    /**
     * Loads recommended smart scenes for a position; 10041 with the list or 10042 with text.
     */
    public static void getRecommendSmartScenes(int pos) {
        HttpCallback callback = new HttpCallback<List<SmartScene>>() {
            @Override
            public void onSuccess(List<SmartScene> result) {
                HandlerRegistry.sendMsg(10041, result);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10042,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getRecommendSmartScenes(pos, callback);
    }

    /**
     * Pages smart scenes. Only the two-argument onSuccess posts anything: a map with "total" and
     * "result", as 10043. The one-argument overload is empty.
     */
    public static void getSmartScenes(int limit, int start) {
        HttpCallback callback = new HttpCallback<List<SmartScene>>() {
            @Override
            public void onSuccess( List<SmartScene> result) {
            }

            @Override
            public void onSuccess( List<SmartScene> scenes, int total) {
                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("total", total);
                resultMap.put("result", scenes);
                HandlerRegistry.sendMsg(10043, resultMap);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10044,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getSmartScenes(0, -1, -1, limit, start, callback);
    }

    /**
     * Same paging with a sort flag: ascending passes 1 in the second position and -1 in the third,
     * descending swaps them. The result posts as 10060 with the same map shape as getSmartScenes.
     */
    public static void getSmartScenesByOrder(boolean isAscending, int limit, int start) {
        HttpCallback callback = new HttpCallback<List<SmartScene>>() {
            @Override
            public void onSuccess(List<SmartScene> result) {

            }

            @Override
            public void onSuccess(List<SmartScene> scenes, int total) {
                Map<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("total", total);
                resultMap.put("result", scenes);
                HandlerRegistry.sendMsg(10060,
                        resultMap);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10061,
                        parseErrorMessage(code));
            }
        };

        if (isAscending) {
            SceneSDK.getRequestManager().getSmartScenes(0, 1, -1, limit, start, callback);
        } else {
            SceneSDK.getRequestManager().getSmartScenes(0, -1, 1, limit, start, callback);
        }
    }

    /**
     * Stores the provinces in SceneData.provinces before posting 10050 without payload, so
     * receivers read the list from SceneData.
     */
    public static void getProvinces(int countryId) {
        HttpCallback callback = new HttpCallback<List<Province>>() {
            @Override
            public void onSuccess(List<Province> result) {
                SceneData.provinces = result;
                HandlerRegistry.sendMsg(10050);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10051,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getProvinces(countryId, callback);
    }

    /**
     * Caches the province's cities in SceneData.citiesByProvince under provinceId, replacing any
     * earlier list, then posts 10052 with that id so the receiver knows which key to read.
     */
    public static void getCities(final int provinceId) {
        HttpCallback callback = new HttpCallback<Province>() {
            @Override
            public  void onSuccess(Province resultProvince) {
                SceneData.citiesByProvince.put(provinceId, resultProvince.getCityList());
                HandlerRegistry.sendMsg(10052, provinceId);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10053, parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getCities(provinceId, callback);
    }

    /**
     * Both callbacks are empty, so the districts are fetched and discarded and no message is
     * posted.
     */
    public static void getDistricts(int cityId) {
        HttpCallback callback = new HttpCallback<City>() {
            @Override
            public void onSuccess( City city) {

            }

            @Override
            public void onFailed(String code) {

            }
        };
        SceneSDK.getRequestManager().getDistricts(cityId, callback);
    }

    /**
     * Stores the weather options in SceneData.weathers, then posts 10054 without payload.
     */
    public static void getWeathers() {
        HttpCallback callback = new HttpCallback<List<Weather>>() {
            @Override
            public void onSuccess( List<Weather> weathers) {
                SceneData.weathers = weathers;
                HandlerRegistry.sendMsg(10054);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10055,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getWeathers(callback);
    }

    /**
     * Loads the user's devices usable in scenes and posts them as 10056.
     */
    public static void getSceneUserDevices() {
        HttpCallback callback = new HttpCallback<SceneUserDevice>() {
            @Override
            public void onSuccess(SceneUserDevice result) {
                HandlerRegistry.sendMsg(10056, result);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10057,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getSceneUserDevices(callback);
    }

    /**
     * Creates a custom smart scene; 10058 without payload or 10059 with text.
     */
    public static void createSmartScene(SmartScene scene) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer i) {
                HandlerRegistry.sendMsg(10058);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10059,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().createCustomSmartScene(scene, callback);
    }

    /**
     * Fetches attribute descriptions for a device type through MachtalkSDK rather than SceneSDK;
     * 10062 or 10063.
     */
    public static void getDeviceAttributeDescription(String deviceType) {
        HttpCallback callback = new HttpCallback<DeviceAttributeInfo>() {
            @Override
            public void onSuccess( DeviceAttributeInfo deviceAttributeInfo) {
                HandlerRegistry.sendMsg(10062,
                        deviceAttributeInfo);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10063,
                        parseErrorMessage(code));
            }
        };
        MachtalkSDK.getRequestManager().getDeviceAttributeDescription(deviceType, callback);
    }

    /**
     * Replaces a scene's full definition; it shares 10064 and 10065 with editSmartSceneName.
     */
    public static void editSmartScene(String id, SmartScene scene) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(10064);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10065,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().editCustomSmartScene(id, scene, callback);
    }

    /**
     * Renames a scene only; uses the same ids as editSmartScene.
     */
    public static void editSmartSceneName(String id, String name) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(10064);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10065,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().editCustomSmartSceneName(id, name, callback);

    }

    /**
     * Deletes a custom scene by id; 10066 or 10067.
     */
    public static void deleteSmartScene(String id) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                HandlerRegistry.sendMsg(10066);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10067,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().deleteCustomSmartScene(id, callback);

    }

    /**
     * Loads one custom scene by id and posts it as 10068.
     */
    public static void lookSmartScene(String id) {
        HttpCallback callback = new HttpCallback<SmartScene>() {
            @Override
            public void onSuccess(SmartScene result) {
                HandlerRegistry.sendMsg(10068, result);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10069,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().lookCustomSmartScene(id, callback);

    }

    /**
     * Switches a scene. The device id, token, command and argument lists go to the SDK unchanged;
     * on success 10045 echoes switchMode, pos and newStatus in a map so the receiver can update
     * the row at pos without another request. Failure carries only text.
     */
    public static void switchSmartScene(final int switchMode, final int newStatus,
                                  String id, ArrayList<Integer> dids, ArrayList<String> didTokens,
                                  ArrayList<Integer> executiveCommands, ArrayList<String> args, final int pos) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("type", switchMode);
                dataMap.put("position", pos);
                dataMap.put("status", newStatus);
                HandlerRegistry.sendMsg(10045, dataMap);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10046,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().switchSmartScene(switchMode, newStatus, id, dids, didTokens,
                executiveCommands, args, callback);

    }

    /**
     * Applies a scene and echoes its name in both results: 10047 carries the name alone, 10048 a
     * map of error text and name.
     */
    public static void applySmartScene(final int switchMode, String id, final String name) {
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer integer) {
                HandlerRegistry.sendMsg(10047, name);
            }

            @Override
            public void onFailed(String code) {
                Map<String, Object> tmpMap = new HashMap<String, Object>();
                tmpMap.put("error", parseErrorMessage(code));
                tmpMap.put("name", name);
                HandlerRegistry.sendMsg(10048, tmpMap);
            }
        };
        SceneSDK.getRequestManager().applySmartScene(switchMode, id, callback);

    }

    /**
     * Pages recommended devices for scenes; 10070 or 10071.
     */
    public static void getSceneRecommendDevices(int limit, int start) {
        HttpCallback callback = new HttpCallback<List<SceneRecommendDevice>>() {
            @Override
            public void onSuccess( List<SceneRecommendDevice> sceneRecommendDevices) {
                HandlerRegistry.sendMsg(10070,
                        sceneRecommendDevices);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10071,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getSceneRecommendDevices(limit, start, callback);

    }

    /**
     * Pages recommended lock devices for the given use case; 10072 or 10073.
     */
    public static void getRecommendSceneLockDevices(int limit, int start, String usecase) {
        HttpCallback callback = new HttpCallback<List<SceneRecommendDevice>>() {
            @Override
            public void onSuccess( List<SceneRecommendDevice> sceneRecommendLockDevices) {
                HandlerRegistry.sendMsg(10072,
                        sceneRecommendLockDevices);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10073,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getRecommendSceneLockDevices(limit, start, usecase, callback);

    }

    /**
     * Pages scene execution records; only the two-argument onSuccess posts, as 10074 with a map of
     * "total" and "result".
     */
    public static void getSmartSceneRecords(int limit, int start) {
        HttpCallback callback = new HttpCallback<List<SceneRecord>>() {
            @Override
            public void onSuccess(List<SceneRecord> sceneRecords) {

            }

            @Override
            public void onSuccess(List<SceneRecord> recordSet, int total) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("total", total);
                result.put("result", recordSet);
                HandlerRegistry.sendMsg(10074, result);
            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(10075,
                        parseErrorMessage(code));
            }
        };
        SceneSDK.getRequestManager().getSmartSceneRecords(limit, start, callback);

    }

    /**
	 * 微信登录：通过code获取access_token
	 */
    public static void loadWechatAccessToken(String code, String appId) {

        // Exchanges a WeChat login code for an access token. Success posts 1041 with the token
        // info; failure ignores the server payload and posts a fixed localized auth-failure string
        // as 1042.
        HttpCallback callback1 = new HttpCallback<WXAccessTokenInfo>() {
            @Override
            public void onSuccess( WXAccessTokenInfo result) {
                Logger.error("WXEntryActivity", "WXAccessTokenInfo onSuccess");
                CacheManager.putAll(new String[]{}, new String[]{});
                CacheManager.putAll(new String[]{}, new String[]{});
                HandlerRegistry.sendMsg(1041, result);
            }

            @Override
            public void onFailed(String code) {
                Logger.error("WXEntryActivity", "WXAccessTokenInfo onFailed:" + code);
                HandlerRegistry.sendMsg(1042,
                        AppGlobals.appContext.getString(R.string.tip_login_auth_fail));
            }

        };
        MachtalkSDK.getRequestManager().getWXLoginAccessToken(code, appId, callback1);
    }

    /**
     * Binds a phone number to a third-party account. Two callbacks go to the SDK in this order:
     * the first reports 1046 or 1047, both without payload, and the second reports 1048 or 1049
     * with error text.
     */
    public static void bindPhoneNumber(String thirdUserId, String thirdPlatformId, String appToken, String phone) {

        HttpCallback phoneValiCallBack = new HttpCallback<Integer>() {

            @Override
            public void onFailed(String content) {
                HandlerRegistry.sendMsg(1047);

            }

            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(1046);

            }

        };

        HttpCallback phoneBindCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess( Integer result) {
                HandlerRegistry.sendMsg(1048);

            }

            @Override
            public void onFailed(String code) {
                HandlerRegistry.sendMsg(1049,
                    parseErrorMessage(code));
            }
        };

        MachtalkSDK.getRequestManager().bindPhone(thirdUserId, thirdPlatformId, appToken, phone,
                phoneValiCallBack, phoneBindCallback);
    }

}
