/*
 * Stand-in for the Tencent Weibo SSO SDK's WeiboToken: the credentials a sign-in gives. Field
 * names are those the app reads.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

    public String a;
    public String b;
    public String d;
}
