/*
 * Defines the cross-process calls into the cloud service and the Binder plumbing that carries
 * them. A caller gets an ICloudService from asInterface, which returns the Stub itself when
 * in-process or a Proxy around a remote IBinder. Each Proxy method writes the interface token and
 * its arguments into pooled Parcels, transacts synchronously with a fixed code, then reads the
 * exception header and any result. Stub.onTransact reverses this: it checks the token, reads
 * arguments in the same order, calls the implementation, and writes a no-exception header followed
 * by the result. Booleans travel as 1/0 ints, and a nullable User travels as a 0/1 presence flag
 * followed by its fields.
 */
package com.ixritec.machtalk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixritec.machtalk.bean.export.User;

/**
 * Binder interface of CloudService, called by ServiceClient. Method order, transaction codes and
 * the descriptor must match on both sides.
 */
public interface ICloudService extends IInterface {
    /**
     * The callback goes over as a binder object, so the service can call back into the caller's
     * process through it.
     */
    void registerCallback(ICloudCallback cb) throws RemoteException;
    void unregisterCallback(ICloudCallback cb) throws RemoteException;
    /**
     * In the same process the implementation receives the caller's own User object. Across
     * processes it gets a new User holding only the fields User parcels, and type travels as a
     * separate int beside the user's own login type.
     */
    void login(User user, int type) throws RemoteException;
    void connect(String deviceId, String devicePassword, int isTemporary) throws RemoteException;
    /**
     * The int is whatever the service's implementation returns, passed back unchanged through the
     * reply.
     */
    int queryState(String deviceId) throws RemoteException;
    boolean isConnected() throws RemoteException;
    boolean isLoggedIn() throws RemoteException;
    void disconnect() throws RemoteException;
    void logout() throws RemoteException;
    void reconnect() throws RemoteException;
    void startService() throws RemoteException;
    void stopService() throws RemoteException;
    void setDebugMode(boolean isDebug) throws RemoteException;
    /**
     * Username and password cross the process boundary as plain Parcel strings, in that order.
     */
    void setCredentials(String username, String password) throws RemoteException;
    void removeDevice(String deviceId) throws RemoteException;
    /**
     * Across processes the caller receives a new User built from the reply, with only the parceled
     * fields set. A null from the service comes back as null.
     */
    User getUser() throws RemoteException;
    boolean isOnline() throws RemoteException;
    void updateDevice(String deviceId, String userName) throws RemoteException;
    void deleteDevice(String deviceId) throws RemoteException;
    void subscribe(String address) throws RemoteException;
    void unsubscribe(String address) throws RemoteException;

    /**
     * Base class for the service side: the constructor registers this object under DESCRIPTOR, and
     * onTransact turns each incoming Parcel into a call on the abstract methods. Calls from other
     * processes run on Binder pool threads, so two calls may run at once.
     */
    public abstract static class Stub extends Binder implements ICloudService {

        /**
         * Interface token written first by every Proxy call and checked by the Stub before it
         * reads arguments. It is also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.ixritec.machtalk.service.ICloudService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so registerCallback is 1,
         * login is 3 and unsubscribe is 21. All of them lie below LAST_CALL_TRANSACTION, away from
         * system codes such as INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_queryState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_reconnect = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_startService = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setDebugMode = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setCredentials = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_removeDevice = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getUser = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_isOnline = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_updateDevice = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_deleteDevice = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 20;

        /**
         * attachInterface lets queryLocalInterface on this binder return the stub itself, which
         * asInterface relies on for in-process calls.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, so callers must check the result before use.
         */
        public static ICloudService asInterface(IBinder obj) {
            if (obj == null)
                return null;

            // In the same process the stub itself is returned, so calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICloudService)
                return (ICloudService) iin;

            // No local ICloudService is attached to this binder, so calls go through a Proxy that
            // parcels them.
            return new Proxy(obj);
        }

