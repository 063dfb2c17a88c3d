package com.oblarel.observer.observable;

import com.oblarel.observer.Observer;

/**
 * Publishes each keyword searched from the home search, for the search history.
 */
public class SearchObservable extends BaseObservable<String> {
	private static SearchObservable instance = null;

	synchronized public static SearchObservable getInstance() {
		if (instance == null) {
			instance = new SearchObservable();
		}
		return instance;
	}

	private SearchObservable() {

	}

	@Override
	protected void dispatchToObserver(Observer observer, String data) {
		observer.onChanged(String.class, data);
	}
}
