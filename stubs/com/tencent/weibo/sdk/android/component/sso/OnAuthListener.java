/*
 * Stand-in for the Tencent Weibo SSO SDK's OnAuthListener: the outcome of a sign-in. Member names
 * are those the app overrides.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {

    /** The Tencent Weibo client is not installed. */
    void a();

    /** The installed Tencent Weibo client is too old for single sign-on. */
    void b();

    void onAuthFail(int result, String message);

    void onAuthPassed(String name, WeiboToken token);
}
