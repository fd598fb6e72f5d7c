/*
 * Holds the result of a local login, a token string and a login state byte, carried through a
 * Parcel after the base result fields.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地登陆结果类
 */
public class LocalLoginResult extends Result {

    private String token;
    /**
     * Only the value 1 counts as logged in; 0 and any other value make isLoggedIn return false.
     */
    private byte loginState = 0;

    private LocalLoginResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * 构造函数
     *
     * @param resultToken 本地登陆参数
     * @param state       登陆状态
     */
    public LocalLoginResult(String resultToken, byte state) {
        token = resultToken;
        loginState = state;
    }

    /**
     * Parcel creation calls the private constructor, which fills the token and state through
     * readFromParcel.
     */
    public static final Parcelable.Creator<LocalLoginResult> CREATOR = new Parcelable.Creator<LocalLoginResult>() {
        public LocalLoginResult createResult(Parcel parcel) {
            return new LocalLoginResult(parcel);
        }

        public LocalLoginResult[] createArray(int size) {
            return new LocalLoginResult[size];
        }

        @Override
        public LocalLoginResult createFromParcel(final Parcel source) {
            return createResult(source);
        }

        @Override
        public LocalLoginResult[] newArray(final int size) {
            return createArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The token is written before the state, and readFromParcel reads them back in that same
        // order after the base fields.
        parcel.writeString(token);
        parcel.writeByte(loginState);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        token = parcel.readString();
        loginState = parcel.readByte();
    }

    /**
     * 获取本地登陆参数
     */
    public String getToken() {
        return token;
    }

    public boolean isLoggedIn() {
        if (loginState == 1) {
            return true;
        }
        return false;
    }
}
