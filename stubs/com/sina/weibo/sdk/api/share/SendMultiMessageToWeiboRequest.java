/*
 * Stand-in for the Sina Weibo share API's SendMultiMessageToWeiboRequest: shares a multi-part
 * message.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {

    public WeiboMultiMessage multiMessage;
}
