package com.oblarel.view;

import android.support.annotation.NonNull;

/**
 * Answer of a model request. requestType is the code the request was sent with, so one callback can
 * serve several requests.
 */
public interface ModelDataCallback<T> {

    /**
     * fromCache is true when the data comes from the last stored answer instead of the server.
     */
    void onSuccess(@NonNull T data, int requestType, boolean fromCache);

    /**
     * statusCode tells the kind of failure, serverCode the error code the server sent (or -1).
     */
    void onFailure(int statusCode, String message, int requestType, int serverCode);
}
