/*
 * Holds an account's login data (login name, password, login type, openId, API key) and the
 * profile fields the server returns, and can cross process boundaries as a Parcelable.
 * writeToParcel and the Parcel constructor move the same ten fields in the same order. avatar,
 * sex, birthday, subscribe, extPropVal and host are not parceled, so on the receiving side they
 * come back as null or 0. The login type falls back to NORMAL whenever it is null, both in getType
 * and when parceled.
 */
package com.ixritec.machtalk.bean.export;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.ixritec.machtalk.util.export.Constant;

/**
 * An account: login data kept by the SDK plus the profile the server returns.
 */
public class User implements Parcelable {

    private String loginName;

    private String password;

    /**
     * Defaults to NORMAL. setType(null) is allowed, and getType still reports NORMAL afterwards.
     */
    private Constant.USER_LOGIN_TYPE type = Constant.USER_LOGIN_TYPE.NORMAL;

    private String openId;

    private String APIkey;

    private String uid;

    private String username;

    private String nickname;

    private String telephone;

    private String email;

    private String avatar;

    private String sex;

    private String birthday;

    private String subscribe;

    /**
     * Free-form extra properties as a Gson tree. They are kept only within this process, since
     * they are not parceled.
     */
    private JsonObject extPropVal;

    /**
     * 1 = owner of the device (in a device's user list)
     */
    private int host;

    /**
     * Empty account meant to be filled through setters. canLogin stays false until both the login
     * name and the password are non-empty.
     */
    public User() {
    }

    public User(String loginName, String password) {
        this.loginName = loginName;
        this.password = password;
    }

    /**
     * 账号与密码都在时才能登录
     */
    public boolean canLogin() {
        return !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: login name, password, type as
     * an int, openId, API key, uid, username, nickname, telephone, email. Changing one side
     * without the other shifts every later field. Fields not read here keep their defaults: null,
     * and 0 for host.
     */
    protected User(Parcel in) {
        loginName = in.readString();
        password = in.readString();
        // The type arrives as its int code and is mapped back to the enum with
        // USER_LOGIN_TYPE.valueOf.
        type = Constant.USER_LOGIN_TYPE.valueOf(in.readInt());
        openId = in.readString();
        APIkey = in.readString();
        uid = in.readString();
        username = in.readString();
        nickname = in.readString();
        telephone = in.readString();
        email = in.readString();
    }

    /**
     * Used by the Binder code to rebuild a User from a Parcel. newArray lets typed arrays of users
     * be unparceled.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginName);
        dest.writeString(password);
        // Writes the int code of getType(), so a null type is sent as NORMAL's code.
        dest.writeInt(getType().getType());
        dest.writeString(openId);
        dest.writeString(APIkey);
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(telephone);
        dest.writeString(email);
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Never returns null.
     */
    public Constant.USER_LOGIN_TYPE getType() {
        return type != null ? type : Constant.USER_LOGIN_TYPE.NORMAL;
    }

    public void setType(Constant.USER_LOGIN_TYPE type) {
        this.type = type;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAPIkey() {
        return APIkey;
    }

    public void setAPIkey(String APIkey) {
        this.APIkey = APIkey;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public JsonObject getExtPropVal() {
        return extPropVal;
    }

    public void setExtPropVal(JsonObject extPropVal) {
        this.extPropVal = extPropVal;
    }

    /**
     * Read-only: there is no setter and the field is not parceled, so a User rebuilt from a Parcel
     * always reports 0.
     */
    public int getHost() {
        return host;
    }
}
