/*
 * Stand-in for the Sina Weibo share API's WeiboMessage: a message with a single media object, for
 * Weibo clients too old for multi-part messages.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {

    public BaseMediaObject mediaObject;
}
