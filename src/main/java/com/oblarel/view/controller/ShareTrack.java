/*
 * Builds a share menu for the app's web pages and trip journals and sends the chosen item to
 * WeChat (session or timeline), Sina Weibo or QQ (via the Tencent SDK). Each constructor wires the
 * trigger view's click to a login check and then a lazily built PopDialog whose item position
 * picks the target. The shared fields shareTitle, track, shareContent and shareScene are filled
 * just before a share call and read by it. WeChat shares first fetch a cover bitmap through Fresco
 * and only then build the request. Most share paths append tracking parameters to the URL and
 * record a ShareStatisitc entry.
 */
package com.oblarel.view.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.BrowseModeActivity;
import com.oblarel.view.LoginActivity;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

public class ShareTrack implements IWXAPIEventHandler {

    /**
     * Static, so it is shared by every instance; only the web-page dialog sets it, to 0 for the
     * timeline item and 1 for the session item.
     */
    public static int lastShareType;
    private Activity activity;
    private IWXAPI wxApi;
    private UserCenter userCenter;
    private NetTrack track;
    /**
     * WeChat scene for the next request. It is written by loadCoverThumb before the bitmap fetch,
     * so the asynchronous callback sends to the scene chosen at click time.
     */
    private int shareScene;
    /**
     * Request code for the login screen; -1 means none was set, and showShareDialog then uses 2.
     */
    private int shareResultCode = -1;
    private String shareTitle;
    private long tripId;
    /**
     * Label sent with the TalkingData share event; no event is sent while it is null or empty.
     */
    private String webpageLabel;

    private View triggerView;
    private PopDialog shareDialog;
    private Tencent tencent;
    private View.OnClickListener clickListener;

    /**
     * Read only to choose which ShareStatisitc record a WeChat or QQ share writes.
     */
    private int sourceType; // 1 表示网页分享     2 表示游记分享
    private ProgressDialog progressDialog;
    /**
     * Web-page share data; when it is null, the web-page dialog refuses to share and WeChat URLs
     * fall back to the trip URL built from tripId.
     */
    private WebShareData shareContent;

    /**
     * Used as plain numbers: dialog positions 0 to 2, the two source types, and -initialOne as the
     * logged-out user id.
     */
    private final int initialZero = 0;
    private final int initialTwo = 2;
    private final int initialOne = 1;

