/*
 * Holds one value of type T and a list of observers, and delivers the value to each observer on
 * the UI thread through the subclass's dispatchToObserver. setData notifies only when the new
 * value differs by equals, while setDataAndForceNotify always notifies.
 */
package com.oblarel.observer.observable;

import com.oblarel.CrashApplication;
import com.oblarel.observer.Observer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseObservable<T> {
	protected List<Observer> observers = new ArrayList<Observer>();

	public void registerObserver(Observer observer) {
		if (observer == null) {
			throw new NullPointerException("观察者不能为空");
		}
		// Duplicates are ignored, so an observer registered twice is notified once.
		synchronized (this) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	public synchronized void removeObserver(Observer observer) {
		observers.remove(observer);
	}

	protected T data;

	public void dispatchData() {
		CrashApplication.getInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Observer[] observersArray;
				// The list is copied under the lock, so observers can register or unregister
				// during dispatch without disturbing the loop.
				synchronized (BaseObservable.this) {
					observersArray = new Observer[observers.size()];
					observers.toArray(observersArray);
				}
				if (observersArray != null) {
					for (Observer observer : observersArray) {
						// data is read when the runnable runs, not when dispatchData was called.
						BaseObservable.this.dispatchToObserver(observer, data);
					}
				}
			}
		});

	}

	public synchronized void setData(T newData) {
		if (data == null) {
			this.data = newData;
			dispatchData();
		} else {
			if (!data.equals(newData)) {
				this.data = newData;
				dispatchData();
			}
		}

	}

	public synchronized void setDataAndForceNotify(T newData) {
		this.data = newData;
		dispatchData();
	}

	protected abstract void dispatchToObserver(Observer observer, T data);
}
