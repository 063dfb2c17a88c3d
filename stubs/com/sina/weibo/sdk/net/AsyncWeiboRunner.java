/*
 * Stand-in for the Sina Weibo SDK's AsyncWeiboRunner, which sends open API requests. The Weibo
 * open API is not rebuilt: every request fails at once through the listener.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

    private final Context context;

    public AsyncWeiboRunner(Context context) {
        this.context = context;
    }

    public void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        listener.onWeiboException(new WeiboException("Weibo open API is not available: " + url));
    }
}
