/*
 * Holds one device's identity, connection state, firmware and resource metadata, and a JSON status
 * object that several methods read and write. The status starts with an "as" object. setGuess
 * writes three keys into it, and getStatus reapplies the stored guess fields on every read, so
 * that object stays in step even after setStatus swaps in a new status. The pid field drives the
 * sub-device and gateway checks. The fault and permission checks read the "fids" and "asc" entries
 * of status, and the folder and zip names are built from firm, product, model and resVer.
 */
package com.ixritec.machtalk.bean.export;

import com.ixritec.machtalk.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    /**
     * Log tag used by getDvidAuth when a permission entry is missing.
     */
    protected static final String TAG = Device.class.getSimpleName();
    private int gateway;
    private String sid;
    protected String did;
    protected String name;
    protected String modelId;
    protected String firm;
    protected String product;
    protected String model;
    protected String resVer;
    protected int online;
    protected String pin;
    protected String lanPin;
    protected boolean lanOnline;
    protected boolean isFirstShow = true;
    protected String msgId;
    protected JSONObject status;
    protected int order;
    protected String bindTime;
    protected boolean isDefault = false;
    protected String pid = "0"; //"0"为普通设备，"1"为网关，其他值为子设备
    protected JSONArray otaStatus;
    /**
     * Starts true, so a device counts as failed-to-query until something calls
     * setQueryFailed(false).
     */
    protected boolean queryFailed = true;
    protected boolean needReQuery;
    protected boolean host = false;

    private long findTime;
    private boolean nameChanged;
    protected boolean isOld = false;
    protected boolean isVirtual = false;
    /**
     * Last values passed to setGuess, kept so that getStatus can rewrite them into whatever status
     * object is current.
     */
    private String guessKey;
    private String guessProduct;
    private String guessResult;
    private List<Device> devs;
    private boolean isH5 = false;

    public boolean isH5() {
        return isH5;
    }

    public void setH5(boolean h5) {
        isH5 = h5;
    }

    /**
     * Seeds status with an "as" object of seven keys, all "0", so setGuess has an object to write
     * into from the start.
     */
    public Device() {
        try {
            status = new JSONObject("{\"as\":{\"1001\":\"0\",\"1000\":\"0\",\"1002\":\"0\",\"1003\":\"0\",\"1007\":\"0\",\"3006\":\"0\",\"1009\":\"0\"}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getGateway() {
        return gateway;
    }

    public void setGateway(int gateway) {
        this.gateway = gateway;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getOnline() {
        return online;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    /**
     * Joins firm, product, model and resVer with underscores, e.g. firm "a", product "b", model
     * "c", resVer "2" gives "a_b_c_2.zip"; a null field appears as the text "null". The result
     * equals getFolderName plus "_", resVer and ".zip".
     */
    public String getZipFileName() {
        String fileName = firm + '_' + product + '_' + model + '_' + resVer + ".zip";
        return fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResVer() {
        return resVer;
    }

    public void setResVer(String resVer) {
        this.resVer = resVer;
    }

    /**
     * Only the value 1 counts as online; 0, negatives or any other int read as offline.
     */
    public boolean isOnline() {
        return online == 1;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getLanPin() {
        return lanPin;
    }

    /**
     * Returns lanPin repeated twice, e.g. "1234" becomes "12341234"; a null lanPin yields
     * "nullnull".
     */
    public String getFullLanPin() {
        return lanPin + lanPin;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDid() {
        return did;
    }

    public boolean isLanOnline() {
        return lanOnline;
    }

    public void setLanOnline(boolean lanOnline) {
        this.lanOnline = lanOnline;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    public void setFirstShow(boolean firstShow) {
        isFirstShow = firstShow;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFolderName() {
        String folderName = firm + '_' + product + '_' + model;
        return folderName;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public JSONArray getOtaStatus() {
        return otaStatus;
    }

    public void setOtaStatus(JSONArray otaStatus) {
        this.otaStatus = otaStatus;
    }

    /**
     * True for any pid other than "0" or "1", e.g. "5"; the comparison is by string, so "01" also
     * counts as a sub-device.
     */
    public boolean isSubDevice() {
        if (pid.equals("0") || pid.equals("1"))
            return false;
        else
            return true;
    }

    public boolean isGateway() {
        if (pid.equals("1"))
            return true;
        else
            return false;
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    /**
     * The guess keys 1004 to 1006 are filled only when the current status has an "as" object; a
     * status set without one comes back without them.
     */
    public JSONObject getStatus() {
        // 将猜测字段写入状态
        setGuess(guessKey, guessProduct, guessResult);
        return status;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public long getFindTime() {
        return findTime;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    public List<Device> getDevs() {
        return devs;
    }

    public void setDevs(List<Device> devs) {
        this.devs = devs;
    }

    @Override
    public String toString() {
        // Labels itself BaseDevice and leaves out gateway, sid, findTime, nameChanged, isOld,
        // isVirtual, isH5, devs and the guess fields.
        return "BaseDevice{" +
                "did='" + did + '\'' +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", firm='" + firm + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", resVer='" + resVer + '\'' +
                ", online=" + online +
                ", pin='" + pin + '\'' +
                ", lanPin='" + lanPin + '\'' +
                ", lanOnline=" + lanOnline +
                ", isFirstShow=" + isFirstShow +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", order=" + order +
                ", bindTime='" + bindTime + '\'' +
                ", isDefault=" + isDefault +
                ", pid='" + pid + '\'' +
                ", otaStatus=" + otaStatus +
                ", queryFailed=" + queryFailed +
                ", needReQuery=" + needReQuery +
                ", host=" + host +
                '}';
    }

    public boolean isNeedReQuery() {
        return needReQuery;
    }

    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    /**
     * Without a "fids" key the answer is false. Otherwise the first element that reads cleanly
     * decides: "-1" means no fault and any other value means a fault. For example ["-1","7"] gives
     * false and ["7","-1"] gives true. An empty array, or one whose elements all fail to read,
     * gives false.
     */
    public boolean hasFault() {
        if (status.has("fids")) {
            JSONArray ids = status.optJSONArray("fids");
            for (int i = 0; i < ids.length(); i++) {
                try {
                    String fid = ids.get(i).toString();
                    // -1：无故障
                    if (fid.equals("-1"))
                        return false;
                    else
                        return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return false;
    }

    public boolean isOld() {
        return isOld;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setIsVirtual(boolean virtual) {
        isVirtual = virtual;
    }

    /**
     * Stores the three values and writes them as strings into the "as" object of status under keys
     * 1005, 1004 and 1006. A null key or product becomes "" and a null result becomes "0". If
     * status has no "as" object, only the fields change.
     */
    public void setGuess(String guessKey, String guessProduct, String result) {
        this.guessKey = guessKey;
        this.guessProduct = guessProduct;
        this.guessResult = result;
        try {
            JSONObject asObj = status.optJSONObject("as");
            if (asObj != null) {
                asObj.put(String.valueOf(1005), guessKey == null ? "" : guessKey);
                asObj.put(String.valueOf(1004), guessProduct == null ? "" : guessProduct);
                asObj.put(String.valueOf(1006), guessResult == null ? "0" : result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up dvid in the "asc" object of status and returns its int value. The result is -1 when
     * status is null, when "asc" is absent, or when the key is missing or not an int; that last
     * case is logged.
     */
    public int getDvidAuth(String dvid) {
        int auth = -1;
        if (status != null) {
            JSONObject ascJSON = status.optJSONObject("asc");
            if (ascJSON != null) {
                try {
                    auth = ascJSON.getInt(dvid);
                } catch (JSONException e) {
                    Logger.d(TAG, "dvid " + dvid + " 未设置权限");
                }
            }
        }
        return auth;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    /**
     * Replaces the seeded status wholesale; if the new object lacks "as", setGuess and getStatus
     * no longer write the guess keys.
     */
    public void setStatus(JSONObject status) {
        this.status = status;
    }
}
