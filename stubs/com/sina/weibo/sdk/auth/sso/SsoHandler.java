/*
 * Stand-in for the Sina Weibo SDK's SsoHandler, which signs the user in through the Weibo client.
 * The sign-in service is not rebuilt: an authorization ends at once with an error, as where
 * neither the client nor the web sign-in is at hand, and no result is ever pending.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        listener.onWeiboException(new WeiboException("Weibo sign-in is not available on this device"));
    }

    /** Takes the activity result of a sign-in started by authorize; none is ever pending here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
