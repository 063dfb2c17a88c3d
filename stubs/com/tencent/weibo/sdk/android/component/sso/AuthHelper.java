/*
 * Stand-in for the Tencent Weibo SSO SDK's AuthHelper. Sign-in through the Tencent Weibo client
 * is not rebuilt: auth reports to the registered listener that the client is not installed.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {

    private static OnAuthListener listener;

    private AuthHelper() {
    }

    public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
        listener = authListener;
    }

    public static boolean auth(Context context, String extra) {
        if (listener != null) {
            listener.onWeiBoNotInstalled();
        }
        return false;
    }
}
