package com.oblarel.observer.observable;

import com.oblarel.observer.Observer;

/**
 * Publishes a trip's visibility after its settings change: true unless the trip is private.
 */
public class TripSettingObservable extends BaseObservable<Boolean> {
	private static TripSettingObservable instance = null;

	synchronized public static TripSettingObservable getInstance() {
		if (instance == null) {
			instance = new TripSettingObservable();
		}
		return instance;
	}

	private TripSettingObservable() {

	}

	@Override
	protected void dispatchToObserver(Observer observer, Boolean data) {
		observer.onChanged(Boolean.class, data);
	}
}
