/*
 * Stand-in for the Sina Weibo share API's WeiboMultiMessage: a message with text, a picture and
 * a link card.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
