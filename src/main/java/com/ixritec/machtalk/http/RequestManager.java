package com.ixritec.machtalk.http;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAttrPostParam;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.EnumData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Http请求管理类
 */
public class RequestManager {
	/**
	 * 功能：判断用户是否存在
	 *
	 * @param account    用于登入系统的唯一标识符
	 * @param inputType  本次登入系统使用的用户账号类型
	 * @param iCallback
	 */
	public void isUserExist(String account, EnumData.UserType inputType, final ICallback iCallback) {
		// Each method with a body forwards its arguments to the ServerRequestManager singleton
		// without changing them. Results come back only through the ICallback passed in.
		ServerRequestManager.getInstance().checkUserExists(account, inputType, iCallback);
	}

	/**
	 * 功能：发送验证码
	 *
	 * @param account      用于登入系统的唯一标识符
	 * @param inputType    本次登入系统使用的用户账号类型
	 * @param validCodeType 验证码类型
	 * @param iCallback
	 */
	public void sendValCode(String account, EnumData.UserType inputType, EnumData.ValCodeType validCodeType,
							final ICallback iCallback) {
		ServerRequestManager.getInstance().sendValidCode(account, inputType, validCodeType, iCallback);
	}

	/**
	 * 功能：检查验证码
	 *
	 * @param account      用于登入系统的唯一标识符
	 * @param validCode    验证码
	 * @param inputType    本次登入系统使用的用户账号类型
	 * @param validCodeType 验证码类型
	 * @param iCallback
	 */
	public void checkValCode(String account, String validCode, EnumData.UserType inputType,
							 EnumData.ValCodeType validCodeType, final ICallback iCallback) {
		ServerRequestManager.getInstance().verifyValidCode(account, validCode, inputType, validCodeType, iCallback);
	}

	/**
	 * 功能：用户注册
	 *
	 * @param user      注册的用户对象
	 * @param inputType 本次登入系统使用的用户账号类型
	 * @param validCode 注册验证码
	 * @param iCallback
	 */
	public void regUser(User user, EnumData.UserType inputType, String validCode, final ICallback iCallback) {
		ServerRequestManager.getInstance().register(user, inputType, validCode, iCallback);
	}

	/**
	 * 功能：获取设备列表
	 *
	 * @param iCallback
	 */
	public void getDeviceList(final ICallback iCallback) {
		ServerRequestManager.getInstance().getDevices(iCallback);
	}

	/**
	 * 功能：用户登出
	 *
	 * @param iCallback
	 */
	public void logout(final ICallback iCallback) {
		ServerRequestManager.getInstance().logout(iCallback);
	}

	/**
	 * 功能：绑定设备
	 *
	 * @param sn          设备凭证
	 * @param deviceName  设备别名（设备名称）
	 * @param bindType    绑定码类型
	 * @param timeOutFlag 超时标识
	 * @param deviceType  设备类型
	 * @param iCallback
	 */
	public void bindDevice(String sn, String deviceName, String bindType, String timeOutFlag, String deviceType,
						   final ICallback iCallback) {
		// This overload sends no location: longitude and latitude go as null.
		ServerRequestManager.getInstance().bindDevice(sn, deviceName, bindType, timeOutFlag, deviceType,
				null, null, iCallback);
	}

	/**
	 * 功能：绑定设备
	 *
	 * @param sn          设备凭证
	 * @param deviceName  设备别名（设备名称）
	 * @param bindType    绑定码类型
	 * @param timeOutFlag 超时标识
	 * @param deviceType  设备类型
	 * @param longitude   经度
	 * @param latitude    纬度
	 * @param iCallback
	 */
	public void bindDevice(String sn, String deviceName, String bindType, String timeOutFlag, String deviceType,
						   String longitude, String latitude, final ICallback iCallback) {
		ServerRequestManager.getInstance().bindDevice(sn, deviceName, bindType, timeOutFlag, deviceType,
				longitude, latitude, iCallback);
	}

	/**
	 * 功能：解绑设备
	 *
	 * @param device    设备信息
	 * @param iCallback
	 */
	public void unbindDevice(Device device, final ICallback iCallback) {
		// This overload takes the whole Device. The other overload takes an id, an unbind mode and
		// its bindInfo, and calls sendUnbindRequest instead.
		ServerRequestManager.getInstance().unbindDevice(device, iCallback);
	}

