/*
 * Builds and sends the app's cloud HTTP requests for accounts, verification codes, devices,
 * groups, sharing, infrared code lookups and data reporting. Most methods build a URL from a
 * Server base address and put the parameters in a LinkedHashMap, which keeps insertion order, then
 * pass the caller's ICallback to the HttpProxy singleton; aggregated cloud data goes through the
 * RequestQueue singleton instead. Requests that need a signed-in session add a "need_login" marker
 * entry to that map. Where local state must follow the server, the method wraps the caller's
 * callback in an HttpCallback. That wrapper first updates DeviceCache, the AppSession service
 * token or DeviceMessageManager, then forwards success or failure to the caller.
 */
package com.ixritec.machtalk.http;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.DeviceAttrPostParam;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.queue.RequestQueue;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.DeviceMessageManager;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务端业务管理类
 */
public class ServerRequestManager {
    /**
     * Private so that the only instance comes from getInstance.
     */
    private ServerRequestManager() {
    }

    /**
     * 单例
     */
    private static volatile ServerRequestManager instance = null;
    /**
     * Creates the instance lazily with double-checked locking. The outer null test skips the lock
     * once the instance exists. The inner test, made under the class lock, stops two threads that
     * both passed the outer test from each creating an instance.
     */
    public static ServerRequestManager getInstance() {
        if (instance == null) {
            synchronized (ServerRequestManager.class) {
                if (instance == null)
                    instance = new ServerRequestManager();
            }
        }
        return instance;
    }

    /**
     * 检查用户是否在服务器上已注册过
     */
    public void checkUserExists(String address, EnumData.UserType type, ICallback callback) {

        // The address and platform version are concatenated into the query string, and type is
        // appended afterwards. The URL therefore ends in &type=telephone for PHONE and &type=email
        // for any other value, including null.
        String httpUrl = Server.baseUser + "/valid?value=" + address + "&platformId="
                + AppSession.version;

        if (type == EnumData.UserType.PHONE) {
            httpUrl += "&type=" + "telephone";
        } else {
            httpUrl += "&type=" + "email";
        }

        // Plain GET with a null map, so no need_login marker is sent.
        HttpProxy.instance().get(httpUrl, null, callback);
    }

