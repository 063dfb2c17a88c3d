/*
 * Stand-in for the Sina Weibo share API's BaseRequest: a request sent to the Weibo client,
 * identified by its transaction.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

    public String transaction;
}