        /**
         * The stub is its own binder, so handing this object to another process lets that process
         * call it.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read arguments in exactly the order the matching Proxy method wrote them,
         * because a Parcel carries no field names. Reading out of order takes the wrong values
         * instead of failing. Returning true reports the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answered before any token check: it lets a caller ask the binder which interface
                // it implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_registerCallback: {
                    // Throws SecurityException when the caller's token is not DESCRIPTOR, so a
                    // call meant for another interface never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is wrapped back into an ICloudCallback through
                    // CloudCallbackStub.asInterface before the implementation sees it.
                    ICloudCallback cb = ICloudCallback.CloudCallbackStub.asInterface(data.readStrongBinder());
                    registerCallback(cb);
                    // Writes the success header, which the Proxy's readException consumes before
                    // reading any result.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICloudCallback cb = ICloudCallback.CloudCallbackStub.asInterface(data.readStrongBinder());
                    unregisterCallback(cb);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag means the Proxy sent a null user. Otherwise the User(Parcel)
                    // constructor reads the user's fields that follow.
                    User user = data.readInt() != 0 ? User.CREATOR.createFromParcel(data) : null;
                    // Read last, because the Proxy writes type after the user's fields.
                    int type = data.readInt();
                    login(user, type);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    // deviceId, devicePassword, then isTemporary: the order in which connect's
                    // Proxy writes them.
                    String deviceId = data.readString();
                    String devicePassword = data.readString();
                    int isTemporary = data.readInt();
                    connect(deviceId, devicePassword, isTemporary);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_queryState: {
                    data.enforceInterface(DESCRIPTOR);
                    String deviceId = data.readString();
                    // The result goes after writeNoException, matching the Proxy, which reads the
                    // header before the int.
                    int _result = queryState(deviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isConnected();
                    reply.writeNoException();
                    // true goes out as 1 and false as 0; the Proxy reads any non-zero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_isLoggedIn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isLoggedIn();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_disconnect: {
                    // Calls without arguments still carry the token, so they are checked like the
                    // rest.
                    data.enforceInterface(DESCRIPTOR);
                    disconnect();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    logout();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_reconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    reconnect();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_startService: {
                    data.enforceInterface(DESCRIPTOR);
                    startService();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stopService: {
                    data.enforceInterface(DESCRIPTOR);
                    stopService();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setDebugMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true, mirroring the Proxy's 1 or 0.
                    boolean isDebug = data.readInt() != 0;
                    setDebugMode(isDebug);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setCredentials: {
                    data.enforceInterface(DESCRIPTOR);
                    // username before password, the order in which setCredentials' Proxy writes
                    // them.
                    String username = data.readString();
                    String password = data.readString();
                    setCredentials(username, password);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String deviceId = data.readString();
                    removeDevice(deviceId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getUser: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null user is sent as a single 0. Otherwise a 1 is followed by the fields
                    // writeToParcel writes.
                    User _result = getUser();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_isOnline: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isOnline();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_updateDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads deviceId before userName, matching the Proxy.
                    String deviceId = data.readString();
                    String userName = data.readString();
                    updateDevice(deviceId, userName);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_deleteDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String deviceId = data.readString();
                    deleteDevice(deviceId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_subscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single address string and passes it on unchanged.
                    String address = data.readString();
                    subscribe(address);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unsubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    String address = data.readString();
                    unsubscribe(address);
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Codes not listed here go to Binder's own handling, which deals with system
                    // codes and answers false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation for a service in another process. Each method writes the
         * token and its arguments, makes a blocking two-way transact (flags 0), and returns only
         * after the stub has answered, so a slow service blocks the calling thread.
         */
        private static class Proxy implements ICloudService {

            /**
             * Binder of the service's Stub in the other process; every call is sent through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder, so passing this proxy on hands over the service's binder
             * rather than a wrapper.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ICloudCallback cb) throws RemoteException {
                // Parcels come from a shared pool and go back in finally, even when transact
                // throws RemoteException because the service's process has died.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as a binder object; null is sent as a null binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows an exception the service side wrote into the reply header;
                    // otherwise it just consumes the header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ICloudCallback cb) throws RemoteException {
                // Same layout as registerCallback, sent with the unregister code.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login(User user, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a 1 flag and the user's fields, or a lone 0 for null, which is the
                    // layout the stub's login case reads.
                    if (user != null) {
                        _data.writeInt(1);
                        user.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // type follows the user's fields, where the stub expects it.
                    _data.writeInt(type);
                    remote.transact(TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connect(String deviceId, String devicePassword, int isTemporary) throws RemoteException {
                // connect sends three values in the order deviceId, devicePassword, isTemporary.
                // Reordering them here alone would hand the password to the stub as the device id.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeString(devicePassword);
                    _data.writeInt(isTemporary);
                    remote.transact(TRANSACTION_connect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int queryState(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so the value survives the recycling in finally and can be
                // returned afterwards.
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    remote.transact(TRANSACTION_queryState, _data, _reply, 0);
                    // The header comes first in the reply, so readException must run before
                    // readInt; otherwise the header would be read as the state.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero value means true; the stub writes 1 or 0.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isLoggedIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isLoggedIn, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void disconnect() throws RemoteException {
                // Argument-free calls still send the interface token, which the stub's
                // enforceInterface requires.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // startService and stopService are ordinary two-way transactions; each waits
                    // for the service's implementation to return.
                    remote.transact(TRANSACTION_startService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDebugMode(boolean isDebug) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans go as 1 or 0; the stub treats any non-zero value as true.
                    _data.writeInt(isDebug ? 1 : 0);
                    remote.transact(TRANSACTION_setDebugMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCredentials(String username, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // username before password, as the stub reads them.
                    _data.writeString(username);
                    _data.writeString(password);
                    remote.transact(TRANSACTION_setCredentials, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeDevice(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    remote.transact(TRANSACTION_removeDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public User getUser() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                User _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getUser, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag gives null. Otherwise a new User is built from the reply, separate
                    // from the service's object and holding only the parceled fields.
                    _result = _reply.readInt() != 0 ? User.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isOnline() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isOnline, _data, _reply, 0);
                    _reply.readException();
                    // Same 1/0 decoding as isConnected.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateDevice(String deviceId, String userName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // deviceId, then userName, matching the stub's updateDevice case.
                    _data.writeString(deviceId);
                    _data.writeString(userName);
                    remote.transact(TRANSACTION_updateDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteDevice(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    // The code, not the method name, picks the stub's case. deleteDevice uses code
                    // 19, so swapping it with removeDevice's 15 would run the other operation.
                    remote.transact(TRANSACTION_deleteDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void subscribe(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    // subscribe is code 20 (FIRST_CALL_TRANSACTION + 19), and the address is sent
                    // as its only argument.
                    remote.transact(TRANSACTION_subscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unsubscribe(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    // unsubscribe has the last code, 21; a method added after it would take 22 on
                    // both sides.
                    remote.transact(TRANSACTION_unsubscribe, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