    /**
     * 发送验证码; sendMode	发送类型: 1 邮件，2 短信
     */
    public void sendValidCode(String address, EnumData.UserType type, EnumData.ValCodeType valCodeType, ICallback callback) {

        String httpUrl = Server.baseUrl + "/validCode/send";
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // VALCODE_BIND_PHONE always sends flag "7". Any other constant sends its ordinal plus one
        // as a string, so the first declared constant sends "1" and the third sends "3".
        if (valCodeType == EnumData.ValCodeType.VALCODE_BIND_PHONE) {
            params.put("flag", "7");
        } else {
            params.put("flag", String.valueOf(valCodeType.ordinal() + 1));
        }
        params.put("platformId", AppSession.version);
        params.put("value", address);
        // A type other than PHONE or EMAIL, including null, leaves sendMode out of the request.
        if (type == EnumData.UserType.PHONE) {
            params.put("sendMode", 2);
        } else if (type == EnumData.UserType.EMAIL){
            params.put("sendMode", 1);

        }
        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * Posts the entered code for an address, deriving flag the same way as sendValidCode. Here
     * sendMode is the UserType ordinal, and type must be non-null because ordinal() is called on
     * it.
     */
    public void verifyValidCode(String address, String token, EnumData.UserType type, EnumData.ValCodeType valCodeType, ICallback callback) {

        String httpUrl = Server.baseUrl + "/validCode/validate";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (valCodeType == EnumData.ValCodeType.VALCODE_BIND_PHONE) {
            params.put("flag", "7");
        } else {
            params.put("flag", String.valueOf(valCodeType.ordinal() + 1));
        }
        params.put("valCode", token);
        params.put("platformId", AppSession.version);
        params.put("sendMode", type.ordinal());
        params.put("value", address);

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 注册用户
     */
    public void register(User user, EnumData.UserType type, String valCode,ICallback callback) {

        String httpUrl = Server.baseUser + "/regist";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The password is sent as AppUtils.digestHex of the raw value with 32 as the second
        // argument, the same call used by changePassword and resetPassword. The server receives
        // only that hex form.
        params.put("password", AppUtils.digestHex(user.getPassword(), 32));
        params.put("nickname", user.getNickname());
        params.put("platformId", AppSession.version);
        params.put("token",valCode);
        // Only the address that matches type is sent; any other type sends neither telephone nor
        // email.
        if (type == EnumData.UserType.PHONE) {
            params.put("telephone", user.getTelephone());
        }else if (type == EnumData.UserType.EMAIL){
            params.put("email", user.getEmail());
        }

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 获取设备列表
     * @param callback
     */
    public void getDevices(ICallback callback) {
        // The appId query value is taken from AppSession.heartbeatInterval as it stands.
        String httpUrl = Server.baseUser + "/devices?appId=" + AppSession.heartbeatInterval;

        // The need_login marker goes in a map named header, passed in the same argument position
        // as the params map of the other GET calls.
        Map<String, Object> header = new LinkedHashMap<String, Object>();
        header.put("need_login", "");

        // Wraps the caller's callback so the device cache is refreshed before the caller is told
        // of success; failures pass straight through.
        HttpCallback callback1 = new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup result) {
                handleDeviceList(result);
            }

            @Override
            public void onFailed(String errmsg) {
                callback.onFailed(errmsg);
            }

            private void handleDeviceList(final DeviceAndGroup result) {

                List<Device> devices = result.getDevs();
                // A null device list leaves the cache untouched. Otherwise the list is stored and
                // then sorted, so DeviceCache is already sorted when the caller's onSuccess runs.
                if (devices != null) {
                    DeviceCache.getInstance().updateDevices(devices);
                    DeviceCache.getInstance().sortDevices();
                }

                // A callback that is not an HttpCallback is never told of success here, because
                // onSuccess is only called through that cast.
                if (callback instanceof HttpCallback){
                    ((HttpCallback) callback).onSuccess(result);
                }
            }
        };

        HttpProxy.instance().get(httpUrl, header, callback1);
    }

    /**
     * 登出
     */
    public void logout(ICallback callback) {
        // Local teardown waits for the server to accept the logout; on failure, local state is
        // left as it was.
        HttpCallback callback1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                handleLogout(result);
            }

            @Override
            public void onFailed(String errmsg) {
                callback.onFailed(errmsg);
            }

            // Empties the device cache, blanks the service token if a service exists, then closes
            // DeviceMessageManager, in that order, before telling the caller. The caller must be
            // an HttpCallback because of the cast.
            private void handleLogout(Integer result) {
                DeviceCache.getInstance().clearDevices();
                if (AppSession.service != null)
                    AppSession.service.setToken("");
                DeviceMessageManager.getInstance().close();
                ((HttpCallback) callback).onSuccess(result);

            }
        };

