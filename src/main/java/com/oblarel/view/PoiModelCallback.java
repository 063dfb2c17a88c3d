package com.oblarel.view;

/**
 * Result of a POI request; requestType is the value the caller passed with the request.
 */
public interface PoiModelCallback<T> {
    void onSuccess(T result, int requestType);

    void onFailure(int errorCode, String errorMsg, int requestType);
}
