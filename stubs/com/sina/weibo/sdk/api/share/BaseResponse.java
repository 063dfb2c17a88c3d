/*
 * Stand-in for the Sina Weibo share API's BaseResponse: the Weibo client's answer to a share,
 * errCode 0 for success, 1 for cancel, 2 for failure.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;
}
