/*
 * Lazily created singleton that publishes new search text to SearchObservable.
 */
package com.oblarel.observer.helper;

import com.oblarel.observer.observable.SearchObservable;

public class SearchObserverHelper {
    static private SearchObserverHelper instance = null;

    private SearchObserverHelper() {

    }

    static public synchronized SearchObserverHelper getInstance() {
        if (instance == null) {
            instance = new SearchObserverHelper();
        }
        return instance;
    }

    public void addSearchText(String newText) {
        // Forces the notification, so entering the same text again still reaches every observer.
        SearchObservable.getInstance().setDataAndForceNotify(newText);
    }
}