        String httpUrl = Server.baseUser + "/logout";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback1);
    }

    /**
     * 添加设备
     * @param did id
     * @param model model
     * @param pin pin
     * @param time time
     * @param name name
     * @param callback
     */
    public void bindDevice(String did, String model, String pin, String time, String name,String latitude, String longitude, ICallback callback) {

        String httpUrl = Server.baseUser + "/device/bind/" + did;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Coordinates are added only when both strings are non-null. If parsing throws, the error
        // is logged and the request still goes out; when only longitude fails to parse, latitude
        // has already been added and is sent alone.
        if (latitude != null && longitude != null) {
            try {
                params.put("latitude", Double.valueOf(latitude));
                params.put("longitude", Double.valueOf(longitude));
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("RequestManagerImpl", "bindDevice error:" + e.getMessage());
            }
        }

        params.put("model", model);
        params.put("name", name);
        params.put("pin", pin);
        params.put("timestamp", time);

        params.put("need_login", "");

        // The raw caller callback is passed, so a successful bind does not touch DeviceCache.
        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 解除设备绑定
     */
    public void unbindDevice(final Device device, ICallback callback) {

        // Two callback layers run on success. sendUnbindRequest's wrapper removes the did from
        // DeviceCache and then calls this one, which removes the same did again. removeDevice must
        // therefore tolerate a did that is already gone.
        HttpCallback callback1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                handleUnbindResult(result);
            }

            @Override
            public void onFailed(String errmsg) {
                callback.onFailed(errmsg);
            }

            private void handleUnbindResult(Integer result) {

                DeviceCache.getInstance().removeDevice(device.getDid());
                ((HttpCallback) callback).onSuccess(result);
            }
        };

        // A sub-device is unbound through the gateway path, with its pid as the unbind object; any
        // other device uses a plain unbind with no object.
        if (device.isSubDevice()) {
            sendUnbindRequest(device.getDid(), EnumData.UnbindType.GATE_WAY_UNBIND, device.getPid(), callback1);
        } else {
            sendUnbindRequest(device.getDid(), EnumData.UnbindType.UNBIND, null, callback1);
        }
    }

    /**
     * Posts to device/unbind/{deviceId} with parameters chosen by unbindType. On success it
     * removes deviceId from DeviceCache unless the type is HOST_UNBIND_CLIENT, where the device
     * stays cached, then forwards success to callback, which must be an HttpCallback.
     */
    public void sendUnbindRequest(final String deviceId, final EnumData.UnbindType unbindType, final String unbindObject, ICallback callback) {

        HttpCallback callback1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                handleUnbindRequestResult(result);
            }

            @Override
            public void onFailed(String errmsg) {
                callback.onFailed(errmsg);
            }

            private void handleUnbindRequestResult(Integer result) {

                if (unbindType != EnumData.UnbindType.HOST_UNBIND_CLIENT) {
                    DeviceCache.getInstance().removeDevice(deviceId);
                }

                ((HttpCallback) callback).onSuccess(result);
            }
        };

        String httpUrl = Server.baseUser + "/device/unbind/" + deviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // UNBIND adds nothing and HOST_UNBIND sends the object under host. HOST_UNBIND_CLIENT and
        // GATE_WAY_UNBIND both add it under one shared key. A null unbindType throws
        // NullPointerException at the switch.
        switch (unbindType) {
            case UNBIND: {
                break;
            }
            case HOST_UNBIND: {
                params.put("host", unbindObject);
                break;
            }
            case HOST_UNBIND_CLIENT: {
                params.put("", unbindObject);
                break;
            }
            case GATE_WAY_UNBIND: {
                params.put("", unbindObject);
                break;
            }
        }
        params.put("need_login", "");

        HttpProxy.instance().post(httpUrl, params, callback1);
    }

    /**
     * 接收设备共享用户
     * @param deviceId
     * @param callback
     */
    public void acceptDeviceShare(String deviceId, ICallback callback) {

        String httpUrl = Server.baseUser + "/device/share/bind/" + deviceId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 获取设备共享用户
     */
    public void getDeviceShare(String deviceId, ICallback callback) {
        String httpUrl = Server.baseUser + "/device/share/" + deviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback);
    }


    public void shareDevice(String deviceId, String userName) {

    }




    /**
     * 获取设备版本
     *
     * @param deviceId
     * @param callback
     */
    public void getDeviceVersion(String deviceId, ICallback callback) {
        String httpUrl = Server.baseDevice + "/version/" + deviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 通过设备id获取设备所有者用户信息
     */
    public void getDeviceUsers(String deviceId, ICallback callback) {

        String httpUrl = Server.baseUser + "/device/users/" + deviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 重命名设备
     * @param deviceId
     * @param id
     * @param name 设备名称
     * @param callback
     */
    public void renameDevice(final String deviceId, final String id, final String name,
                             ICallback callback) {

        // On success the cached device is looked up by id when id is non-null, otherwise by
        // deviceId, and renamed in place. If no device is cached, only the caller is told.
        HttpCallback callback1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                handleRenameResult(result);
            }

            @Override
            public void onFailed(String errmsg) {
                callback.onFailed(errmsg);
            }

            private void handleRenameResult(Integer result) {

                Device localDev = null;
                if (id != null) {
                    localDev = DeviceCache.getInstance().findDevice(id);
                } else {
                    localDev = DeviceCache.getInstance().findDevice(deviceId);
                }

                if (localDev != null) {
                    localDev.setName(name);
                }

                ((HttpCallback) callback).onSuccess(result);
            }
        };

        // Sent as a PUT to the device base path followed by deviceId, with id carried in the body
        // next to name.
        String httpUrl = Server.baseDevice + "/" + deviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("name", name);
        params.put("", id);
        params.put("need_login", "");

        HttpProxy.instance().put(httpUrl, params, callback1);
    }

    /**
     * 设备子用户管理
     */
    public void operateSubUserDevice(String username) {
    }

    /**
     * 设备子用户管理
     *
     * @param username
     */
    public void removeSubUserDevice(String username) {
    }

    /**
     * Unlike the unbind and share calls, the device id travels in the body as did rather than in
     * the path.
     */
    public void transferDevice(String deviceId, String userId, ICallback callback) {
        String httpUrl = Server.baseUser + "/device/transfer";

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("did", deviceId);
        params.put("", userId);
        params.put("need_login", "");

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 设备排序
     *
     * @param dids
     * @param callback
     */
    public void sortDevices(JSONObject dids, ICallback callback) {
        String httpUrl = Server.baseDevice + "/sort";

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // dids is put into the map as the given JSONObject, with no conversion.
        params.put("dids", dids);
        params.put("need_login", "");

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 增加分组
     */
    public void addGroup(Group group, ICallback callback) {

        String httpUrl = Server.baseUser + "/device/group";
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // A null did list leaves dids out. A non-null list is wrapped in a JSONArray, so an empty
        // list sends an empty array.
        List<String> dids = group.getDids();
        if (dids != null) {
            JSONArray jsonArray = new JSONArray(dids);
            params.put("dids", jsonArray);
        }

        params.put("icon", group.getIcon());
        params.put("name", group.getName());
        // A pid of -1 is left out; any other value, including 0, is sent.
        if (group.getPid() != -1) {
            params.put("pid", group.getPid());
        }
        params.put("need_login", "");

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 删除分组
     */
    public void deleteGroup(int groupId, ICallback callback) {

        String httpUrl = Server.baseUser + "/device/group/" + groupId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().delete(httpUrl, params, callback);
    }

    /**
     * 更新分组设备
     *
     * @param group
     * @param callback
     */
    public void updateGroup(Group group, ICallback callback) {
        // Builds the same body as addGroup but sends it as a PUT to the path of the group's own
        // id.
        String httpUrl = Server.baseUser + "/device/group/" + group.getId();

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        List<String> dids = group.getDids();
        if (dids != null) {
            JSONArray jsonArray = new JSONArray(dids);
            params.put("dids", jsonArray);
        }

        params.put("icon", group.getIcon());
        params.put("name", group.getName());
        if (group.getPid() != -1) {
            params.put("pid", group.getPid());
        }
        params.put("need_login", "");

        HttpProxy.instance().put(httpUrl, params, callback);
    }

    public void getGroupList(ICallback callback) {
        String httpUrl = Server.baseUser + "/device/group/list";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 增加子用户
     * @param name 用户名
     * @param password 密码
     * @param nickname 昵称
     * @param authDevice  用户被授权设备id，使用“,”分隔
     */
    public void addSubUser(String name, String password, String nickname, String authDevice) {
    }

    public void updateSubUser(String id, String name, String password, String nickname, String authDevice) {
    }

    /**
     * 获取所有子用户
     */
    public void getSubUsers() {
    }

    /**
     * 修改子用户的密码
     *
     * @param name        子用户登录名
     * @param newPassword 新的密码
     */
    public void setSubUserPassword(String name, String newPassword) {
    }

    /**
     * GET on the bare user base path, the same URL that updateUserInfo sends PUT to and
     * refreshUser sends POST to.
     */
    public void getUser(ICallback callback) {
        String httpUrl = Server.baseUser;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 修改密码
     * @param oldPassword
     * @param newPassword
     * @param logoutFlag
     * @param isUseMD5
     * @param callback
     */
    public void changePassword(String oldPassword, String newPassword,
                               ICallback callback, String logoutFlag, boolean isUseMD5) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // With isUseMD5 true, both passwords are replaced by their digestHex values. With false,
        // both are sent exactly as passed; registerWithValidation relies on this after hashing the
        // new password itself.
        if (isUseMD5) {
            newPassword = AppUtils.digestHex(newPassword, 32);
            oldPassword = AppUtils.digestHex(oldPassword, 32);
        }

        params.put("newPassword", newPassword);
        params.put("oldPassword", oldPassword);
        params.put("need_login", "");

        String httpUrl;
        // A null logoutFlag leaves out the query parameter. Any other value, including the empty
        // string that registerWithValidation passes, appends ?logoutFlag= followed by that value.
        if (logoutFlag == null) {
            httpUrl = Server.baseUser + "/editpassword";
        } else {
            httpUrl = Server.baseUser + "/editpassword?logoutFlag=" + logoutFlag;
        }
        HttpProxy.instance().put(httpUrl, params, callback);
    }

    /**
     * 修改用户信息（昵称）
     * @param linkedHashMap
     * @param callback
     */
    public void updateUserInfo(User linkedHashMap,
                               ICallback callback) {
        String httpUrl = Server.baseUser;
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // Each field is copied from the User as it is, so a null getter result goes into the map
        // as a null value.
        params.put("nickname", linkedHashMap.getNickname());
        params.put("birthday", linkedHashMap.getBirthday());
        params.put("extPropVal", linkedHashMap.getExtPropVal());
        params.put("", linkedHashMap.getSex());

        params.put("need_login", "");

        HttpProxy.instance().put(httpUrl, params, callback);
    }

    /**
     * 修改用户登录密码，以忘记密码的方式修改
     */
    public void resetPassword(final String address, String token, String newPassword,EnumData.UserType type,
                              ICallback callback) {

        // After a successful reset the service token is blanked, if a service exists, before the
        // caller is told. The caller must be an HttpCallback because of the cast.
        HttpCallback callback1 = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                handleResetResult(result);
            }

            @Override
            public void onFailed(String errmsg) {
                callback.onFailed(errmsg);
            }

            private void handleResetResult(Integer result) {
                if (AppSession.service != null) {
                    AppSession.service.setToken("");
                }

                ((HttpCallback) callback).onSuccess(result);
            }
        };

        String httpUrl = Server.baseUser + "/forgetpassword";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("token", token);
        // sendMode is the UserType ordinal, as in verifyValidCode, and the new password is hashed
        // with the same digestHex call that register uses.
        params.put("sendMode", type.ordinal());
        params.put("value", address);
        params.put("newPassword", AppUtils.digestHex(newPassword, 32));
        params.put("platformId", AppSession.version);
        HttpProxy.instance().put(httpUrl, params, callback1);
    }

    /**
     * 以登录状态请求指定地址
     *
     * @param imageUrl
     */
    public void fetchUrl(String imageUrl, ICallback callback) {

        // The given URL is used whole, with no Server base prefix, so callers must pass an
        // absolute address.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(imageUrl, params, callback);
    }

    /**
     * 设置头像
     *
     * @param type
     * @param picBase64
     * @param callback
     */
    public void uploadAvatar(String type, String picBase64, ICallback callback) {
        String httpUrl = Server.baseUser + "/avatar";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("filename", type);
        params.put("base64", picBase64);
        HttpProxy.instance().put(httpUrl, params, callback);
    }

    /**
     * 修改手机号码
     *
     * @param idf 手机号码
     * @param token   验证码
     * @param callback
     */
    public void changeTelephone(String idf, String token, ICallback callback) {
        String httpUrl = Server.baseUser + "/telephone";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("telephone", idf);
        params.put("valcode", token);
        params.put("need_login", "");
        HttpProxy.instance().put(httpUrl, params, callback);
    }

    /**
     * @param idf
     * @param token
     * @param psw
     * @param psw2
     * @param timelineCallback
     * @param alertCallback
     */
    public void registerWithValidation(String idf, String token, String psw, final String psw2,
                                       final ICallback timelineCallback, final ICallback alertCallback) {
        // Chains two requests. The new password is hashed here and changePassword is called with
        // isUseMD5 false, so the old password goes out unhashed and the new one hashed once. On
        // success the hash goes to timelineCallback, then changeTelephone runs and reports to
        // alertCallback.
        final String temppsw = AppUtils.digestHex(psw2, 32);
        changePassword(psw, temppsw, new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                handleRegisterResult(result);
            }

            @Override
            public void onFailed(String errmsg) {
                timelineCallback.onFailed(errmsg);
            }

            // timelineCallback receives the hashed password string rather than the Integer result,
            // so it must be an HttpCallback that can take a String. A failure of changeTelephone
            // reaches only alertCallback.
            private void handleRegisterResult(Integer result) {

                ((HttpCallback) timelineCallback).onSuccess(temppsw);
                HttpCallback callback1 = new HttpCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        handleValidationResult(result);
                    }

                    @Override
                    public void onFailed(String errmsg) {
                        alertCallback.onFailed(errmsg);
                    }

                    private void handleValidationResult(Integer result) {
                        ((HttpCallback) alertCallback).onSuccess(result);
                    }
                };

                // 修改手机号码
                changeTelephone(idf, token, callback1);
            }
        }, "", false);
    }

    /**
     * 客户端获取ip接口
     *
     * @param callback
     */
    public void getClientIp(ICallback callback) {
        String httpUrl = Server.baseUrl + "/ip/clientip";
        HttpProxy.instance().get(httpUrl, null, callback);
    }

    public void getBusinessMessage(String projectId, ICallback callback) {
        String httpUrl = Server.baseUrl + "/businessMessage/" + projectId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    public void getDeviceHistory(String deviceId, int start, int count) {
    }

    /**
     * 重置设备
     * @param did
     * @param pin
     * @param host
     * @param callback
     */
    public void resetDevice(String did, String pin, String host, ICallback callback) {
        String httpUrl = Server.baseDevice + "/reset/" + did;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        params.put("", host);
        params.put("pin", pin);

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    public void setDeviceMode(String deviceId, int mode) {
    }

    public void refreshSubUsers() {
    }

    public void setSubUserDevices(String name, JSONArray addDids, JSONArray removeDids) {
    }

    /**
     * 以登录状态向用户接口发起 POST 请求
     */
    public void refreshUser(ICallback callback) {

        // Concatenating an empty string leaves the URL equal to Server.baseUser.
        String httpUrl = Server.baseUser + "";

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 请求指定地址，允许重复请求
     *
     * @param callback
     */
    public void searchDevices(String httpUrl, ICallback callback) {

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Only the can_repeat marker is sent, with no need_login, and the URL is taken whole from
        // the caller.
        params.put("can_repeat", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 云端聚合数据接口
     */
    public void fetchCloudData(String requestData, ICallback callback) {

        // Hands the request string and callback to the RequestQueue singleton instead of
        // HttpProxy, so when and how the request is sent is decided there.
        RequestQueue.getInstance().enqueue(requestData, callback);

    }

    /**
     * 获取设备描述
     *
     * @param deviceId
     * @param callback
     */
    public void getDeviceDesc(String deviceId, ICallback callback) {

        String httpUrl = Server.baseDevice + "/desc/" + deviceId;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");

        HttpProxy.instance().get(httpUrl, params, callback);
    }

    public void getWeixinAccessToken(String appId, String code, ICallback callback) {

        // appid and code are concatenated into the query string, and no login marker is sent.
        String httpUrl = Server.baseUser + "/weixin/accessToken?appid=" + appId + "&code=" + code;

        HttpProxy.instance().get(httpUrl, null, callback);
    }

    /**
     * 向云端主动上报描述及状态
     *
     * @param param
     * @param callback
     */
    public void postDeviceAttribute(DeviceAttrPostParam param, ICallback callback) {
        // A null param only logs and sends nothing, so callback is never invoked in that case.
        if (param != null) {
            String httpUrl = Server.baseData + "/datapoints/post";

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("need_login", "");

            params.put("", param.getGid());
            params.put("did", param.getDeviceId());
            params.put("data", param.getData());

            HttpProxy.instance().post(httpUrl, params, callback);
        } else {
            Logger.d("RequestManagerImpl", "postDeviceAttribute deviceAttrPostParam null");
        }
    }

    public void postDeviceFault(String deviceId, String fids, ICallback callback) {

        // If either argument is null, the method logs and returns without a request, so callback
        // is never invoked.
        if (deviceId != null && fids != null) {
            String httpUrl = Server.baseData + "/faults/post";

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("need_login", "");

            params.put("did", deviceId);
            params.put("fids", fids);

            HttpProxy.instance().post(httpUrl, params, callback);
        } else {
            Logger.d("RequestManagerImpl", "postDeviceFault param null");
        }
    }

    public void getServerTimestamp(ICallback callback) {
        String httpUrl = Server.baseUrl + "/system/timestamp";
        HttpProxy.instance().get(httpUrl, null, callback);
    }

    /**
     * 红外码库: 本机在码库中的设备id
     */
    public void getIRDeviceId(ICallback callback) {
        String httpUrl = Server.baseUrl + "/ir/device";

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 红外码库: 某类家电的品牌列表
     */
    public void getIRBrands(String irDeviceId, String deviceType, ICallback callback) {
        // irDeviceId and deviceType go into the URL as query values, while the need_login marker
        // goes in the map.
        String httpUrl = Server.baseUrl + "/ir/brands?device=" + irDeviceId + "&type=" + deviceType;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 红外码库: 某品牌的匹配码列表
     */
    public void getIRMatchCodes(String deviceType, String brandId, String key, String rptNo, String irDeviceId,
                                ICallback callback) {
        // For type 1, brand 2, key k, rpt 0 and device d, the URL ends in
        // /ir/codes?type=1&brand=2&key=k&rpt=0&device=d, following the order in which the values
        // are concatenated.
        String httpUrl = Server.baseUrl + "/ir/codes?type=" + deviceType + "&brand=" + brandId + "&key=" + key
                + "&rpt=" + rptNo + "&device=" + irDeviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 红外码库: 一个码的完整库
     */
    public void getIRLibrary(String codeId, String mode, ICallback callback) {
        // codeId goes in the path and mode in the query, so codeId c with mode m gives
        // /ir/library/c?mode=m.
        String httpUrl = Server.baseUrl + "/ir/library/" + codeId + "?mode=" + mode;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 红外码库: 红外宝自匹配上报的特征所对应的码列表
     */
    public void getIRSelfMatched(String signature, ICallback callback) {
        String httpUrl = Server.baseUrl + "/ir/matched/" + signature;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().get(httpUrl, params, callback);
    }

    /**
     * 红外码库: 上报码库中没有的品牌与型号
     */
    public void reportIRBrand(String brand, String model, ICallback callback) {
        String httpUrl = Server.baseUrl + "/ir/brand/report";

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        params.put("brand", brand);
        params.put("model", model);
        HttpProxy.instance().post(httpUrl, params, callback);
    }

    /**
     * 删除设备的定时任务
     */
    public void removeDeviceTimers(String deviceId, ICallback callback) {
        // DELETE on the device's timers path, the same verb that deleteGroup uses for a group.
        String httpUrl = Server.baseDevice + "/timers/" + deviceId;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("need_login", "");
        HttpProxy.instance().delete(httpUrl, params, callback);
    }
}
