/*
 * Defines the callback interface a client implements to receive messages from CloudService, using
 * the Binder stub and proxy pattern. CloudCallbackStub is the receiving side: it attaches itself
 * under DESCRIPTOR and, in onTransact, unpacks each incoming Parcel by transaction code and calls
 * the matching method. CloudCallbackProxy is the sending side: each method writes the interface
 * token and arguments, calls transact on the remote binder with the same code, and rethrows any
 * exception the other side wrote into the reply. For each code, both sides must read and write the
 * arguments in the same order.
 */
package com.ixritec.machtalk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloudCallback extends IInterface {
    void onStringMessage(String msg) throws RemoteException ;

    void onMessage(Message msg) throws RemoteException ;

    void onEvent(int event, String data) throws RemoteException ;

    public abstract static class CloudCallbackStub extends Binder implements ICloudCallback {

        private static final String DESCRIPTOR = "com.ixritec.machtalk.service.ICloudCallback";

        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2, and the proxy and the stub must
         * agree on them; changing one side's numbering sends calls to the wrong method.
         */
        static final int TRANSACTION_onStringMessage = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION + 2;

        public CloudCallbackStub() {

            attachInterface(this, DESCRIPTOR);
        }

        public static ICloudCallback asInterface(IBinder obj) {

            // Returns null for a null binder, the local object when the binder lives in this
            // process, and otherwise a proxy that marshals each call across processes.
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICloudCallback)
                return (ICloudCallback) iin;

            return new CloudCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {

            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard interface-descriptor query with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onStringMessage:
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match DESCRIPTOR, so a foreign caller never reaches the method.
                    data.enforceInterface(DESCRIPTOR);
                    String msg = data.readString();
                    onStringMessage(msg);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    Message msg1 = null;
                    // A leading int says whether a Message follows, matching the 1 or 0 the proxy
                    // writes; 0 delivers null.
                    if (data.readInt() != 0) {
                        msg1 = Message.CREATOR.createFromParcel(data);
                    }
                    this.onMessage(msg1);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    int event = data.readInt();
                    String data_ = data.readString();
                    this.onEvent(event, data_);
                    reply.writeNoException();
                    return true;

                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class CloudCallbackProxy implements ICloudCallback {

            private IBinder remote;

            CloudCallbackProxy(IBinder remote) {

                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {

                return remote;
            }

            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            @Override
            public void onStringMessage(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // Flags 0 makes the call synchronous, so the broadcasting thread in
                    // CloudService waits until the client returns; readException rethrows what the
                    // client reported, and the finally block recycles both parcels even when
                    // transact fails.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_onStringMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(Message msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        data.writeInt(1);
                        // Message.writeToParcel accepts only a Parcelable obj or none, so a
                        // Message holding any other obj fails here before transact.
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEvent(int event, String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    _data.writeString(data);
                    remote.transact(TRANSACTION_onEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
