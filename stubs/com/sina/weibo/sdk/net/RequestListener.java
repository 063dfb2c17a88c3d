/*
 * Stand-in for the Sina Weibo SDK's RequestListener: the outcome of an open API request, the
 * response text or the failure.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException exception);
}
