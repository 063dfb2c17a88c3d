/*
 * Stand-in for the Sina Weibo share API's IWeiboHandler: what receives the Weibo client's answers.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
