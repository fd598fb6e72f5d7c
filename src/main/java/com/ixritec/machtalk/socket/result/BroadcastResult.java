/*
 * Describes one device found by a LAN search and carries it across process boundaries as a Parcel.
 * It extends Result, so the base codes and text are written first, and the four device strings
 * follow in the same order on both write and read.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by the LAN search.
 */
public class BroadcastResult extends Result {

    private String deviceId;

    private String deviceIp;

    private String devicePort;

    private String deviceData;

    /**
     * Builds the object only through readFromParcel, which reads the base fields before the device
     * fields.
     */
    private BroadcastResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<BroadcastResult> CREATOR = new Parcelable.Creator<BroadcastResult>() {
        @Override
        public BroadcastResult createFromParcel(Parcel source) {
            return new BroadcastResult(source);
        }

        @Override
        public BroadcastResult[] newArray(int size) {
            return new BroadcastResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The four strings must be read back in exactly this order, so a new field has to be
        // appended in both methods.
        parcel.writeString(deviceId);
        parcel.writeString(deviceIp);
        parcel.writeString(devicePort);
        parcel.writeString(deviceData);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        deviceId = parcel.readString();
        deviceIp = parcel.readString();
        devicePort = parcel.readString();
        deviceData = parcel.readString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public String getDeviceData() {
        return deviceData;
    }
}
