/*
 * Builds a POST request whose body comes from one of five sources: form pairs from a NameValuePair
 * list, a form map, a string, a byte array or a file. The base prepare calls createBody first,
 * which chooses the source and builds the body, and then createRequest, which attaches that stored
 * body, so this order must hold. When no source is set, the literal text "body" is posted.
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

public class OkHttpPostRequest extends OkHttpRequest {

    /**
     * Default media types used when no mediaType is given: markdown for the no-source case, JSON
     * for string content, octet-stream for bytes and files.
     */
    private static final MediaType markdownMediaType = MediaType.parse("text/x-markdown; charset=utf-8");
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType binaryMediaType = MediaType.parse("application/octet-stream;charset=utf-8");

    private String content;
    private byte[] bytes;
    private File file;
    private MediaType mediaType;


    /**
     * 0 means no source; 1 form map, 2 string, 3 bytes, 4 file, 5 NameValuePair list.
     */
    private int bodyType = 0;
    private List<NameValuePair> nameValuePairs;

    protected OkHttpPostRequest(OkHttpClientManager manager, String url, String tag,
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
     * Picks the body source; when several are set, the last one checked wins.
     */
    protected void resolveBodyType() {
        // Priority from highest is file, bytes, content, formParams, nameValuePairs. Example:
        // content and file both set gives 4, so the file is sent and the string dropped. Empty
        // collections count as unset, but an empty string content does not.
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            bodyType = 5;
        }
        if (formParams != null && !formParams.isEmpty()) {
            bodyType = 1;
        }
        if (content != null) {
            bodyType = 2;
        }
        if (bytes != null) {
            bodyType = 3;
        }
        if (file != null) {
            bodyType = 4;
        }
    }

    @Override
    protected Request createRequest() {
        if (TextUtils.isEmpty(this.url)) {
            // An empty URL throws here instead of giving a null request as GET and DELETE do; a
            // malformed URL makes builder.url throw too.
            throw new IllegalArgumentException("url can not be empty!");
        }
        Request.Builder builder = new Request.Builder();
        addHeaders(builder, headers);
        // body is the field set by createBody during prepare; OkHttp's post throws on a null body,
        // so this must run after createBody.
        builder.url(this.url).tag(this.tag).post(body);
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
                // With no source, the text "body" is sent under the markdown type unless mediaType
                // overrides it.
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
                // FormBody encodes each name and value; a null value in the map makes add throw.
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
                // Pairs with an empty or null value are skipped, matching the query handling in
                // OkHttpGetRequest.
                if (!TextUtils.isEmpty(nameValuePair.getValue()))
                    builder.add(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
    }
}
