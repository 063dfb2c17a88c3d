package com.oblarel.net.okhttp;

import com.oblarel.net.HttpTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads through the shared client and hands the raw body stream to an EventListenerV2 (a
 * plain listener gets the body as bytes), optionally resuming from offset.
 */
public class OkHttpDownloadFileRequest extends OkHttpGetRequest {

    private OkHttpClient client;
    private long offset;

    protected OkHttpDownloadFileRequest(OkHttpClientManager manager, String url, String tag,
                                        Map<String, String> params, Map<String, String> headers, long offset) {
        super(manager, url, tag, null, params, headers);
        this.client = manager.getClient();
        this.offset = offset;
    }

    @Override
    public void execute(final HttpTask.EventListener listener, final int code) {
        prepare();
        if (request != null) {
            // The client's interceptor list cannot be changed, so the range interceptor goes on a
            // derived client that shares the pool, dispatcher and other interceptors.
            OkHttpClient downloadClient = client.newBuilder()
                    .addInterceptor(new DownloadIterceptor(offset))
                    .build();
            downloadClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // As on any failed request, the listener gets status 0 and no body.
                    if (listener instanceof HttpTask.EventListenerV2) {
                        ((HttpTask.EventListenerV2) listener).onReturnStream(null, code, 0);
                    } else {
                        listener.onReturnBytes(null, code, 0);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // onStart fires only once a response has arrived.
                    listener.onStart(code);
                    HttpTask.EventListenerV2 tmpListener = null;
                    if (listener instanceof HttpTask.EventListenerV2) {
                        tmpListener = (HttpTask.EventListenerV2) listener;
                    }
                    InputStream in = response.body().byteStream();
                    if (tmpListener != null) {
                        tmpListener.onReturnStream(in, code, response.code());
                    } else {
                        listener.onReturnBytes(response.body().bytes(), code, response.code());
                    }
                    // The stream is closed as soon as the listener returns, so the listener must
                    // finish reading before returning.
                    in.close();
                }
            });
        }
    }

    /**
     * Re-requests from the given offset with a Range header when the full content is longer than it.
     */
    public class DownloadIterceptor implements Interceptor {

        private long offset;

        public DownloadIterceptor(long offset) {
            this.offset = offset;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The first request always goes out in full. A second request with a Range header
            // follows only when offset > 0 and the reported length exceeds offset.
            Response originalResponse = chain.proceed(request);
            long contentLength = originalResponse.body().contentLength();
            if (offset > 0 && contentLength > 0 && contentLength > offset) {
                // Example: offset 1000 with length 5000 asks for "bytes=1000-". A length of 1000
                // or less keeps the first response.
                request = request.newBuilder().header("Range", "bytes=" + offset + "-").build();
                originalResponse.close();
                return chain.proceed(request);
            }
            return originalResponse;
        }
    }
}
