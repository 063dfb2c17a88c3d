/*
 * Stand-in for the Sina Weibo SDK's WeiboException: a failed authorization or API request; the
 * message carries the reason.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
