/*
 * Builds a multipart POST from four sources, in this order: text params, formParams, file paths in
 * uploadParams, and File pairs in files. execute stores the listener and code before handing off
 * to the superclass, and createBody reads them to decide whether to wrap the body in
 * ProgressRequestBody. createRequest then sets headers, url, tag and the inherited body. The
 * progress wrapper counts the bytes passing through to the network sink and turns them into
 * percents of the body's total length.
 */
package com.oblarel.net.okhttp;

import android.text.TextUtils;
import android.util.Pair;

import com.oblarel.net.HttpTask;
import com.oblarel.net.apache.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * POSTs a multipart form: the string params as text parts and every upload param as a file part,
 * whose value is the path of the local file to send. A listener that is a ProgressListener is
 * told the percent of the body written so far.
 */
public class OkHttpUploadRequest extends OkHttpRequest {

    /**
     * The fallback type for a file whose name gives no guessed content type.
     */
    private static final MediaType binaryMediaType = MediaType.parse("application/octet-stream");

    private List<NameValuePair> params;
    private List<NameValuePair> uploadParams;
    private Pair<String, File>[] files;

    /**
     * Read by createBody, so the body is wrapped for progress only if this is already set when
     * createBody runs.
     */
    private HttpTask.EventListener listener;
    private int code;

    protected OkHttpUploadRequest(OkHttpClientManager manager, String url, String tag,
                                  List<NameValuePair> params, List<NameValuePair> uploadParams,
                                  Map<String, String> formParams, Map<String, String> headers,
                                  Pair<String, File>[] files) {
        super(manager, url, tag, formParams, headers);
        this.params = params;
        this.uploadParams = uploadParams;
        this.files = files;
    }

    @Override
    public void execute(HttpTask.EventListener listener, int code) {
        // Stored before super.execute so that listener and code are in place if the body is built
        // during that call.
        this.listener = listener;
        this.code = code;
        super.execute(listener, code);
    }

    @Override
    protected Request createRequest() {
        // A null or empty url fails here with IllegalArgumentException, before any request is
        // built.
        if (TextUtils.isEmpty(this.url)) {
            throw new IllegalArgumentException("url can not be empty!");
        }
        Request.Builder builder = new Request.Builder();
        addHeaders(builder, headers);
        // The request uses the inherited body field and does not call createBody itself.
        builder.url(this.url).tag(this.tag).post(body);
        return builder.build();
    }

    @Override
    protected RequestBody createBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (NameValuePair pair : params) {
                // Like the form POST, pairs with an empty or null value are left out.
                if (!TextUtils.isEmpty(pair.getValue())) {
                    builder.addFormDataPart(pair.getName(), pair.getValue());
                }
            }
        }
        // Unlike params, a formParams entry is dropped only when its value is null; an empty
        // string is still sent as an empty part.
        if (formParams != null) {
            for (String key : formParams.keySet()) {
                String value = formParams.get(key);
                if (value != null) {
                    builder.addFormDataPart(key, value);
                }
            }
        }
        // Each value is a local path turned into a File, and empty paths are skipped. The path is
        // not checked for existence, and OkHttp opens the file only when the body is written, so a
        // missing file fails then.
        if (uploadParams != null) {
            for (NameValuePair pair : uploadParams) {
                if (!TextUtils.isEmpty(pair.getValue())) {
                    addFile(builder, pair.getName(), new File(pair.getValue()));
                }
            }
        }
        if (files != null) {
            // A null pair or a pair with a null File is skipped; any other pair is added under its
            // first value as the part name.
            for (Pair<String, File> file : files) {
                if (file != null && file.second != null) {
                    addFile(builder, file.first, file.second);
                }
            }
        }
        RequestBody multipart = builder.build();
        // Only a ProgressListener gets updates; with any other listener, or none, the plain
        // multipart body is sent.
        if (listener instanceof HttpTask.ProgressListener) {
            return new ProgressRequestBody(multipart, (HttpTask.ProgressListener) listener, code);
        }
        return multipart;
    }

    private static void addFile(MultipartBody.Builder builder, String name, File file) {
        // The type is guessed from the file name, so "a.jpg" becomes image/jpeg, while a name with
        // an unknown or no extension gets octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MediaType mediaType = type != null ? MediaType.parse(type) : binaryMediaType;
        // The part's filename is the file's own name, without its directory.
        builder.addFormDataPart(name, file.getName(), RequestBody.create(mediaType, file));
    }

    /**
     * Passes the body through and reports each new whole percent written.
     */
    private static class ProgressRequestBody extends RequestBody {

        private final RequestBody delegate;
        private final HttpTask.ProgressListener listener;
        private final int code;

        ProgressRequestBody(RequestBody delegate, HttpTask.ProgressListener listener, int code) {
            this.delegate = delegate;
            this.listener = listener;
            this.code = code;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The delegate's length; when it is not positive, as with -1 for an unknown length, no
            // progress is reported at all.
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Bytes are counted only after the wrapped sink accepts them, so a write that
                    // throws adds nothing to the count.
                    super.write(source, byteCount);
                    written += byteCount;
                    if (total > 0) {
                        // Computed in long arithmetic before the cast. For example, 1010 of 2000
                        // bytes gives 101000 / 2000 = 50.
                        int percent = (int) (written * 100 / total);
                        // lastPercent starts at -1, so the first write reports even 0; after that,
                        // only a change of whole percent calls the listener.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent, code);
                        }
                    }
                }
            };
            // The delegate writes through this buffer, so the counting sink sees bytes as the
            // buffer flushes them.
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            // Without this flush the last buffered bytes never reach the counting sink or the real
            // sink, and the final percent, usually 100, is not reported.
            buffered.flush();
        }
    }
}
