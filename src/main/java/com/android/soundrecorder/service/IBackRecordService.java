/*
 * Defines a binder interface for controlling a recording service from the same process or another
 * one, plus the Stub and Proxy classes that carry its calls. A client turns an IBinder into an
 * IBackRecordService with Stub.asInterface and gets either the local Stub object or a Proxy. Each
 * Proxy method writes the interface token and any arguments into a Parcel, sends them with a fixed
 * transaction code, then reads an exception header and any result from the reply. On the service
 * side, Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * matching abstract method and writes the outcome back. Both sides must agree on the transaction
 * numbers, the argument order and the descriptor string.
 */
package com.android.soundrecorder.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through Proxy can fail in the binder
 * transport; a Stub subclass called directly in-process goes through no transport.
 */
public interface IBackRecordService extends IInterface {
    public abstract void cancelNotification() throws RemoteException;
    public abstract void showNotification() throws RemoteException;
    public abstract void resumeRecording() throws RemoteException;
    public abstract void pauseRecording() throws RemoteException;
    public abstract void initialize() throws RemoteException;

    /**
     * isAMR crosses the binder as an int, 1 or 0, and is followed by source; the receiving side
     * treats any nonzero int as true.
     */
    public abstract void startRecording(boolean isAMR, int source) throws RemoteException;

    public abstract int getRecordingState() throws RemoteException;
    /**
     * The result is sent with writeString and read with readString, which both carry null, so a
     * null result from the implementation reaches the caller as null.
     */
    public abstract String stopRecording() throws RemoteException;
    public abstract int getMaxAmplitude() throws RemoteException;
    /**
     * Marshalled as a 64-bit long, like getRecordedLength, while getElapsedMillis and
     * getElapsedSeconds travel as 32-bit ints.
     */
    public abstract long getElapsedTime() throws RemoteException;
    public abstract int getOwnerId() throws RemoteException;

    public abstract void setOwnerId(int ownerId) throws RemoteException;
    public abstract void resetRecording() throws RemoteException;

    public abstract void setMaxDuration(int seconds) throws RemoteException;
    /**
     * A null folder passes through unchanged, since Parcel strings may be null.
     */
    public abstract void setRecordFolder(String folder) throws RemoteException;

    public abstract int getElapsedMillis() throws RemoteException;
    public abstract String getRecordPath() throws RemoteException;
    public abstract void setRecordName(String name) throws RemoteException;
    public abstract void forgetRecording() throws RemoteException;
    public abstract void deleteRecording() throws RemoteException;

    public abstract long getRecordedLength() throws RemoteException;
    public abstract int getElapsedSeconds() throws RemoteException;
    public abstract void removeNotification() throws RemoteException;

    public abstract void startForegroundNotification() throws RemoteException;

    /**
     * Service-side base class: a subclass implements the abstract methods, and incoming
     * transactions reach them through onTransact.
     */
    public static abstract class Stub extends Binder implements com.android.soundrecorder.service.IBackRecordService {

        /**
         * Shared key for both ends: attachInterface, queryLocalInterface, writeInterfaceToken and
         * enforceInterface all use it, so a change on one side alone makes every call fail the
         * token check.
         */
        private static final String DESCRIPTOR = "com.android.soundrecorder.service.IBackRecordService";

        /**
         * Codes are offsets from IBinder.FIRST_CALL_TRANSACTION, which is 1, so cancelNotification
         * is 1 and startForegroundNotification is 1 + 23 = 24. Proxy and onTransact use the same
         * constants, so a renumbering moves both sides together here, but a peer built with the
         * old numbers would reach the wrong method.
         */
        static final int TRANSACTION_CANCEL_NOTIFICATION = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_SHOW_NOTIFICATION = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_RESUME_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_PAUSE_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_INITIALIZE = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_START_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_STOP_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_GET_RECORDING_STATE = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_GET_MAX_AMPLITUDE = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_GET_ELAPSED_TIME = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_GET_OWNER_ID = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_SET_OWNER_ID = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_RESET_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_SET_MAX_DURATION = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_SET_RECORD_FOLDER = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_GET_ELAPSED_MILLIS = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_GET_RECORD_PATH = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_SET_RECORD_NAME = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_FORGET_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_DELETE_RECORDING = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_GET_RECORDED_LENGTH = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_GET_ELAPSED_SECONDS = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_REMOVE_NOTIFICATION = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_START_FOREGROUND_NOTIFICATION = (IBinder.FIRST_CALL_TRANSACTION + 23);

        /**
         * attachInterface records this object under DESCRIPTOR, which lets queryLocalInterface in
         * asInterface return it directly when client and service share a process.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Returns null for a null binder, the local object itself when the binder lives in this
         * process and implements the interface, and otherwise a new Proxy around the binder; each
         * call for a remote binder builds a fresh Proxy.
         */
        public static IBackRecordService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }

