/*
 * A dialog-style screen that shows a four-item share menu and sends the trip or invite data from
 * its intent extras to WeChat timeline, WeChat chat, Sina Weibo or QQ Zone. onCreate reads the
 * extras, and then setupShareDialog builds and shows the menu and creates the WeChat and Tencent
 * API objects the item handlers use. WeChat sharing branches on the "type" extra: 5 sends a fixed
 * invite page, and 6 fetches the trip cover asynchronously, scales it, and sends a web page
 * message. The handlers finish the activity, and so does dismissing the menu, which happens after
 * any item is picked.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 分享对话框
 */
public class ChooseSnsTypeDialogActivity extends BaseActivity {
    private PopDialog shareDialog;
    private Activity activity;
    private String tripName;
    private String cities;
    private String tripDate;
    private String shareText;
    private String coverUrl;
    private IWXAPI wxApi;
    private Tencent tencent;
    /**
     * Set to -1 when the "id" extra is absent. The QQ share switches its target page and summary
     * on that value.
     */
    private long tripId;
    /**
     * Taken from the "type" extra, with -1 as the default. Only 5 and 6 lead to a WeChat send.
     */
    private int shareType;
    private final int shareMode = 1;
    /**
     * Saved by loadCoverThumb so that shareTripToWeiXin, which may run later from an image
     * callback, knows which scene to send to.
     */
    private int wxScene;
    private ProgressDialog loadingDialog;
    /**
     * Created during construction on the main thread, so its posts run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 读取intent中的数据
        readIntentExtras();

        setupShareDialog();
    }

    private void readIntentExtras() {
        Intent i = getIntent();
        shareText = i.getStringExtra("text");
        shareType = i.getIntExtra("type", -1);
        tripId = i.getLongExtra("id", -1);
        tripName = i.getStringExtra("name");
        // The extra key is spelled "citys".
        cities = i.getStringExtra("citys");
        tripDate = i.getStringExtra("date");
        coverUrl = i.getStringExtra("cover");
    }

    /**
     * 设置分享提示框
     */
    private void setupShareDialog() {
        activity = this;
        // The menu and its listeners are built only once per activity.
        if (shareDialog == null) {
            final String[] items = {getString(R.string.btn_wechat_friend_circle),
                                    getString(R.string.btn_wechat_friend),
                                    getString(R.string.btn_microblog_sina),
                                    getString(R.string.btn_qzone)
                                                            };
            shareDialog = new PopDialog(activity, getString(R.string.tv_share_to), items);
            shareDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                        long arg3) {
                    VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
                    // Menu positions: 0 is WeChat timeline, 1 is WeChat chat, 2 is Sina Weibo, 3
                    // is QQ Zone.
                    if (arg2 == 0) {
                        // 微信朋友圈
                        if (wxApi.isWXAppInstalled()) {
                            shareByWeiXin(SendMessageToWX.Req.WXSceneTimeline);
                        }else{
                            activity.finish();
                            Utility.showToast((Context) activity, R.string.toast_wechat_uninstalled_share);
                        }
                    } else if (arg2 == 1) {
                        // 微信朋友
                        if (wxApi.isWXAppInstalled()) {
                            shareByWeiXin(SendMessageToWX.Req.WXSceneSession);
                        }else{
                            activity.finish();
                            Utility.showToast((Context) activity, R.string.toast_wechat_uninstalled_share);
                        }
                    } else if (arg2 == 2) {
                        // 新浪
                        shareToSina();
                    } else if (arg2 == 3) {
                        // QQ空间
                        shareToQQ(coverUrl, tripDate, cities);
                        activity.finish();
                    }
                    // Dismissing fires the dismiss listener, which finishes the activity, so every
                    // choice ends this screen.
                    shareDialog.dismiss();
                }
            });
            shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    activity.finish();
                }
            });
        }
        // The dialog is shown before wxApi is created, but clicks arrive later on the main thread,
        // after this method has returned.
        shareDialog.show();

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    }

    /**
     * Thumbnail edge in pixels. Trip covers are squashed to 90 by 90 whatever their aspect ratio.
     */
    private final int THUMB_SIZE = 90;

    public void shareByWeiXin(int mode) {
        if (wxApi.isWXAppInstalled()) {
            // Share types other than 5 and 6 send nothing.
            if (shareType == 5) {
                // 邀请好友
                WXWebpageObject webpage = new WXWebpageObject();
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds gives each request its own transaction string.
                req.transaction = String.valueOf(System.currentTimeMillis());
                webpage.webpageUrl = getString(R.string.app_download_url_to_weixin);
                WXMediaMessage msg = new WXMediaMessage(webpage);
                String description = getString(R.string.share_invites_content_to_weixin);
                if (mode == SendMessageToWX.Req.WXSceneTimeline) {
                    // Timeline shares use the description as the title and attach the default
                    // image. Chat shares use the app name as the title and send the description
                    // as the message text.
                    msg.title = description;
                    Bitmap thumbBmp = BitmapFactory.decodeResource(getResources(), R.drawable.im_oblarel_share_default);
                    byte[] bytescal = ImageUtility.bitmapToPngBytes(thumbBmp, true);
                    // The thumbnail is attached only if its PNG bytes stay under 32 KB. Otherwise
                    // the message goes out without one.
                    if (bytescal.length < 32 * 1024) {
                        msg.thumbData = bytescal;
                    }
                } else {
                    msg.title = getString(R.string.app_name);
                    // Kept whole below 1024 bytes in the default charset, otherwise cut to 300
                    // characters. A 400-character Chinese text takes about 1200 UTF-8 bytes, so it
                    // is cut to 300 characters, about 900 bytes.
                    if (description.getBytes().length < 1024) {
                        msg.description = description;
                    } else {
                        msg.description = description.substring(0, 300);
                    }
                }
                req.message = msg;
                req.scene = mode;
                wxApi.sendReq(req);
                activity.finish();
            } else if (shareType == 6) {
                // 分享游记
                loadCoverThumb(mode);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a still-open loading dialog so it does not outlive the window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void loadCoverThumb(int mode) {
        wxScene = mode;
        // With no cover URL, the launcher icon is used and the message is sent right away, with no
        // loading dialog.
        if (coverUrl == null || coverUrl.isEmpty()) {
            shareTripToWeiXin(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            return;
        }
        loadingDialog = new ProgressDialog(this);
        // A freshly built dialog is not yet showing, so this branch always runs.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
            FrescoManager.loadUrl(coverUrl).controllerListener(new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                }
            }).fetchBitmap(getApplicationContext(), new ImageResponseListener() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // Scaling happens in the fetch callback, and the UI work and the send are
                    // posted to the main-thread handler.
                    final Bitmap scaleBitmap = OblaRelShare.scaleBitmap(bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed only if it is still showing and the activity
                            // is not finishing.
                            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            shareTripToWeiXin(scaleBitmap);
                        }
                    });
                }

                @Override
                public void onFailure() {
                    // The failure path sends directly without the handler and leaves the loading
                    // dialog for onDestroy to close.
                    shareTripToWeiXin(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                }
            });
        }
    }

    public void shareTripToWeiXin(Bitmap bitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        // The trip page address is formatted from a resource with the host and trip id, and a
        // fixed suffix is appended.
        webpage.webpageUrl = getString(R.string.share_trip_url_to_weixin, "travelapp.example", tripId) + "/?wx.qq.com";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = tripName;
        String description = getString(R.string.share_content_to_weixin, tripDate, cities);
        if (description.getBytes().length < 1024) {
            msg.description = description;
        } else {
            msg.description = description.substring(0, 300);
        }
        Logger.e("description size:" + description.getBytes().length);
        if (bitmap != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            byte[] bytescal = ImageUtility.bitmapToPngBytes(thumbBmp, true);
            if (bytescal.length < 32 * 1024) {
                msg.thumbData = bytescal;
            }
            Logger.e("thumbBmp size:" + bytescal.length);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = wxScene;
        wxApi.sendReq(req);
        activity.finish();
    }

    // 分享到QQ
    public void shareToQQ(String coverUrl, String tripDate, String cities){
        // Bundle keys for a QQ Zone image-and-text share. req_type 1 selects that kind.
        Bundle bundle = null;
        bundle = new Bundle();
        // 图文分享
        bundle.putInt("req_type", 1);
        if (TextUtils.isEmpty(tripName)) {
            tripName = getString(R.string.app_name);
        }
        bundle.putString("title", tripName);
        bundle.putString("summary", getString(R.string.share_content_to_weixin, tripDate, cities));
        // Without a trip id, the target becomes the app download page and the summary is replaced
        // with a fixed text. Otherwise the target is the trip page.
        if(tripId == -1){
            bundle.putString("targetUrl", getString(R.string.app_download_url));
            bundle.putString("summary", "离开生活的轨迹，探索美丽的世界。我在游记App，等你一起发掘生活的精彩。");
        }else{
            bundle.putString("targetUrl", "http://travelapp.example/trips/"+tripId);
        }
        ArrayList<String> imageUrls = new ArrayList<String>();
        // An empty cover, or the literal string "null", falls back to a default cover image URL.
        if (TextUtils.isEmpty(coverUrl) || "null".equals(coverUrl)) {
            coverUrl = "http://photos.travelapp.example/covers_2014_12_12_2037e1952aad7f4b3dcfcb30e0fbc563.png";
        }
        imageUrls.add(coverUrl);
        bundle.putStringArrayList("imageUrl", imageUrls);

        launchQqShare(bundle);
    }

    private void launchQqShare(final Bundle bundle) {
        // shareToQzone is called on a new thread. The activity finishes at once without waiting,
        // and the listener ignores all outcomes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                tencent.shareToQzone(activity, bundle, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(UiError arg0) {
                    }
                    @Override
                    public void onComplete(Object arg0) {
                    }
                });
            }
        }).start();
        ChooseSnsTypeDialogActivity.this.finish();
    }

    // 分享到新浪微博
    private void shareToSina() {
        // The SDK is initialised before the install check, which needs it. If the app is missing,
        // a toast shows, and dismissing the menu still finishes the activity.
        final OblaRelShare share = OblaRelShare.getInstance();
        //先初始化Sina
        share.initSianSdk(activity);
        if (!share.isSinaWeiboInstalled(activity)){
            ToastUtils.showToast(activity, R.string.not_install_xinlang);
        }else {
            final String url = "http://travelapp.example/trips/"+this.tripId;  // 点击分享内容，打开的网页地址
            // With a cover URL, the bitmap is fetched asynchronously. Success sends the fetched
            // image plus the default, and failure sends the default image twice. Every branch
            // starts the share activity and then finishes this one.
            if(!TextUtils.isEmpty(coverUrl)){
                FrescoManager.loadUrl(coverUrl).fetchBitmap(activity, new ImageResponseListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        final Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.im_oblarel_share_default);
                        ShareData sdata = new ShareData("", shareText, url, bitmap, defaultBitmap);
                        share.setSinaShareData(sdata);
                        share.sinaStartShareActivity(activity);
                        activity.finish();
                    }

                    @Override
                    public void onFailure() {
                        final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.im_oblarel_share_default);
                        ShareData sdata = new ShareData("", shareText, url, bitmap, bitmap);
                        share.setSinaShareData(sdata);
                        share.sinaStartShareActivity(activity);
                        activity.finish();
                    }
                });
            } else {
                final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.im_oblarel_share_default);
                ShareData sdata = new ShareData("", shareText, url, bitmap, bitmap);
                share.setSinaShareData(sdata);
                share.sinaStartShareActivity(activity);
                activity.finish();
            }
        }
    }
}
