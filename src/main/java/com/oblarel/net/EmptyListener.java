/*
 * Listener whose three callbacks do nothing, for requests whose start and results need no
 * handling.
 */
package com.oblarel.net;

public class EmptyListener implements HttpTask.EventListener {

	@Override
	public void onStart(int requestCode) {

	}

	@Override
	public void onReturnValues(String values, int requestCode, int statusCode) {

	}

	@Override
	public void onReturnBytes(byte[] bytes, int requestCode, int statusCode) {

	}

}
