/*
 * Declares typed puts and gets of strings, day lists, users, tracks and track lists under string
 * keys, plus removal by key. Its Stub has no proxy and no onTransact, so it works only when the
 * binder comes from the same process.
 */
package com.oblarel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.oblarel.bean.Track;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetUser;

import java.util.List;

/**
 * In-memory key/value store of AppCommService for handing trip data between screens. The
 * service runs in the app's own process, so binders of this interface are always local objects.
 */
public interface IService extends IInterface {

    String getData(String param) throws RemoteException;

    void putString(String db_key, String value) throws RemoteException;

    void remove(String db_key) throws RemoteException;

    void putNetDays(String db_key, List<NetDay> netDays) throws RemoteException;

    List<NetDay> getNetDays(String db_key) throws RemoteException;

    void putNetUser(String db_key, NetUser netUser) throws RemoteException;

    List<NetTrack> getNetTracks(String db_key) throws RemoteException;

    void putNetTracks(String db_key, List<NetTrack> netTracks) throws RemoteException;

    List<Track> getTracks(String db_key) throws RemoteException;

    void putTracks(String db_key, List<Track> tracks) throws RemoteException;

    abstract class Stub extends Binder implements IService {
        private static final String DESCRIPTOR = "com.oblarel.service.IService";

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface on the same binder can find
            // it.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface returns the object attached in the constructor, or null for a binder
         * from another process, so a null binder and a remote one both yield null.
         */
        public static IService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
