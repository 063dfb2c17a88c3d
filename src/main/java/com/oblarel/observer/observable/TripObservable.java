/*
 * Shares one lazily created instance through the synchronized getInstance and passes each
 * published trip list to its observers.
 */
package com.oblarel.observer.observable;

import com.oblarel.net.bean.NetTrip;
import com.oblarel.observer.Observer;

import java.util.List;

/**
 * Publishes the user's trip list whenever it has been loaded.
 */
public class TripObservable extends BaseObservable<List<NetTrip>> {
	private static TripObservable instance = null;

	synchronized public static TripObservable getInstance() {
		if (instance == null) {
			instance = new TripObservable();
		}
		return instance;
	}

	private TripObservable() {

	}

	@Override
	protected void dispatchToObserver(Observer observer, List<NetTrip> data) {
		// The tag is the raw List.class, since the NetTrip element type is erased at runtime, so
		// observers see only that a List arrived.
		observer.onChanged(List.class, data);
	}
}
