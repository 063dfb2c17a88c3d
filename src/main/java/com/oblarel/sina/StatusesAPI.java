package com.oblarel.sina;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * The Weibo statuses API: posting a status with a picture for users without the Weibo client.
 */
public class StatusesAPI extends AbsOpenAPI {

    private static final String URL_UPLOAD = "https://api.weibo.com/2/statuses/upload.json";

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * Posts content with bitmap; lat and lon place the status when they are not empty.
     */
    public void upload(String content, Bitmap bitmap, String lat, String lon,
                       RequestListener listener) {
        WeiboParameters params = new WeiboParameters(appKey);
        params.put("status", content);
        params.put("pic", bitmap);
        if (!TextUtils.isEmpty(lat)) {
            params.put("lat", lat);
        }
        if (!TextUtils.isEmpty(lon)) {
            params.put("long", lon);
        }
        request(URL_UPLOAD, params, "POST", listener);
    }
}
