/*
 * Builds a DELETE request carrying only the URL and tag, with no body; sending goes through the
 * base class execute.
 */
package com.oblarel.net.okhttp;

import android.text.TextUtils;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpDeleteRequest extends OkHttpRequest {
    protected OkHttpDeleteRequest(OkHttpClientManager manager, String url, String tag,
                                  Map<String, String> params, Map<String, String> headers) {
        super(manager, url, tag, params, headers);
    }

    @Override
    protected Request createRequest() {
        Request request = null;
        // An empty URL or the text "null" in any letter case gives a null request, and
        // OkHttpRequest.execute then sends nothing and calls no listener.
        if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("null")) {
            Request.Builder builder = new Request.Builder();
            builder.url(this.url).delete().tag(this.tag);
            request = builder.build();
        }
        return request;
    }

    @Override
    protected RequestBody createBody() {
        return null;
    }
}
