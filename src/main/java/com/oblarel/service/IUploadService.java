/*
 * Defines the control channel to the upload service in AIDL's generated shape: Stub unpacks
 * incoming transactions and calls its own methods, and Proxy packs each call into a Parcel for a
 * binder in another process. Every request Parcel carries the interface token first and then the
 * arguments; every reply carries an exception marker first and then any return value. Both sides
 * number the calls from FIRST_CALL_TRANSACTION in the order listed, so that order is part of the
 * protocol.
 */
package com.oblarel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Control of the story upload run by UploadSpotService. Written in the form the AIDL compiler
 * generates.
 */
public interface IUploadService extends IInterface {

    void registerCallback(IUploadServiceCallback callback) throws RemoteException;

    void unregisterCallback(IUploadServiceCallback callback) throws RemoteException;

    /** Saves the cached story again, images included. */
    void start() throws RemoteException;

    /** Uploads again the images that failed; the story itself is saved. */
    void cancel() throws RemoteException;

    /** Gives the cached upload up: drops what is left and stops. */
    void retry() throws RemoteException;

    /** The share address of the saved story, or null before it is saved. */
    String getShareUrl() throws RemoteException;

    /** The page the story links to and its title, or null when not known. */
    String[] getFailedFiles() throws RemoteException;

    abstract class Stub extends Binder implements IUploadService {
        private static final String DESCRIPTOR = "com.oblarel.service.IUploadService";

        /**
         * These codes are the wire protocol: Stub and Proxy share them, and a caller built against
         * another order would invoke the wrong method.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_retry = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getShareUrl = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getFailedFiles = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within one process the Stub itself comes back, so calls are plain method calls with no
         * parceling; a binder from another process is wrapped in a Proxy.
         */
        public static IUploadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUploadService) {
                return (IUploadService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query is answered with the name and needs no token
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // enforceInterface throws SecurityException when the token written by
                    // Proxy.obtain does not match DESCRIPTOR, so a Parcel meant for another
                    // interface is refused.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder becomes a null callback through asInterface and reaches the
                    // implementation as null.
                    registerCallback(IUploadServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IUploadServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    cancel();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_retry:
                    data.enforceInterface(DESCRIPTOR);
                    retry();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getShareUrl:
                    data.enforceInterface(DESCRIPTOR);
                    String url = getShareUrl();
                    // writeNoException must come before the value, since Proxy calls readException
                    // before readString.
                    reply.writeNoException();
                    reply.writeString(url);
                    return true;
                case TRANSACTION_getFailedFiles:
                    data.enforceInterface(DESCRIPTOR);
                    String[] files = getFailedFiles();
                    reply.writeNoException();
                    // A null array is written as a null marker and comes back null from
                    // createStringArray.
                    reply.writeStringArray(files);
                    return true;
                default:
                    // Unknown codes fall to Binder, which handles the framework's own transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUploadService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder so the Proxy can itself be written into another
                // Parcel.
                return remote;
            }

            /**
             * Every outgoing Parcel starts with the token that the receiving Stub checks with
             * enforceInterface.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Flag 0 makes the call synchronous, blocking until the service returns; readException
             * rethrows an exception the service wrote, and both Parcels go back to the pool even
             * when transact throws.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IUploadServiceCallback callback) throws RemoteException {
                Parcel data = obtain();
                // A null callback is sent as a null binder rather than dropped.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_registerCallback, data);
            }

            @Override
            public void unregisterCallback(IUploadServiceCallback callback) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public void start() throws RemoteException {
                // No arguments, so the Parcel holds only the token.
                call(TRANSACTION_start, obtain());
            }

            @Override
            public void cancel() throws RemoteException {
                call(TRANSACTION_cancel, obtain());
            }

            @Override
            public void retry() throws RemoteException {
                call(TRANSACTION_retry, obtain());
            }

            /**
             * Same steps as call, but the string must be read before the finally recycles the
             * reply, so call cannot be reused.
             */
            @Override
            public String getShareUrl() throws RemoteException {
                Parcel data = obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getShareUrl, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getFailedFiles() throws RemoteException {
                Parcel data = obtain();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(TRANSACTION_getFailedFiles, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
