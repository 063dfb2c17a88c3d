package com.oblarel.net;

/**
 * Ignores every callback; pass it where a listener is required but nothing should happen.
 */
public class EmptyListener implements HttpTask.EventListener {

	@Override
	public void onStart(int requestType) {

	}

	@Override
	public void onReturnValues(String requestUrl, int type, int requestType) {

	}

	@Override
	public void onReturnBytes(byte[] bytes, int type, int requestType) {

	}

}
