/*
 * Builds a PUT request whose body comes from exactly one source: a NameValuePair list, a form map,
 * a string, a byte array or a file. prepare calls createBody first, which validates and builds the
 * body, then createRequest, which attaches it. Any count of sources other than one makes
 * createBody throw IllegalArgumentException before a request exists, so nothing is sent. Default
 * media types match those of OkHttpPostRequest.
 */
package com.oblarel.net.okhttp;

import android.text.TextUtils;

import com.oblarel.net.apache.NameValuePair;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpPutRequest extends OkHttpRequest {

    private static final MediaType markdownMediaType = MediaType.parse("text/x-markdown; charset=utf-8");
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType binaryMediaType = MediaType.parse("application/octet-stream;charset=utf-8");

    private String content;
    private byte[] bytes;
    private File file;
    private MediaType mediaType;

    /**
     * 1 form map, 2 string, 3 bytes, 4 file, 5 NameValuePair list, set by resolveBodyType.
     */
    private int bodyType = 0;
    private List<NameValuePair> nameValuePairs;

    protected OkHttpPutRequest(OkHttpClientManager manager, String url, String tag,
                                List<NameValuePair> nameValuePairs,
                                Map<String, String> params, Map<String, String> headers, MediaType mediaType,
                                String content, byte[] bytes, File file) {
        super(manager, url, tag, params, headers);
        this.mediaType = mediaType;
        this.content = content;
        this.bytes = bytes;
        this.file = file;
        this.nameValuePairs = nameValuePairs;
    }

    /**
     * Picks the body source; exactly one of them must be set.
     */
    protected void resolveBodyType() {
        // num counts the sources that are set; an empty list or map does not count, but an empty
        // string does. Example: formParams with one entry plus content "" gives 2 and throws.
        int num = 0;
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            bodyType = 5;
            num++;
        }
        if (formParams != null && !formParams.isEmpty()) {
            bodyType = 1;
            num++;
        }
        if (content != null) {
            bodyType = 2;
            num++;
        }
        if (bytes != null) {
            bodyType = 3;
            num++;
        }
        if (this.file != null) {
            bodyType = 4;
            num++;
        }
        if (num <= 0 || num > 1) {
            throw new IllegalArgumentException("the nameValuePairs , params , content , file , bytes must has one " +
                    "and only one .");
        }
    }

    @Override
    protected Request createRequest() {
        // An empty URL throws here rather than silently dropping the request.
        if (TextUtils.isEmpty(this.url)) {
            throw new IllegalArgumentException("url can not be empty!");
        }
        Request.Builder builder = new Request.Builder();
        addHeaders(builder, headers);
        // body is the field filled by createBody in prepare, so this must run after it.
        builder.url(this.url).tag(this.tag).put(body);
        return builder.build();
    }

    @Override
    protected RequestBody createBody() {
        RequestBody body = null;
        resolveBodyType();
        switch (bodyType) {
            case 1:
                FormBody.Builder formBody = new FormBody.Builder();
                addFormParams(formBody, formParams);
                body = formBody.build();
                break;
            case 2:
                body = RequestBody.create(mediaType != null ? mediaType : jsonMediaType, content);
                break;
            case 3:
                body = RequestBody.create(mediaType != null ? mediaType : binaryMediaType, bytes);
                break;
            case 4:
                body = RequestBody.create(mediaType != null ? mediaType : binaryMediaType, this.file);
                break;
            case 5:
                FormBody.Builder builder = new FormBody.Builder();
                addNameValuePairs(builder, nameValuePairs);
                body = builder.build();
                break;
            default:
                body = RequestBody.create(mediaType != null ? mediaType : markdownMediaType, "body");
                break;
        }
        return body;
    }

    private void addFormParams(FormBody.Builder builder, Map<String, String> params) {
        if (builder == null) {
            throw new IllegalArgumentException("builder can not be null .");
        }
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Each map entry becomes one form field; a null value makes FormBody.Builder.add
                // throw.
                builder.add(key, params.get(key));
            }
        }
    }

    private void addNameValuePairs(FormBody.Builder builder, List<NameValuePair> params) {
        if (builder == null) {
            throw new IllegalArgumentException("builder can not be null .");
        }
        if (params != null && !params.isEmpty()) {
            for (NameValuePair nameValuePair : params) {
                // Every pair is added, including empty values, unlike the POST version which skips
                // them; a null value throws.
                builder.add(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
    }
}
