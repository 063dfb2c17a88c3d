/*
 * Stand-in for the Sina Weibo share API's SendMessageToWeiboRequest: shares a single-part message.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

    public WeiboMessage message;
}
