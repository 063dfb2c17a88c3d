/*
 * Keeps one shared instance, created lazily inside the synchronized getInstance, and hands each
 * published keyword to observers tagged with String.class.
 */
package com.oblarel.observer.observable;

import com.oblarel.observer.Observer;

/**
 * Publishes each keyword searched for destinations, for the destination search history.
 */
public class SearchProductObservable extends BaseObservable<String> {
	private static SearchProductObservable instance = null;

	/**
	 * Synchronized so two threads asking at once for the first time cannot create two instances.
	 */
	synchronized public static SearchProductObservable getInstance() {
		if (instance == null) {
			instance = new SearchProductObservable();
		}
		return instance;
	}

	private SearchProductObservable() {

	}

	@Override
	protected void dispatchToObserver(Observer observer, String data) {
		observer.onChanged(String.class, data);
	}
}
