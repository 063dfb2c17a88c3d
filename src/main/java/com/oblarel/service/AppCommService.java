/*
 * Keeps an in-memory map from string keys to shared values and exposes it to bound clients through
 * an IService binder. Clients store and fetch plain strings, a NetUser, or lists of NetDay,
 * NetTrack or Track under a key. The map is created in onCreate, so binder calls depend on
 * onCreate having run first. Each getter casts whatever is stored under the key, so a key must be
 * read back as the same kind of value it was written as.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.oblarel.bean.Track;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetUser;
import com.oblarel.utility.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCommService extends Service {
	/**
	 * Shared by every binder method and removeData, and null until onCreate creates it.
	 */
	Map<String, Object> cache;
	@Override
	public void onCreate() {
		super.onCreate();
		cache = new HashMap<String, Object>();
	}
    private IService.Stub binder = new IService.Stub() {
		@Override
		public String getData(String param) throws RemoteException {
			// Returns the toString text of any stored value, so a key holding a list also gives a
			// string; a missing key gives null.
			Object value = cache.get(param);
			return value == null ? null : value.toString();
		}
		
		@Override
		public void putString(String db_key, String value) throws RemoteException {
			cache.put(db_key, value);
		}
		
		@Override
		public void remove(String db_key) throws RemoteException {
			cache.remove(db_key);
		}
		
		@Override
		public void putNetDays(String db_key,
				List<NetDay> netDays) throws RemoteException {
			Logger.e("service put netDays");
			// Replaces any earlier value under the same key, whatever its type.
			cache.put(db_key, netDays);
			Logger.e("service put end");

		}
		
		@Override
		public List<NetDay> getNetDays(String db_key)
				throws RemoteException {
			// Unchecked cast; a missing key returns null.
			return (List<NetDay>) cache.get(db_key);
		}
		
		@Override
		public void putNetUser(String db_key, NetUser netUser)
				throws RemoteException {
			cache.put(db_key, netUser);
		}
		
		@Override
		public List<NetTrack> getNetTracks(String db_key) throws RemoteException {
			return (List<NetTrack>) cache.get(db_key);
		}
		
		@Override
		public void putNetTracks(String db_key, List<NetTrack> netTracks)
				throws RemoteException {
			cache.put(db_key, netTracks);			
		}
		
		@Override
		public List<Track> getTracks(String db_key) throws RemoteException {
			return (List<Track>) cache.get(db_key);
		}
		
		@Override
		public void putTracks(String db_key, List<Track> tracks)
				throws RemoteException {
			cache.put(db_key, tracks);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets this same binder, so all clients read and write one shared map.
		return binder;
	}
	
	/**
	 * Same effect as the binder's remove, but only reachable by code holding this service object
	 * directly.
	 */
	public void removeData(String key) {
		cache.remove(key);
	}
}
