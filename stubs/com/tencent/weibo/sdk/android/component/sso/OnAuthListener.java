/*
 * Stand-in for the Tencent Weibo SSO SDK's OnAuthListener: the outcome of a sign-in.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {

    /** The Tencent Weibo client is not installed. */
    void onWeiBoNotInstalled();

    /** The installed Tencent Weibo client is too old for single sign-on. */
    void onWeiboVersionMisMatch();

    void onAuthFail(int result, String message);

    void onAuthPassed(String name, WeiboToken token);
}
