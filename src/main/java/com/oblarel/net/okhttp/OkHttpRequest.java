/*
 * Base for the request types: it keeps the URL, tag, form map and headers, and its execute runs
 * prepare (createBody, then createRequest) and hands the built request to OkHttpClientManager,
 * which enqueues it on the shared client. The nested Builder picks a subclass from an integer
 * method code and fills in the shared manager when none is set. A subclass returns a null request
 * to mean nothing should be sent, and the download subclasses override execute to use their own
 * callbacks.
 */
package com.oblarel.net.okhttp;

import android.util.Pair;

import com.oblarel.net.HttpTask;
import com.oblarel.net.apache.NameValuePair;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class OkHttpRequest {

    private OkHttpClientManager manager;
    protected String url;
    protected String tag;
    protected Map<String, String> formParams;
    protected Map<String, String> headers;

    protected RequestBody body;
    protected Request request;

    protected OkHttpRequest(OkHttpClientManager manager, String url, String tag,
                            Map<String, String> formParams, Map<String, String> headers) {
        this.manager = manager;
        this.url = url;
        this.tag = tag;
        this.formParams = formParams;
        this.headers = headers;
    }

    /**
     * The body is built first because the POST and PUT createRequest read the body field.
     */
    protected void prepare() {
        body = createBody();
        request = createRequest();
    }

    public void execute(HttpTask.EventListener listener, int code) {
        prepare();
        // A null request, from an empty or "null" URL in GET and DELETE, is dropped without
        // calling the listener.
        if (request != null) {
            manager.execute(request, listener, code);
        }
    }

    /**
     * When the map has entries, builder.headers replaces any headers already on the builder, so
     * this must run before other headers are added. Headers.Builder.add throws on a null value or
     * on characters not allowed in a header.
     */
    protected void addHeaders(Request.Builder builder, Map<String, String> params) {
        if (builder == null) {
            throw new IllegalArgumentException("builder can not be empty!");
        }
        Headers.Builder headersBuilder = new Headers.Builder();
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                headersBuilder.add(key, params.get(key));
            }
            builder.headers(headersBuilder.build());
        }
    }


    protected abstract Request createRequest();

    protected abstract RequestBody createBody();

    public interface OkHttpRequestBuilder<T> {

    }


    public final static class Builder implements OkHttpRequestBuilder<OkHttpRequest> {

        private OkHttpClientManager manager;
        private String url;
        private String tag;
        /**
         * Method codes: 1 GET (the default), 2 POST, 3 DELETE, 4 PUT, 5 image download, 6 file
         * download with offset, 7 upload; any other value makes build return null.
         */
        private int method = 1;
        private Map<String, String> formParams;
        private Map<String, String> headers;
        private List<NameValuePair> params;
        private List<NameValuePair> uploadParams;
        private Pair<String, File>[] files;

        private MediaType mediaType;
        private String content;
        private byte[] bytes;
        private File file;
        private long offset;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setParams(List<NameValuePair> params) {
            this.params = params;
            return this;
        }

        public Builder setUploadParams(List<NameValuePair> params) {
            this.uploadParams = params;
            return this;
        }

        public Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Each call builds a new request from the current fields; the same params list serves as
         * query pairs for GET and as form pairs for POST and PUT.
         */
        public OkHttpRequest build() {
            if (manager == null) {
                manager = OkHttpClientManager.getInstance();
            }
            OkHttpRequest request = null;
            if (method == 1) {
                request = new OkHttpGetRequest(manager, url, tag, params, formParams, headers);
            } else if (method == 2) {
                request = new OkHttpPostRequest(manager, url, tag, params, formParams, headers, mediaType, content,
                        bytes, file);
            } else if(method == 4){
                request = new OkHttpPutRequest(manager, url, tag, params, formParams, headers, mediaType, content,
                        bytes, file);
            } else if (method == 3) {
                request = new OkHttpDeleteRequest(manager, url, tag, formParams, headers);
            } else if (method == 6) {
                request = new OkHttpDownloadFileRequest(manager, url, tag, formParams, headers, offset);
            } else if (method == 5) {
                request = new OkHttpDownloadImageRequest(manager, url, tag, formParams, headers);
            } else if (method == 7) {
                // Method 7 passes params, uploadParams and files to OkHttpUploadRequest.
                request = new OkHttpUploadRequest(manager, url, tag, params, uploadParams, formParams, headers, files);
            }
            return request;

        }

    }


}
