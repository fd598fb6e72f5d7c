/*
 * Carries the outcome of a connection attempt, a connect code plus a one-byte flag, on top of the
 * base result fields, and can be passed through a Parcel. Writing and reading follow the same
 * order: base fields, then flag, then code.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MachTalk连接返回结果类
 *
 */
public class ConnectResult extends Result {
    private int connectCode = 0;
    private byte connectFlag = 0;

    public ConnectResult(int code, byte flag) {
        connectCode = code;
        connectFlag = flag;
    }

    /**
     * The error constructors leave connectFlag at 0; only the (code, flag) constructor sets it.
     */
    public ConnectResult(int code, int errno, int msg) {
        super(errno, msg);
        connectCode = code;
    }

    public ConnectResult(int code, int errno, String msg) {
        super(errno, msg);
        connectCode = code;
    }

    /*--------------------------以下方式和属性为实现Parcelable新增------------------*/
    private ConnectResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * createFromParcel goes through createResult to the private Parcel constructor, which rebuilds
     * the state with readFromParcel.
     */
    public static final Parcelable.Creator<ConnectResult> CREATOR = new Parcelable.Creator<ConnectResult>() {
        public ConnectResult createResult(Parcel parcel) {
            return new ConnectResult(parcel);
        }

        public ConnectResult[] createArray(int size) {
            return new ConnectResult[size];
        }

        @Override
        public ConnectResult createFromParcel(final Parcel source) {
            return createResult(source);
        }

        @Override
        public ConnectResult[] newArray(final int size) {
            return createArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Swapping this with the code write would misread both fields on the other side, since
        // readFromParcel expects the flag first.
        parcel.writeByte(connectFlag);
        parcel.writeInt(connectCode);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        connectFlag = parcel.readByte();
        connectCode = parcel.readInt();
    }

    public byte getConnectFlag() {
        return connectFlag;
    }

    public int getConnectCode() {
        return connectCode;
    }
}
