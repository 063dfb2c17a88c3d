/*
 * Stand-in for the Sina Weibo share API's IWeiboShareAPI, the handle for sharing through the
 * Weibo client.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    /** Registers the app with the Weibo client; true when a client took the registration. */
    boolean registerApp();

    /** The share API level of the installed Weibo client, or -1 when none is installed. */
    int getWeiboAppSupportAPI();

    /** Hands a share request to the Weibo client; true when a client took it. */
    boolean sendRequest(Activity activity, BaseRequest request);

    /** Passes the Weibo client's answer carried by the intent to the handler; true when there was one. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
