package com.oblarel.observer.observable;

import com.oblarel.net.bean.NetLikesPhotos;
import com.oblarel.observer.Observer;

/**
 * Publishes the photo list a photo page has loaded, so the photo viewer opened from it can follow.
 */
public class NetPhotosObservable extends BaseObservable<NetLikesPhotos> {
	private static NetPhotosObservable instance = null;

	synchronized public static NetPhotosObservable getInstance() {
		if (instance == null) {
			instance = new NetPhotosObservable();
		}
		return instance;
	}

	private NetPhotosObservable() {

	}

	@Override
	protected void dispatchToObserver(Observer observer, NetLikesPhotos data) {
		observer.onChanged(NetLikesPhotos.class, data);
	}
}
