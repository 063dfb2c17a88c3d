package com.oblarel.net;

import java.io.InputStream;

/**
 * Callback types for the app's HTTP requests. The requests run through OkHttpRequest and
 * OkHttpClientManager, which call these listeners on an OkHttp worker thread, so listeners hand
 * UI work to the main thread themselves. requestCode is the caller's own code passed in with the
 * request; statusCode is the HTTP status, or 0 when the request failed without a response.
 */
public final class HttpTask {

    private HttpTask() {
    }

    public interface EventListener {

        void onStart(int requestCode);

        /**
         * The response body as text. On a failed request values is the request URL and
         * statusCode is 0.
         */
        void onReturnValues(String values, int requestCode, int statusCode);

        /**
         * The whole response body as bytes, used by image downloads.
         */
        void onReturnBytes(byte[] bytes, int requestCode, int statusCode);
    }

    /**
     * A listener that is also told how far a transfer has got, in percent.
     */
    public interface ProgressListener extends EventListener {

        void onProgress(int progress, int requestCode);
    }

    /**
     * A listener for file downloads, which receive the response body as a stream. The stream is
     * closed as soon as onReturnStream returns; a failed request hands it a null stream.
     */
    public static abstract class EventListenerV2 implements ProgressListener {

        public abstract void onReturnStream(InputStream in, int requestCode, int statusCode);

        @Override
        public void onProgress(int progress, int requestCode) {
        }

        public void onReturnStatus(int requestCode, int statusCode) {
        }
    }
}