	/**
	 * 功能：解绑设备
	 *
	 * @param deviceId  设备id
	 * @param unbindMode
	 * @param bindInfo  解绑类型参数
	 * @param iCallback
	 */
	public void unbindDevice(String deviceId, EnumData.UnbindType unbindMode, String bindInfo,
							 final ICallback iCallback) {
		ServerRequestManager.getInstance().sendUnbindRequest(deviceId, unbindMode, bindInfo, iCallback);
	}

	/**
	 * 功能：接受设备共享
	 *
	 * @param code      设备共享码
	 * @param iCallback
	 */
	public void bindShareDevice(String code, final ICallback iCallback) {
		ServerRequestManager.getInstance().acceptDeviceShare(code, iCallback);
	}

	/**
	 * 功能：获取设备共享码
	 *
	 * @param id        设备id
	 * @param iCallback
	 */
	public void getShareCode(String id, final ICallback iCallback) {
		ServerRequestManager.getInstance().getDeviceShare(id, iCallback);
	}

	/**
	 * 功能：设备品牌上报
	 *
	 * @param deviceId
	 * @param brandId
	 */
	public void reportDeviceBrand(String deviceId, String brandId) {
		// Reported as 1034 (done) or 1035 (failed) to the listeners.
		ServerRequestManager.getInstance().reportIRBrand(deviceId, brandId, new OtherResultCallback(1034, 1035));
	}

	/**
	 * 功能：获取设备版本信息
	 *
	 * @param iCallback
	 */
	public void getDeviceVersion(String deviceId, final ICallback iCallback) {
		 ServerRequestManager.getInstance().getDeviceVersion(deviceId, iCallback);
	}

	/**
	 * 功能：获取绑定设备用户
	 *
	 * @param iCallback
	 */
	public void getDeviceUsers(String deviceId, final ICallback iCallback) {
		ServerRequestManager.getInstance().getDeviceUsers(deviceId, iCallback);
	}

	/**
	 * 功能：修改设备信息
	 *
	 * @param deviceId
	 * @param deviceName
	 * @param iCallback
	 */
	public void modDevice(String deviceId, String deviceName, String icon, final ICallback iCallback) {
		ServerRequestManager.getInstance().renameDevice(deviceId, deviceName, icon, iCallback);
	}

	/**
	 * 功能：红外控制2.0-查询红外配对设备列表
	 *
	 * @param deviceId
	 */
	public void getIRDeviceSelfMatchedList(String deviceId) {
		// deviceId is the code list the IR hub reported; the codes come as 2079 (failed: 2080).
		ServerRequestManager.getInstance().getIRSelfMatched(deviceId, new OtherResultCallback(2079, 2080));
	}

	/**
	 * 功能：删除设备所有任务
	 *
	 * @param deviceId
	 */
	public void removeDeviceTimerTasks(String deviceId) {
		ServerRequestManager.getInstance().removeDeviceTimers(deviceId, new OtherResultCallback(0, 0));
	}

	/**
	 * 功能：主机权限的转移
	 *
	 * @param deviceId
	 * @param userId
	 */
	public void transferHost(String deviceId, String userId, final ICallback iCallback) {
		ServerRequestManager.getInstance().transferDevice(deviceId, userId, iCallback);
	}

	/**
	 * 功能：设备列表排序
	 *
	 * @param objectList :需要排序的设备列表
	 */
	public void sortDevice(JSONObject objectList, final ICallback iCallback) {
		ServerRequestManager.getInstance().sortDevices(objectList, iCallback);
	}

	/**
	 * 功能：添加群组
	 *
	 * @param group 添加的群组对象
	 * @param iCallback
	 */
	public void addGroup(Group group, final ICallback iCallback) {
		ServerRequestManager.getInstance().addGroup(group, iCallback);
	}

	/**
	 * 功能：删除群组
	 *
	 * @param groupId
	 * @param iCallback
	 */
	public void delGroup(int groupId, final ICallback iCallback) {
		// Groups are deleted by their int id, while add and modify take a whole Group.
		ServerRequestManager.getInstance().deleteGroup(groupId, iCallback);
	}

	/**
	 * 功能：修改群组
	 *
	 * @param group
	 * @param iCallback
	 */
	public void modGroup(Group group, final ICallback iCallback) {
		ServerRequestManager.getInstance().updateGroup(group, iCallback);
	}

