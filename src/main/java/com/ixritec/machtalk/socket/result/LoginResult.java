/*
 * Holds the outcome of a user login: a login code and the base result fields from the constructor,
 * plus open id, tokens, user name, region and server URL filled in through setters. The whole set
 * round-trips through a Parcel, with the login type stored as its integer code and rebuilt with
 * USER_LOGIN_TYPE.valueOf.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.export.Constant;

/**
 * 登录结果类
 *
 */
public class LoginResult extends Result {

    private String openId = null;
    private String accessToken = null;
    private String userName = null; 
    private String refreshToken = null;
    private String region = null;
    private String serverUrl = null;

    private int loginCode = 0;
    /**
     * This is taken from the session user whenever an instance is built, including by the Parcel
     * constructor, where readFromParcel then replaces it with the parcelled value.
     */
    private Constant.USER_LOGIN_TYPE loginType = AppSession.user.getType();

    /**
     * 构造函数
     *
     * @param code     登陆code
     * @param feedback 登陆反馈
     * @param msg      登陆信息
     */
    public LoginResult(int code, int feedback, int msg) {
        // The string fields stay null until their setters run, and Parcel writes a null string and
        // reads it back as null.
        super(feedback, msg);
        loginCode = code;
    }

    public LoginResult(int code, int feedback, String msg) {
        super(feedback, msg);
        loginCode = code;
    }

    /*--------------------以下方式和属性为实现Parcelable新增------------------*/
    private LoginResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * createFromParcel reaches readFromParcel through createResult and the private constructor.
     */
    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
        public LoginResult createResult(Parcel parcel) {
            return new LoginResult(parcel);
        }

        public LoginResult[] createArray(int size) {
            return new LoginResult[size];
        }

        @Override
        public LoginResult createFromParcel(final Parcel source) {
            return createResult(source);
        }

        @Override
        public LoginResult[] newArray(final int size) {
            return createArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The write order is openId, accessToken, refreshToken, userName, loginCode, region,
        // serverUrl, then the type code. readFromParcel must keep exactly this order, so a new
        // field has to go in at the same position in both methods.
        parcel.writeString(openId);
        parcel.writeString(accessToken);
        parcel.writeString(refreshToken);
        parcel.writeString(userName);
        parcel.writeInt(loginCode);
        parcel.writeString(region);
        parcel.writeString(serverUrl);
        parcel.writeInt(loginType.getType());
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        openId = parcel.readString();
        accessToken = parcel.readString();
        refreshToken = parcel.readString();
        userName = parcel.readString();
        loginCode = parcel.readInt();
        region = parcel.readString();
        serverUrl = parcel.readString();
        // The integer written by getType is turned back into the enum here.
        loginType = Constant.USER_LOGIN_TYPE.valueOf(parcel.readInt());
    }

    /**
     * 获取openId
     *
     * @return 用户OpenId
     */
    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getLoginCode() {
        return loginCode;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Constant.USER_LOGIN_TYPE getLoginType() {
        return loginType;
    }

    /**
     * Overrides the type captured from the session user at construction.
     */
    public void setLoginType(Constant.USER_LOGIN_TYPE type) {
        loginType = type;
    }
}
