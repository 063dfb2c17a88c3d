/*
 * Builds a GET request from the URL, the optional header map and a list of query pairs, tagged so
 * it can be cancelled.
 */
package com.oblarel.net.okhttp;

import android.text.TextUtils;

import com.oblarel.net.apache.NameValuePair;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpGetRequest extends OkHttpRequest {

    private List<NameValuePair> params;

    protected OkHttpGetRequest(OkHttpClientManager manager, String url, String tag,
                               List<NameValuePair> params, Map<String, String> formParams, Map<String, String> headers) {
        super(manager, url, tag, formParams, headers);
        this.params = params;
    }

    @Override
    protected Request createRequest() {
        Request request = null;
        // An empty URL or the text "null" gives no request, so nothing is sent.
        if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase("null")) {
            Request.Builder builder = new Request.Builder();
            addHeaders(builder, headers);
            // HttpUrl.get throws IllegalArgumentException when the text is not a well-formed http
            // or https URL. setQueryParameter replaces any same-named parameter already present,
            // so a later pair with the same name overrides an earlier one; pairs with an empty or
            // null value are left out.
            HttpUrl.Builder httpUrlBuilder = HttpUrl.get(url).newBuilder();
            if (params != null && params.size() > 0) {
                for (NameValuePair nameValuePair : params) {
                    if (!TextUtils.isEmpty(nameValuePair.getValue())) {
                        httpUrlBuilder.setQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
                    }
                }
            }
            builder.url(httpUrlBuilder.build()).tag(this.tag);
            request = builder.build();
        }
        return request;
    }

    @Override
    protected RequestBody createBody() {
        return null;
    }
}
