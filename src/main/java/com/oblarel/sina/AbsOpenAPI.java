package com.oblarel.sina;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.LogUtil;

/**
 * 该类是 OpenAPI 的抽象基类，主要的目的是供其它的 API 扩展使用。
 * 
 */
public abstract class AbsOpenAPI {
    private static final String TAG = AbsOpenAPI.class.getName();

    /**
     * 接口请求时需要的 Context 对象。
     */
    protected Context context;

    /**
     * 微博 API 需要的 App Key 。
     */
    protected String appKey;

    /**
     * 微博 API 需要的 Token 信息。
     */
    protected Oauth2AccessToken accessToken;

    /**
     * 构造函数。
     * 
     * @param context     请求接口时需要的 Context 对象
     * @param appKey      微博的 App Key
     * @param accessToken Token 的相关信息
     * @see {@link Context}
     * @see {@link Oauth2AccessToken}
     */
    public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * 发起异步请求的基类方法。
     * 
     * @param url      请求的接口地址
     * @param params   请求的参数
     * @param httpMethod http 请求的方法名称
     * @param listener 异步请求的回调接口
     * @see {@link AsyncWeiboRunner}
     * @see {@link RequestListener}
     */
    protected void request(String url, WeiboParameters params, String httpMethod,
                           RequestListener listener) {
        if (null == accessToken || TextUtils.isEmpty(url) || null == params
                || TextUtils.isEmpty(httpMethod) || null == listener) {
            LogUtil.e(TAG, "Argument error!");
            return;
        }

        params.put("access_token", accessToken.getToken());

        new AsyncWeiboRunner(context).requestAsync(url, params, httpMethod, listener);
    }

}
