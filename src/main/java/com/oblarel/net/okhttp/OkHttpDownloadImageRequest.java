/*
 * Downloads a resource through the shared client into memory, reporting percentage progress when
 * the listener is also a HttpTask.ProgressListener, and hands the complete bytes to onReturnBytes.
 * The call is enqueued, so the callbacks run on an OkHttp worker thread.
 */
package com.oblarel.net.okhttp;

import com.oblarel.net.HttpTask;
import com.oblarel.net.apache.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpDownloadImageRequest extends OkHttpGetRequest {

    private OkHttpClient client;

    protected OkHttpDownloadImageRequest(OkHttpClientManager manager, String url, String tag,
                                         Map<String, String> params, Map<String, String> headers) {
        super(manager, url, tag, null, params, headers);
        this.client = manager.getClient();
    }

    @Override
    public void execute(final HttpTask.EventListener listener, final int code) {
        prepare();
        if (request != null) {
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // As on any failed request, the listener gets status 0 and no body.
                    listener.onReturnBytes(null, code, 0);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reads 1024 bytes at a time into buffer until end of stream, then delivers
                    // the whole array with the HTTP status.
                    InputStream in = response.body().byteStream();
                    if (in != null) {
                        long total = response.body().contentLength();
                        byte[] buf = new byte[1024];
                        ByteArrayBuffer buffer = new ByteArrayBuffer(buf.length);
                        int progress = 0;
                        HttpTask.ProgressListener tmpListener = null;
                        if (listener instanceof HttpTask.ProgressListener) {
                            tmpListener = (HttpTask.ProgressListener) listener;
                        }
                        int len;
                        try {
                            while ((len = in.read(buf)) != -1) {
                                buffer.append(buf, 0, len);
                                progress += len;
                                // Content length is -1 when the server does not send it, so no
                                // progress is reported then. Example: 512 of 2048 bytes read gives
                                // 25.
                                if (total > 0) {
                                    // The division is done in double so small counts don't
                                    // truncate to 0 before scaling; the cast drops the fraction,
                                    // so 1000 of 3000 reports 33.
                                    int tmp = (int) (((double) progress / (double) total) * 100);
                                    if (tmpListener != null) {
                                        tmpListener.onProgress(tmp, code);
                                    }
                                }
                            }
                            listener.onReturnBytes(buffer.toByteArray(), code, response.code());
                        } finally {
                            in.close();
                        }
                    }
                }
            });
        }
    }
}