            // Non-null only for a binder in this process that attached DESCRIPTOR; for a binder
            // from another process this yields null.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps an object registered under this descriptor but of another
            // type from being cast.
            if(iface != null && iface instanceof IBackRecordService) {
                return (IBackRecordService)iface;
            }

            // Calls made through this wrapper are marshalled into Parcels and sent with transact
            // instead of running as direct method calls.
            return new IBackRecordService.Stub.Proxy(binder);
        }

        /**
         * The Stub is itself the Binder, so it returns this; Proxy instead returns the remote
         * binder it wraps.
         */
        @Override
        public IBinder asBinder() { return this; }

        /**
         * Runs on the service side for each incoming call. Each case checks the token with
         * enforceInterface, which throws SecurityException on a mismatch, then reads arguments in
         * the order Proxy wrote them, calls the implementation, and writes a no-exception header
         * followed by any result. Returning true tells Binder the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // INTERFACE_TRANSACTION is the standard request for a binder's descriptor; it
                // carries no interface token, so it is answered without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_CANCEL_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    // If the implementation throws, writeNoException below is not reached and the
                    // exception leaves onTransact.
                    this.cancelNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SHOW_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.showNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RESUME_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PAUSE_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pauseRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_INITIALIZE: {
                    data.enforceInterface(DESCRIPTOR);
                    this.initialize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_START_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the write order in Proxy.startRecording: flag first, then
                    // source. For example, writes of 1 then 6 give isAMR true and source 6;
                    // swapping the two reads would pass 6 as the flag and 1 as the source.
                    boolean _isAMR = data.readInt() != 0;
                    this.startRecording(_isAMR, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_STOP_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    String _res0 = this.stopRecording();
                    // The header must come before the result, because Proxy calls readException
                    // before readString.
                    reply.writeNoException();
                    reply.writeString(_res0);
                    return true;
                }
                case TRANSACTION_GET_RECORDING_STATE: {
                    data.enforceInterface(DESCRIPTOR);
                    int _res1 = this.getRecordingState();
                    reply.writeNoException();
                    reply.writeInt(_res1);
                    return true;
                }
                case TRANSACTION_GET_MAX_AMPLITUDE: {
                    data.enforceInterface(DESCRIPTOR);
                    int _res2 = this.getMaxAmplitude();
                    reply.writeNoException();
                    reply.writeInt(_res2);
                    return true;
                }
                case TRANSACTION_GET_ELAPSED_TIME: {
                    data.enforceInterface(DESCRIPTOR);
                    // Written with writeLong to match the proxy's readLong; mixing int and long
                    // widths between the two sides would misread the reply.
                    long _res3 = this.getElapsedTime();
                    reply.writeNoException();
                    reply.writeLong(_res3);
                    return true;
                }
                case TRANSACTION_GET_OWNER_ID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _res4 = this.getOwnerId();
                    reply.writeNoException();
                    reply.writeInt(_res4);
                    return true;
                }
                case TRANSACTION_SET_OWNER_ID: {
                    data.enforceInterface(DESCRIPTOR);
                    // The argument is read inline and handed straight to the implementation; no
                    // range check is done here.
                    this.setOwnerId(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RESET_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resetRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SET_MAX_DURATION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setMaxDuration(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SET_RECORD_FOLDER: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString can return null, which is passed to setRecordFolder as is.
                    this.setRecordFolder(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_ELAPSED_MILLIS: {
                    data.enforceInterface(DESCRIPTOR);
                    int _res5 = this.getElapsedMillis();
                    reply.writeNoException();
                    reply.writeInt(_res5);
                    return true;
                }
                case TRANSACTION_GET_RECORD_PATH: {
                    data.enforceInterface(DESCRIPTOR);
                    String _res6 = this.getRecordPath();
                    reply.writeNoException();
                    reply.writeString(_res6);
                    return true;
                }
                case TRANSACTION_SET_RECORD_NAME: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same handling as the folder case: one string read, possibly null, then
                    // passed on.
                    this.setRecordName(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_FORGET_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    this.forgetRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_DELETE_RECORDING: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deleteRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_RECORDED_LENGTH: {
                    data.enforceInterface(DESCRIPTOR);
                    long _res7 = this.getRecordedLength();
                    reply.writeNoException();
                    reply.writeLong(_res7);
                    return true;
                }
                case TRANSACTION_GET_ELAPSED_SECONDS: {
                    data.enforceInterface(DESCRIPTOR);
                    int _res8 = this.getElapsedSeconds();
                    reply.writeNoException();
                    reply.writeInt(_res8);
                    return true;
                }
                case TRANSACTION_REMOVE_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.removeNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_START_FOREGROUND_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startForegroundNotification();
                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not matched above go to Binder's default handling, which deals with its own
            // standard codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service binder is not local: each method
         * marshals its call into a Parcel and blocks in transact until the reply comes back.
         */
        private static class Proxy implements IBackRecordService {

            /**
             * Binder of the service; every call goes through its transact, and asBinder returns
             * it.
             */
            private IBinder remote;

            Proxy(IBinder remote) { this.remote = remote; }

            @Override
            public IBinder asBinder() { return this.remote; }

            @Override
            public void cancelNotification() throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in the finally block, so
                // they go back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token must be written first because onTransact calls enforceInterface
                    // before reading anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the caller waits until the service has
                    // run the method and filled the reply.
                    this.remote.transact(TRANSACTION_CANCEL_NOTIFICATION, _data, _reply, 0);
                    // Rethrows an exception the service side recorded in the reply; on success it
                    // only consumes the no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void showNotification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same shape as cancelNotification: token only, no arguments and no result.
                    this.remote.transact(TRANSACTION_SHOW_NOTIFICATION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resumeRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_RESUME_RECORDING, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pauseRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_PAUSE_RECORDING, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initialize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Carries no arguments; whatever the service sets up happens entirely on its
                    // side of the call.
                    this.remote.transact(TRANSACTION_INITIALIZE, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startRecording(boolean isAMR, int source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the same order that onTransact reads them: the AMR flag first,
                    // then the source.
                    _data.writeInt(isAMR ? 1 : 0);
                    _data.writeInt(source);
                    this.remote.transact(TRANSACTION_START_RECORDING, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String stopRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Overwritten after readException succeeds; if any step throws, the exception
                // propagates and this initial null is not returned.
                String _res = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_STOP_RECORDING, _data, _reply, 0);
                    _reply.readException();
                    // Reads the string written after the header, which may be null.
                    _res = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public int getRecordingState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_RECORDING_STATE, _data, _reply, 0);
                    _reply.readException();
                    // The int is returned exactly as the service wrote it; this side does not
                    // interpret it.
                    _res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public int getMaxAmplitude() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_MAX_AMPLITUDE, _data, _reply, 0);
                    _reply.readException();
                    _res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public long getElapsedTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_ELAPSED_TIME, _data, _reply, 0);
                    _reply.readException();
                    // Must be readLong to match writeLong in the TRANSACTION_GET_ELAPSED_TIME
                    // case.
                    _res = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public int getOwnerId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_OWNER_ID, _data, _reply, 0);
                    _reply.readException();
                    _res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public void setOwnerId(int ownerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token, matching the single readInt in the
                    // TRANSACTION_SET_OWNER_ID case.
                    _data.writeInt(ownerId);
                    this.remote.transact(TRANSACTION_SET_OWNER_ID, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_RESET_RECORDING, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMaxDuration(int seconds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The value is sent unchanged; no check is done on this side.
                    _data.writeInt(seconds);
                    this.remote.transact(TRANSACTION_SET_MAX_DURATION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRecordFolder(String folder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null folder is encoded by writeString so that readString on the service
                    // side yields null.
                    _data.writeString(folder);
                    this.remote.transact(TRANSACTION_SET_RECORD_FOLDER, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getElapsedMillis() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_ELAPSED_MILLIS, _data, _reply, 0);
                    _reply.readException();
                    // Read as an int, so the value is limited to the 32-bit range the service
                    // wrote.
                    _res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public String getRecordPath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _res = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_RECORD_PATH, _data, _reply, 0);
                    _reply.readException();
                    _res = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public void setRecordName(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The name is written after the token, matching the single readString in the
                    // TRANSACTION_SET_RECORD_NAME case.
                    _data.writeString(name);
                    this.remote.transact(TRANSACTION_SET_RECORD_NAME, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forgetRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_FORGET_RECORDING, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Like forgetRecording, this sends only the token, so the two calls differ
                    // only in their transaction code.
                    this.remote.transact(TRANSACTION_DELETE_RECORDING, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getRecordedLength() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_RECORDED_LENGTH, _data, _reply, 0);
                    _reply.readException();
                    // readLong here pairs with writeLong in the TRANSACTION_GET_RECORDED_LENGTH
                    // case.
                    _res = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public int getElapsedSeconds() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _res = 0;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_ELAPSED_SECONDS, _data, _reply, 0);
                    _reply.readException();
                    // readInt here pairs with writeInt in the TRANSACTION_GET_ELAPSED_SECONDS
                    // case.
                    _res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _res;
            }

            @Override
            public void removeNotification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_REMOVE_NOTIFICATION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startForegroundNotification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The last code in the table, FIRST_CALL_TRANSACTION + 23; the call carries
                    // only the token and returns no result.
                    this.remote.transact(TRANSACTION_START_FOREGROUND_NOTIFICATION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