    /**
     * Bound to the looper of the thread that builds this object. A message whose obj is a Bitmap
     * dismisses the progress dialog and shares that bitmap to WeChat using the current shareScene.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            final Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null) {
                shareTripToWeiXin(bitmap);
            }
        }
    };

    /**
     * Web-page mode: sourceType 1 and no Tencent instance, which shareBundleToQzone creates on
     * demand.
     */
    public ShareTrack(View trigger, UserCenter userCenter, Activity activity) {
        triggerView = trigger;
        this.userCenter = userCenter;
        this.activity = activity;
        sourceType = initialOne;
        wxApi = WXAPIFactory.createWXAPI(this.activity, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        triggerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                // The external listener runs first, then the login check and dialog inside
                // showShareDialog.
                showShareDialog();
            }
        });
        // Passes the activity's launch intent to the WeChat API with this object as handler, so
        // any callback reaches the empty onReq and onResp.
        wxApi.handleIntent(this.activity.getIntent(), this);
    }

    /**
     * Trip mode: sourceType 2 and the title and trip id used by the WeChat fallback URL and the
     * Weibo text. setNetTrack must be called before the menu can appear.
     */
    public ShareTrack(String title, long id, View trigger, UserCenter userCenter,
                      Activity activity) {
        triggerView = trigger;
        this.userCenter = userCenter;
        this.activity = activity;
        shareTitle = title;
        tripId = id;
        sourceType = initialTwo;
        wxApi = WXAPIFactory.createWXAPI(this.activity, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity);
        triggerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                // A local user id of -1 means nobody is logged in, so the login screen opens and
                // the dialog is skipped.
                if (ShareTrack.this.userCenter.getLocalUserId() == -initialOne) {
                    Intent intent = new Intent();
                    intent.setClass(ShareTrack.this.activity, LoginActivity.class);
                    ShareTrack.this.activity.startActivity(intent);
                } else if ((ShareTrack.this.activity instanceof BrowseModeActivity &&
                        !(((BrowseModeActivity) ShareTrack.this.activity).getPrivacy()))) {
                    // Reached when the activity is a BrowseModeActivity whose getPrivacy() returns
                    // false; the toast replaces the share menu.
                    ToastUtils.showToast(ShareTrack.this.activity,
                            "\u8be5\u6e38\u8bb0\u8bbe\u7f6e\u4e86\u4ec5\u81ea\u5df1\u53ef\u89c1\uff0c\u4e0d\u80fd\u5206\u4eab\u54e6");
                } else {
                    // Built once and reused; the item listener reads track at click time, so a
                    // later setNetTrack call is still picked up.
                    if (shareDialog == null) {
                        String[] items = new String[]{
                                ShareTrack.this.activity.getString(R.string
                                        .btn_wechat_friend_circle),
                                ShareTrack.this.activity.getString(R.string.btn_wechat_friend),
                                ShareTrack.this.activity.getString(R.string.btn_microblog_sina),
                                ShareTrack.this.activity.getString(R.string.btn_qzone)
                        };
                        shareDialog = new PopDialog(ShareTrack.this.activity, ShareTrack.this
                                .activity.getString(R.string.tv_share_to), items);
                        shareDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // Position 0 (timeline) passes scene 1 and position 1 (session)
                                // passes scene 0, matching the WeChat SDK's timeline and session
                                // scene values.
                                if (position == initialZero) {
                                    if (!wxApi.isWXAppInstalled()) {
                                        Utility.showToast((Context) ShareTrack.this.activity, R.string
                                                .toast_wechat_uninstalled_share);
                                    } else {
                                        loadCoverThumb(1);
                                    }
                                } else if (position == initialOne) {
                                    if (!wxApi.isWXAppInstalled()) {
                                        Utility.showToast((Context) ShareTrack.this.activity, R.string
                                                .toast_wechat_uninstalled_share);
                                    } else {
                                        loadCoverThumb(0);
                                    }
                                } else if (position == initialTwo) {
                                    shareTrackToSina();
                                } else if (position == 3) {
                                    // Uses the journal's own photo, so the QQ image list gets the
                                    // default cover only when this is empty or the text "null".
                                    shareTripToQzone(track.photo);
                                }
                                shareDialog.dismiss();
                            }
                        });
                    }
                    // Without a track every share path would have no data, so the click does
                    // nothing until setNetTrack has been called.
                    if (!shareDialog.isShowing()) {
                        if (track != null) {
                            shareDialog.show();
                        }
                    }
                }
            }
        });
        wxApi.handleIntent(this.activity.getIntent(), this);
    }

    public void setNetTrack(NetTrack item) {
        track = item;
    }

    /**
     * Only used as the login request code; with the default -1 the code sent is 2.
     */
    public void setShareResultCode(int resultCode) {
        shareResultCode = resultCode;
    }

    public void setShareContent(WebShareData shareContent) {
        this.shareContent = shareContent;
    }

    /**
     * 弹出分享对话框，未登录时先跳转登录
     */
    public void showShareDialog() {
        if (userCenter.getLocalUserId() == -initialOne) {
            Intent intent = new Intent();
            intent.setClass(activity, LoginActivity.class);
            // Example: after setShareResultCode(5) the login activity starts with request code 5;
            // without it, with 2.
            activity.startActivityForResult(intent, shareResultCode == -1 ? 2 : shareResultCode);
        } else {
            if (shareDialog == null) {
                String[] items = new String[]{activity.getString(R.string.btn_wechat_friend_circle), activity.getString(R.string.btn_wechat_friend), activity.getString(R.string.btn_microblog_sina), activity.getString(R.string.btn_qzone)};
                shareDialog = new PopDialog(activity, activity.getString(R.string.tv_share_to), items);
                shareDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // setShareContent or loadShareData must run first; otherwise every item
                        // only shows an error toast and closes the menu.
                        if(shareContent == null){
                            Utility.showToast((Context) activity, R.string.toast_share_data_get_fail);
                            shareDialog.dismiss();
                        } else {
                            if (position == initialZero) {
                                if (!wxApi.isWXAppInstalled()) {
                                    Utility.showToast((Context) activity, R.string.toast_wechat_uninstalled_share);
                                } else {
                                    // The tagged URL is written back into shareContent, so a later
                                    // share starts from it rather than from the URL first given.
                                    shareContent.shareUrl = UrlUtils.setParam(shareContent.shareUrl, "bts", "app_share_wxf");
                                    shareTitle = shareContent.timelineTitle;
                                    // A fresh NetTrack carries the photo and text, because
                                    // loadCoverThumb and shareTripToWeiXin read those from track.
                                    track = new NetTrack();
                                    track.photo = shareContent.photoUrl;
                                    track.text = shareContent.timelineText;
                                    loadCoverThumb(1);
                                    // Recorded only after the share has started, so it stays
                                    // unchanged when WeChat is not installed.
                                    lastShareType = initialZero;
                                }
                            } else if (position == initialOne) {
                                if (!wxApi.isWXAppInstalled()) {
                                    Utility.showToast((Context) activity, R.string.toast_wechat_uninstalled_share);
                                } else {
                                    shareContent.shareUrl = UrlUtils.setParam(shareContent.shareUrl, "bts", "app_share_wxs");
                                    shareTitle = shareContent.sessionTitle;
                                    track = new NetTrack();
                                    track.photo = shareContent.photoUrl;
                                    track.text = shareContent.sessionText;
                                    loadCoverThumb(0);
                                    lastShareType = initialOne;
                                }
                            } else if (position == initialTwo) {
                                // The Weibo URL, without btid, is written back into shareContent.
                                // Later WeChat or Qzone shares start from that URL.
                                String url = UrlUtils.setParam(shareContent.shareUrl, "bts", "app_share_wb");
                                long userId = userCenter.getNetUserId();
                                shareContent.shareUrl = url;
                                WebShareData sinaShare = new WebShareData();
                                sinaShare.title = shareContent.title;
                                sinaShare.imageUrl = shareContent.imageUrl;
                                // btid goes only onto the copy sent to Weibo; shareContent keeps
                                // the URL with just the bts value.
                                sinaShare.shareUrl = UrlUtils.appendParam(url, "btid", userId + "");
                                shareToSina(sinaShare);
                            } else if (position == 3) {
                                // Reuses the timeline title and text for QQ. The new track has
                                // tripId 0, so shareTripToQzone takes its URL from shareContent.
                                shareTitle = shareContent.timelineTitle;
                                track = new NetTrack();
                                track.photo = shareContent.photoUrl;
                                track.text = shareContent.timelineText;
                                shareTripToQzone(track.photo);
                            }

                            shareDialog.dismiss();
                        }
                    }
                });
            }
            if (!shareDialog.isShowing()) {
                shareDialog.show();
            }

            // The event is sent each time a logged-in user opens the menu, whether or not a share
            // follows.
            if (webpageLabel != null && !webpageLabel.isEmpty()) {
                TCAgent.onEvent(activity, activity.getString(R.string.talking_data_share_webpage), webpageLabel);
            }
        }
    }


    public void setTitle(String label) {
        webpageLabel = label;
    }


    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Requires track to be non-null. The scene is stored first because the bitmap may arrive later
     * on a callback.
     */
    public void loadCoverThumb(int scene) {
        shareScene = scene;
        // With no photo URL the launcher icon is the thumbnail and the share happens at once,
        // without a fetch.
        if (track.photo == null || track.photo.isEmpty()) {
            Bitmap bitmapDef = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            shareTripToWeiXin(bitmapDef);
            return;
        }

        // A failed fetch still shares, using the launcher icon, so choosing a WeChat item always
        // sends a request.
        FrescoManager.load(track.photo).fetchBitmap(activity, new ImageResponseListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                shareTripToWeiXin(bitmap);
            }

            @Override
            public void onFailure() {
                Bitmap bitmapDef = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
                shareTripToWeiXin(bitmapDef);
            }
        });
        
    }

    /**
     * Builds the WeChat webpage message from shareContent or the trip, adds tracking values, and
     * sends it with the scene held in shareScene.
     */
    public void shareTripToWeiXin(Bitmap thumbBmp) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        if (shareContent != null) {
            webpageObject.webpageUrl = shareContent.shareUrl;
        }else {
            // Trip fallback: the string resource is formatted with a host and tripId.
            webpageObject.webpageUrl = activity.getString(R.string.share_trip_url_to_weixin, "journal.example", tripId);
        }

        long userId = userCenter.getNetUserId();
        // btid is the network user id; a share through the web dialog carries both bts and btid.
        webpageObject.webpageUrl = UrlUtils.appendParam(webpageObject.webpageUrl, "btid", userId + "");
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = shareTitle;

        final String text = track.text == null ? "" : track.text;
        // The byte count uses the platform charset. Text under 1024 bytes is kept whole; longer
        // text is cut to its first 300 characters, so a 400-character Chinese text of about 1200
        // UTF-8 bytes becomes 300 characters.
        if (text.getBytes().length < 1024) {
            msg.description = text;
        } else {
            msg.description = text.substring(0, 300);
        }
        Logger.e("description size:" + text.getBytes().length);

        // The image is scaled to 90x90 and PNG-encoded; the bytes become the thumbnail only when
        // under 32768, so a larger result sends the message without a thumbnail.
        if (thumbBmp != null && !thumbBmp.isRecycled()) {
            Bitmap scaleBmp = Bitmap.createScaledBitmap(thumbBmp, 90, 90, true);
            byte[] thumb = ImageUtility.bitmapToPngBytes(scaleBmp, true);
            if (thumb.length < 32768) {
                msg.thumbData = thumb;
            }
            Logger.e("thumbBmp size:" + thumb.length);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareScene;

        // Scene 0 (session) and scene 1 (timeline) each add their own sns_share value after the
        // message was built. Web pages record the full URL and trips record track.id.
        if (shareScene == 0) {
            webpageObject.webpageUrl = UrlUtils.appendParam(webpageObject.webpageUrl, "sns_share", "202");
            if (sourceType == initialOne) {
                ShareStatisitc.record("7", "7002", webpageObject.webpageUrl, "202");
            } else if (sourceType == initialTwo) {
                if (track != null) {
                    ShareStatisitc.record("2", "2002", String.valueOf(track.id), "202");
                }
            }
        } else if (shareScene == 1) {
            webpageObject.webpageUrl = UrlUtils.appendParam(webpageObject.webpageUrl, "sns_share", "201");
            if (sourceType == initialOne) {
                ShareStatisitc.record("7", "7002", webpageObject.webpageUrl, "201");
            } else if (sourceType == initialTwo) {
                if (track != null) {
                    ShareStatisitc.record("2", "2002", String.valueOf(track.id), "201");
                }
            }
        }

        wxApi.sendReq(req);
    }

    /**
     * Sets up a one-off web share from plain values and sends it to WeChat session (scene 0). It
     * replaces shareContent with an object holding only the URL.
     */
    public void loadShareData(String title, String text, String imageUrl, String url) {
        shareTitle = title;
        track = new NetTrack();
        track.photo = imageUrl;
        track.text = text;
        shareContent = new WebShareData();
        shareContent.shareUrl = url;
        loadCoverThumb(0);
    }

    /**
     * Builds the Tencent share bundle from shareTitle and track and starts the share on a
     * background thread. The statistic is recorded right after, without waiting for the result.
     */
    public void shareTripToQzone(String thumbUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareTitle);
        params.putString("summary", TextUtils.isEmpty(track.text) ? "journal.example" : track.text);
        String shareUrl;
        // A tripId of 0 means the track carries no trip, so the URL comes from shareContent;
        // otherwise a trip URL is built from the id.
        if (track.tripId == 0) {
            shareUrl = shareContent.shareUrl;
        } else {
            shareUrl = "http://journal.example/trips/" + track.tripId;
        }
        shareUrl = UrlUtils.appendParam(shareUrl, "sns_share", "402");
        shareUrl = UrlUtils.appendParam(shareUrl, "btid", userCenter.getNetUserId() + "");

        params.putString("targetUrl", shareUrl);
        ArrayList<String> list = new ArrayList<String>();
        // The literal "null" is treated like an empty URL, so the fixed default cover image is
        // sent instead.
        if (TextUtils.isEmpty(thumbUrl) || "null".equals(thumbUrl)) {
            list.add("http://photos.journal.example/covers_2014_12_12_2037e1952aad7f4b3dcfcb30e0fbc563.png");
        } else {
            list.add(thumbUrl);
        }
        params.putStringArrayList("imageUrl", list);
        shareBundleToQzone(params);

        if (sourceType == initialOne) {
            ShareStatisitc.record("7", "7002", shareUrl, "402");
        } else if (sourceType == initialTwo) {
            if (track != null) {
                ShareStatisitc.record("2", "2002", String.valueOf(track.id), "402");
            }
        }
    }

    /**
     * Runs the Tencent call on a new thread. The activity is captured in a local so the runnable
     * holds the same reference this method saw.
     */
    private void shareBundleToQzone(final Bundle params) {
        final Activity activity = this.activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the new thread a Looper so code running on it can create Handlers.
                Looper.prepare();
                // Created here when the web-page constructor left it unset; the object keeps it
                // for later shares.
                if (tencent == null) {
                    tencent = Tencent.createInstance("YOUR_QQ_APP_ID", ShareTrack
                            .this.activity);
                }
                // All three callbacks are empty, so the outcome of the share is not acted upon.
                tencent.shareToQQ(activity, params, new IUiListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(UiError ui) {

                    }

                    @Override
                    public void onComplete(Object response) {

                    }
                });
            }
        }).start();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Incoming WeChat requests from handleIntent are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * WeChat responses are ignored, so the success or failure of a share is not reported here.
     */
    @Override
    public void onResp(BaseResp baseResp) {

    }

    // 分享到新浪微博
    private void shareToSina(final WebShareData webShare) {
        // Starts the Weibo share activity for web content. Without the Weibo app installed it only
        // shows a toast.
        final OblaRelShare share = OblaRelShare.getInstance();
        share.initSianSdk(activity);
        if (!share.isSinaWeiboInstalled(activity)) {
            ToastUtils.showToast(activity, R.string.not_install_xinlang);
            return;
        }
        // With no image URL the default share image serves as both image and thumbnail, and no
        // fetch is made.
        if (TextUtils.isEmpty(webShare.imageUrl)) {
            Bitmap imagebitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.im_oblarel_share_default);
            ShareData data = new ShareData("", webShare.title, webShare.shareUrl, imagebitmap,
                    imagebitmap);
            share.setSinaShareData(data);
            share.sinaStartShareActivity(activity);
            return;
        }

        // On success the fetched bitmap is the main image with the default as thumbnail; on
        // failure the default fills both, so the share still starts.
        FrescoManager.load(webShare.imageUrl).fetchBitmap(activity, new ImageResponseListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R
                        .drawable.im_oblarel_share_default);
                ShareData data = new ShareData("", webShare.title, webShare.shareUrl, bitmap,
                        thumb);
                share.setSinaShareData(data);
                share.sinaStartShareActivity(activity);
            }

            @Override
            public void onFailure() {
                Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R
                        .drawable.im_oblarel_share_default);
                ShareData data = new ShareData("", webShare.title, webShare.shareUrl, thumb,
                        thumb);
                share.setSinaShareData(data);
                share.sinaStartShareActivity(activity);
            }
        });
    }

    /**
     * Weibo share for a journal; unlike the WeChat and QQ paths it adds no btid or sns_share
     * values and records no statistic.
     */
    private void shareTrackToSina() {
        final OblaRelShare share = OblaRelShare.getInstance();
        share.initSianSdk(activity);
        if (!share.isSinaWeiboInstalled(activity)) {
            ToastUtils.showToast(activity, R.string.not_install_xinlang);
            return;
        }

        String shareUrl;
        // Same URL rule as shareTripToQzone: tripId 0 means shareContent's URL is used.
        if (track.tripId == 0) {
            shareUrl = this.shareContent.shareUrl;
        } else {
            shareUrl = "http://journal.example/trips/" + track.tripId;
        }
        final String url = shareUrl;
        if (!TextUtils.isEmpty(track.photo)) {
            // This local array hides the shareContent field, which is why the field is reached
            // through this. above.
            String[] shareContent = activity.getResources().getStringArray(R.array.track_share_content);
            // Math.random() is in [0, 1), so the index is 0 to 4; for example 0.73 * 5 = 3.65
            // gives entry 3.
            int position = (int) (Math.random() * 5);
            final String shareText = shareContent[position];
            FrescoManager.load(track.photo).fetchBitmap(activity, new ImageResponseListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.ic_launcher);
                    ShareData data = new ShareData("", shareText, url, bitmap, thumb);
                    share.setSinaShareData(data);
                    share.sinaStartShareActivity(activity);
                }

                @Override
                public void onFailure() {
                    Bitmap defBitmap = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.ic_launcher);
                    ShareData data = new ShareData("", shareText, url, defBitmap, defBitmap);
                    share.setSinaShareData(data);
                    share.sinaStartShareActivity(activity);
                }
            });
        } else {
            // Without a photo the text comes from the share_track string formatted with
            // shareTitle, and the launcher icon is used for both images.
            String text = activity.getString(R.string.share_track, shareTitle);
            Bitmap imagebitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_launcher);
            ShareData data = new ShareData("", text, shareUrl, imagebitmap, imagebitmap);
            share.setSinaShareData(data);
            share.sinaStartShareActivity(activity);
        }

    }

    /**
     * Parcelable holder for the per-channel texts and URLs of a web-page share.
     */
    public static class WebShareData implements Parcelable {
        public static final Parcelable.Creator<WebShareData> CREATOR =
                new Parcelable.Creator<WebShareData>() {
                    public WebShareData createFromParcel(Parcel source) {
                        return new WebShareData(source);
                    }

                    public WebShareData[] newArray(int size) {
                        return new WebShareData[size];
                    }
                };
        public String title;
        public String imageUrl;
        public String subtitle;
        public String qqTitle;
        public String qqSummary;
        public String sessionTitle;
        public String timelineTitle;
        public String photoUrl;
        public String sessionText;
        public String timelineText;
        public String shareUrl;

        public WebShareData() {
        }

        /**
         * Reads the eleven strings in the exact order writeToParcel writes them; adding a field
         * needs the same place in both methods.
         */
        public WebShareData(Parcel in) {
            this.title = in.readString();
            this.imageUrl = in.readString();
            this.subtitle = in.readString();
            this.qqTitle = in.readString();
            this.qqSummary = in.readString();
            this.sessionTitle = in.readString();
            this.timelineTitle = in.readString();
            this.photoUrl = in.readString();
            this.sessionText = in.readString();
            this.timelineText = in.readString();
            this.shareUrl = in.readString();
        }

        @Override
        public int describeContents() {
            // 0 because the parcel holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {
            dest.writeString(this.title);
            dest.writeString(this.imageUrl);
            dest.writeString(this.subtitle);
            dest.writeString(this.qqTitle);
            dest.writeString(this.qqSummary);
            dest.writeString(this.sessionTitle);
            dest.writeString(this.timelineTitle);
            dest.writeString(this.photoUrl);
            dest.writeString(this.sessionText);
            dest.writeString(this.timelineText);
            dest.writeString(this.shareUrl);
        }
    }
}
