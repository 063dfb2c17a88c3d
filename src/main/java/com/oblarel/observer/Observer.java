/*
 * Callback that receives a changed value along with a class that tells the observer how to read
 * it.
 */
package com.oblarel.observer;

public interface Observer {
	public void onChanged(Class<?> type, Object data);
}
