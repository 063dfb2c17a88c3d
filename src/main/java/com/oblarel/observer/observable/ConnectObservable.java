/*
 * Singleton observable for an Integer value that hands each observer the value tagged with
 * Integer.class.
 */
package com.oblarel.observer.observable;

import com.oblarel.observer.Observer;

public class ConnectObservable extends BaseObservable<Integer> {
	private static ConnectObservable instance = null;

	synchronized public static ConnectObservable getInstance() {
		if(instance == null) {
			instance = new ConnectObservable();
		}
		return instance;
	}

	private ConnectObservable() {

	}

	@Override
	protected void dispatchToObserver(Observer observer, Integer data) {
		observer.onChanged(Integer.class, data);
	}
}