	/**
	 * 功能：获取群组列表
	 *
	 * @param iCallback
	 */
	public void getGroupList(final ICallback iCallback) {
		ServerRequestManager.getInstance().getGroupList(iCallback);
	}

	/**
	 * 功能：红外控制2.0-查询条件下的遥控器推荐列表
	 *
	 * @param deviceId
	 * @param brandNum
	 * @param mode
	 * @param deviceType
	 */
	public void getIRDetailLibrary(String deviceId, String brandNum, String mode, String deviceType) {
		// The library of code brandNum is kept as IRLibrary/<brandNum>.json; then 2074 (failed: 2075).
		ServerRequestManager.getInstance().getIRLibrary(brandNum, mode, new OtherResultCallback(2074, 2075) {
			@Override
			protected Object take(Object data) throws IOException {
				File dir = new File(Config2.cloudWindowDir, "IRLibrary");
				dir.mkdirs();
				FileOutputStream out = new FileOutputStream(new File(dir, brandNum + ".json"));
				try {
					out.write(data.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				return null;
			}
		});
	}

	/**
	 * 功能：红外控制2.0-查询匹配码
	 *
	 * @param mac
	 * @param brandNum
	 * @param key
	 * @param rptNo
	 * @param deviceNo
	 */
	public void getIRMatchCodeList(String mac, String brandNum, String key, String rptNo, String deviceNo) {
		// mac is the appliance type; the codes come as 2072 (failed: 2073).
		ServerRequestManager.getInstance().getIRMatchCodes(mac, brandNum, key, rptNo, deviceNo,
				new OtherResultCallback(2072, 2073));
	}

	/**
	 * 功能：获取用户信息
	 *
	 * @param iCallback
	 */
	public void getUserInfo(final ICallback iCallback) {
		ServerRequestManager.getInstance().getUser(iCallback);
	}

	/**
	 * 功能：修改密码
	 *
	 * @param oldPwd
	 * @param newPwd
	 * @param iCallback
	 */
	public void modPwd(String oldPwd, String newPwd, final ICallback iCallback) {
		// The two trailing arguments are always null and true for a password change made here.
		ServerRequestManager.getInstance().changePassword(oldPwd, newPwd, iCallback, null, true);
	}

	/**
	 * 功能：用户信息修改
	 *
	 * @param user
	 * @param iCallback
	 */
	public void modUser(User user, ICallback iCallback) {
		ServerRequestManager.getInstance().updateUserInfo(user, iCallback);
	}

	/**
	 * 功能：找回密码
	 *
	 * @param username  用于登入系统的唯一标识符
	 * @param validCode 验证码
	 * @param newPwd    新的密码
	 * @param inputType 本次登入系统使用的用户账号类型
	 * @param iCallback
	 */
	public void findPwd(String username, String validCode, String newPwd, EnumData.UserType inputType,
						final ICallback iCallback) {
		ServerRequestManager.getInstance().resetPassword(username, validCode, newPwd, inputType, iCallback);
	}

	/**
	 * 功能：获取头像
	 *
	 * @param url       获取头像所需调用的路径
	 * @param iCallback
	 */
	public void getAvatar(String url, final ICallback iCallback) {
		// url is the full path to fetch, not an id.
		ServerRequestManager.getInstance().fetchUrl(url, iCallback);
	}

	/**
	 * 功能：修改头像
	 *
	 * @param userId    用户id
	 * @param uuid      头像图片截取后的文件名
	 * @param iCallback
	 */
	public void modAvatar(String userId, String uuid, final ICallback iCallback) {
		ServerRequestManager.getInstance().uploadAvatar(userId, uuid, iCallback);
	}

	/**
	 * 功能：修改手机号
	 *
	 * @param phone     新的手机号
	 * @param validCode 新手机的验证码
	 * @param iCallback
	 */
	public void modPhone(String phone, String validCode, final ICallback iCallback) {
		ServerRequestManager.getInstance().changeTelephone(phone, validCode, iCallback);
	}

	/**
	 * 功能：绑定手机
	 *
	 * @param nickname  用户昵称
	 * @param phone     手机号码
	 * @param validCode 验证码
	 * @param bindType  第三方登录类型
	 * @param iCallback
	 */
	public void bindPhone(String nickname, String phone, String validCode, String bindType, final ICallback iCallback,
						  final ICallback iCallback1) {
		// Both callbacks are forwarded in the order received.
		ServerRequestManager.getInstance().registerWithValidation(nickname, phone, validCode, bindType, iCallback,
				iCallback1);
	}

	/**
	 * 功能：获取消息详情
	 *
	 * @param msgId     消息id
	 * @param iCallback
	 */
	public void getMsgDetail(String msgId, final ICallback iCallback) {
		ServerRequestManager.getInstance().getBusinessMessage(msgId, iCallback);
	}

	/**
	 * 功能：智能场景：修改场景信息
	 *
	 * @param mac
	 * @param userId
	 * @param sceneNo
	 */
	public void modSmartScene(String mac, int userId, int sceneNo) {

	}

	/**
	 * 功能：监测数据：重置设备
	 *
	 * @param mac
	 * @param deviceType
	 * @param platform
	 * @param iCallback
	 */
	public void resetDevice(String mac, String deviceType, String platform, final ICallback iCallback) {
		ServerRequestManager.getInstance().resetDevice(mac, deviceType, platform, iCallback);
	}

	/**
	 * 功能：智能场景：删除场景信息
	 *
	 * @param mac
	 * @param userId
	 */
	public void delSmartScene(String mac, int userId) {

	}

	/**
	 * 功能：智能场景：获取场景列表
	 */
	public void getSmartSceneList() {

	}

	/**
	 * 功能：红外控制2.0-查询条件下的品牌列表
	 *
	 * @param addrNum
	 * @param rptNo
	 */
	public void getIRBrandList(String addrNum, String rptNo) {
		// addrNum is the IR library's device id, rptNo the appliance type; 2070 (failed: 2071).
		ServerRequestManager.getInstance().getIRBrands(addrNum, rptNo, new OtherResultCallback(2070, 2071));
	}

	/**
	 * 功能：红外控制2.0-获得红外控制类型的deviceId
	 */
	public void getIRDeviceId() {
		ServerRequestManager.getInstance().getIRDeviceId(new OtherResultCallback(2076, 2077));
	}

	/**
	 * 功能：智能场景：创建场景
	 *
	 * @param mac
	 * @param actions
	 * @param conditions
	 */
	public void addSmartScene(String mac, JSONArray actions, JSONArray conditions) {

	}

	/**
	 * 功能：获取系统时间戳
	 *
	 * @param iCallback
	 */
	public void getServerTime(ICallback iCallback) {
		ServerRequestManager.getInstance().getServerTimestamp(iCallback);
	}

	/**
	 * 功能：获取客户端IP
	 *
	 * @param iCallback
	 */
	public void getClientIp(ICallback iCallback) {
		ServerRequestManager.getInstance().getClientIp(iCallback);
	}

	/**
	 * 功能：获取离线消息
	 *
	 * @param iCallback
	 */
	public void getOfflineMsgs(ICallback iCallback) {
		ServerRequestManager.getInstance().refreshUser(iCallback);
	}

	/**
	 * 功能：downloadFile
	 *
	 * @param url       下载链接
	 * @param iCallback
	 */
	public void downloadFile(String url, ICallback iCallback) {
		ServerRequestManager.getInstance().searchDevices(url, iCallback);
	}

	/**
	 * 功能：imageLoader
	 *
	 * @param url       下载链接
	 * @param iCallback
	 */
	public void imageLoader(String url, ICallback iCallback) {
		ServerRequestManager.getInstance().fetchCloudData(url, iCallback);
	}

	public void getDeviceAttributeDescription(String brandId, final ICallback iCallback) {
		ServerRequestManager.getInstance().getDeviceDesc(brandId, iCallback);
	}

	public void getWXLoginAccessToken(String url, String model, ICallback iCallback) {
		ServerRequestManager.getInstance().getWeixinAccessToken(url, model, iCallback);
	}

	/**
	 * 功能：设备属性上报
	 *
	 * @param param     设备属性上报的参数
	 * @param iCallback
	 */
	public void postDeviceAttribute(DeviceAttrPostParam param, final ICallback iCallback) {
		// The DeviceAttrPostParam is passed on whole; none of its fields are read here.
		ServerRequestManager.getInstance().postDeviceAttribute(param, iCallback);
	}

	/**
	 * 功能：推送故障信息
	 *
	 * @param deviceId
	 * @param desc
	 * @param iCallback
	 */
	public void postDeviceFault(String deviceId, String desc, final ICallback iCallback) {
		ServerRequestManager.getInstance().postDeviceFault(deviceId, desc, iCallback);
	}
}
