package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a socket job handed from the service to the client. resultCode 0 is success;
 * messageCode tells the kind (1007 ok, 1008 bad reply, 1009 refused, 1010 timeout, 1012 no link).
 */
public class Result implements Parcelable {

    private int messageCode = 0;

    private int resultCode = 0;

    private String content = null;

    public Result() {
    }

    public Result(int messageCode, int resultCode) {
        this.messageCode = messageCode;
        this.resultCode = resultCode;
    }

    /**
     * A result carrying a text is a failure: its result code is the message code.
     */
    public Result(int messageCode, String content) {
        this.messageCode = messageCode;
        this.resultCode = messageCode;
        this.content = content;
    }

    protected Result(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel source) {
            return new Result(source);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(messageCode);
        parcel.writeInt(resultCode);
        parcel.writeString(content);
    }

    public void readFromParcel(Parcel parcel) {
        messageCode = parcel.readInt();
        resultCode = parcel.readInt();
        content = parcel.readString();
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getContent() {
        return content;
    }
}
