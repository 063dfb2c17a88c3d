/*
 * Defines the event channel from the upload service back to each bound screen, in the same
 * generated shape as the control channel: the service holds a Proxy for a screen in another
 * process, while the screen's Stub subclass receives the events. No event returns a value, yet
 * each is sent synchronously, so the sender waits until the screen's method returns. Arguments
 * travel in declaration order and are read back in that same order.
 */
package com.oblarel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Events of a story upload, delivered by UploadSpotService to the screens bound to it.
 * Written in the form the AIDL compiler generates.
 */
public interface IUploadServiceCallback extends IInterface {

    /** The upload has started. */
    void onUploadStart() throws RemoteException;

    /** The story was saved; url is its share address. */
    void onShareUrl(String url) throws RemoteException;

    /** Image progress: images uploaded so far and images in total. */
    void onProgress(int success, int total) throws RemoteException;

    /** A round of image uploads ended with success of total images uploaded. */
    void onSegmentProgress(int success, int total) throws RemoteException;

    /** The story could not be saved; errorId is the reason code. */
    void onUploadFail(int errorId) throws RemoteException;

    /** The page the story links to and its title are known. */
    void onFileUploaded(String url, String title) throws RemoteException;

    /** The share address, the linked page and its title are known. */
    void onFileUploadedWithUrl(String shareUrl, String url, String title) throws RemoteException;

    abstract class Stub extends Binder implements IUploadServiceCallback {
        private static final String DESCRIPTOR = "com.oblarel.service.IUploadServiceCallback";

        /**
         * Codes follow the method order above; sender and receiver must agree on them exactly.
         */
        static final int TRANSACTION_onUploadStart = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onShareUrl = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSegmentProgress = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onUploadFail = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onFileUploaded = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onFileUploadedWithUrl = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * For a callback in this process the Stub itself comes back, so the service calls the
         * screen's methods directly on its own thread; otherwise a Proxy sends them across.
         */
        public static IUploadServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUploadServiceCallback) {
                return (IUploadServiceCallback) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onUploadStart:
                    // A Parcel whose leading token is not DESCRIPTOR is refused with
                    // SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onUploadStart();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onShareUrl:
                    data.enforceInterface(DESCRIPTOR);
                    onShareUrl(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // success is read into a local before total, matching Proxy.onProgress, which
                    // writes success first.
                    int success = data.readInt();
                    onProgress(success, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSegmentProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int success = data.readInt();
                    onSegmentProgress(success, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUploadFail:
                    data.enforceInterface(DESCRIPTOR);
                    onUploadFail(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFileUploaded: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order Proxy.onFileUploaded writes them, url then title; a null
                    // string comes back as null.
                    String url = data.readString();
                    onFileUploaded(url, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFileUploadedWithUrl: {
                    data.enforceInterface(DESCRIPTOR);
                    // Three strings in write order: share address, linked page, title.
                    String shareUrl = data.readString();
                    String url = data.readString();
                    onFileUploadedWithUrl(shareUrl, url, data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, including framework ones, go to Binder, which returns false for
                    // any it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUploadServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, which RemoteCallbackList uses as the key for a
                // registration and to watch for the screen's death.
                return remote;
            }

            /**
             * transact with flag 0 waits until the screen has handled the event; readException
             * rethrows what the screen's Stub wrote, and the finally recycles both Parcels on
             * every path, a RemoteException included.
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

            /**
             * Writes the interface token first, which every Stub case checks before reading
             * arguments.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onUploadStart() throws RemoteException {
                // Carries only the token, with no arguments.
                call(TRANSACTION_onUploadStart, obtain());
            }

            @Override
            public void onShareUrl(String url) throws RemoteException {
                Parcel data = obtain();
                // writeString accepts null, so a missing address reaches the screen as null.
                data.writeString(url);
                call(TRANSACTION_onShareUrl, data);
            }

            @Override
            public void onProgress(int success, int total) throws RemoteException {
                // success then total, matching the order the Stub reads them.
                Parcel data = obtain();
                data.writeInt(success);
                data.writeInt(total);
                call(TRANSACTION_onProgress, data);
            }

            @Override
            public void onSegmentProgress(int success, int total) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(success);
                data.writeInt(total);
                call(TRANSACTION_onSegmentProgress, data);
            }

            @Override
            public void onUploadFail(int errorId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(errorId);
                call(TRANSACTION_onUploadFail, data);
            }

            @Override
            public void onFileUploaded(String url, String title) throws RemoteException {
                Parcel data = obtain();
                data.writeString(url);
                data.writeString(title);
                call(TRANSACTION_onFileUploaded, data);
            }

            @Override
            public void onFileUploadedWithUrl(String shareUrl, String url, String title) throws RemoteException {
                // Three strings in the order the Stub reads them back.
                Parcel data = obtain();
                data.writeString(shareUrl);
                data.writeString(url);
                data.writeString(title);
                call(TRANSACTION_onFileUploadedWithUrl, data);
            }
        }
    }
}
