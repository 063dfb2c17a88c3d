/*
 * Stand-in for the Sina Weibo share API's BaseMediaObject: the common type of the text, image and
 * web page objects a Weibo message carries.
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
