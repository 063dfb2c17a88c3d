package com.oblarel.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.oblarel.bean.ShareData;
import com.oblarel.sina.StatusesAPI;
import com.oblarel.view.OblaRelShareActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class OblaRelShare {

    private static OblaRelShare sInstance;

    private IWXAPI wxApi;

    private SsoHandler ssoHandler;
    private IWeiboShareAPI weiboShareApi;
    private StatusesAPI statusesApi;
    private AuthInfo authInfo;

    private ShareData shareData;

    private OblaRelShare() {
    }

    public static OblaRelShare getInstance() {
        if (sInstance == null) {
            sInstance = new OblaRelShare();
        }
        return sInstance;
    }

    public void initWxSdk(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    public boolean isWxAppInstalled() {
        return wxApi.isWXAppInstalled();
    }

    private void sendWebpageToWx(int scene, String title, String desc, String url, Bitmap bitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        if (msg.title.getBytes().length >= 512) {
            msg.title = msg.title.substring(0, 170);
        }
        if (desc.getBytes().length < 1024) {
            msg.description = desc;
        } else {
            msg.description = desc.substring(0, 300);
        }
        Logger.e("description size:" + desc.getBytes().length);

        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 90, 90, true);
            byte[] datas = ImageUtility.bitmapToPngBytes(thumbBmp, true);
            if (datas.length < 32 * 1024) {
                msg.thumbData = datas;
            }
            Logger.e("thumbBmp size:" + datas.length);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    private void sendImageToWx(int scene, String path) {
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(path);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // no thumbnail is set for image messages

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("img");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    public void shareWebpageToWxTimeline(String title, String desc, String url, Bitmap bitmap) {
        sendWebpageToWx(SendMessageToWX.Req.WXSceneTimeline, title, desc, url, bitmap);
    }

    public void wxShareToFriendCircle(String path) {
        sendImageToWx(SendMessageToWX.Req.WXSceneTimeline, path);
    }

    public void shareWebpageToWxSession(String title, String desc, String url, Bitmap bitmap) {
        sendWebpageToWx(SendMessageToWX.Req.WXSceneSession, title, desc, url, bitmap);
    }

    private String createTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void initSianSdk(Activity activity) {
        authInfo = new AuthInfo(activity, "YOUR_SINA_APP_KEY", "http://app.example/accounts/sina_oauth2_callback/", null);
        ssoHandler = new SsoHandler(activity, authInfo);

        weiboShareApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_SINA_APP_KEY");
        weiboShareApi.registerApp();
    }

    public void initStatusesApi(Activity activity, Oauth2AccessToken accessToken) {
        statusesApi = new StatusesAPI(activity, "YOUR_SINA_APP_KEY", accessToken);
    }

    public IWeiboShareAPI getWeiboShareApi() {
        return weiboShareApi;
    }

    public SsoHandler getSsoHandler() {
        return ssoHandler;
    }

    public boolean isSinaWeiboInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasInstall = false;
        try {
            PackageInfo pi = pm.getPackageInfo("com.sina.weibo", PackageManager.GET_SERVICES);
            // compares the last character of the client's version name
            if (pi.versionName.charAt(pi.versionName.length() - 1) > '\u0003') {
                hasInstall = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hasInstall;
    }

    public void sinaAuthor(WeiboAuthListener listener) {
        ssoHandler.authorize(listener);
    }

    public void sinaStartShareActivity(Context context) {
        OblaRelShareActivity.launch(context);
    }

    public void sinaShare(Activity activity) {
        if (weiboShareApi.getWeiboAppSupportAPI() >= 10351) {
            shareMultiMessageToSina(activity);
        } else {
            shareTextToSina(activity);
        }
    }

    private void shareMultiMessageToSina(Activity activity) {
        if (shareData == null) {
            return;
        }

        String text = shareData.getTitle() + shareData.getContent();
        if (TextUtils.isEmpty(text)) {
            text = " ";
        }

        String url = shareData.getUrl();
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        textObject.text = text;
        weiboMessage.textObject = textObject;
        if (!TextUtils.isEmpty(shareData.getImagePath())) {
            weiboMessage.imageObject = createUrlImageObject(shareData.getImagePath());
        } else {
            weiboMessage.imageObject = createBitmapImageObject(shareData.getBitmap());
        }

        if (!TextUtils.isEmpty(url)) {
            weiboMessage.mediaObject = buildSimpleWebpageObject(url, shareData.getDefaultBitmap());
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.multiMessage = weiboMessage;
        request.transaction = String.valueOf(System.currentTimeMillis());
        weiboShareApi.sendRequest(activity, request);

        shareData = null;
    }

    private void shareTextToSina(Activity activity) {
        if (shareData != null) {
            String url = shareData.getUrl();
            String text = shareData.getTitle() + shareData.getContent() + url;
            if (TextUtils.isEmpty(text)) {
                text = " ";
            }

            WeiboMessage weiboMessage = new WeiboMessage();
            TextObject textObject = new TextObject();
            textObject.text = text;
            weiboMessage.mediaObject = textObject;

            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = weiboMessage;
            weiboShareApi.sendRequest(activity, request);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    private WebpageObject buildWebpageObject(String url, String title, String content, Bitmap bitmap) {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = String.valueOf(System.currentTimeMillis());
        mediaObject.title = "";
        mediaObject.description = "";

        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = url;
        mediaObject.defaultText = "";
        return mediaObject;
    }

    private WebpageObject buildSimpleWebpageObject(String url, Bitmap bitmap) {
        return buildWebpageObject(url, "", "", bitmap);
    }

    private ImageObject createBitmapImageObject(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    private ImageObject createUrlImageObject(String path) {
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = path;
        return imageObject;
    }

    public void sinaShareNotApp(RequestListener listener) {
        if (shareData != null) {
            String message = shareData.getTitle() + shareData.getContent() + shareData.getUrl();
            statusesApi.upload(message, shareData.getBitmap(), "0.0", "0.0", listener);
        }
    }

    public void setSinaShareData(ShareData data) {
        shareData = data;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap resizeBmp = null;
        try {
            resizeBmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resizeBmp;
    }
}
