/*
 * Shares a trip spot to WeChat or Weibo. shareSpot picks an image, using the first detail photo
 * when there is one and otherwise the trip cover, and loads it with Fresco. It passes the scaled
 * bitmap, or null on failure, to buildAndShare. buildAndShare writes the title, text and link for
 * the type code. sendToPlatform then checks the network, tags the link and hands it to
 * OblaRelShare. mainHandler and the sharing flag are package state that SpotBitmapRunnable also
 * uses.
 */
package com.oblarel.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.oblarel.CrashApplication;
import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.statistic.ShareStatisitc;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Sharing by type code: 11 goes to shareWebpageToWxTimeline with sns_share=201, 22 to
 * shareWebpageToWxSession with 202, and 33 to the Weibo share activity with 101.
 */
public class WxShareUtil
{
    /**
     * Bound to the main looper; SpotBitmapRunnable posts buildAndShare here so the share always
     * starts on the main thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-visible; in the code shown, only SpotBitmapRunnable writes it, setting it to false
     * once its bitmap is decoded.
     */
    static boolean sharing = false;

    /**
     * 得到Bitmap，并构造 分享内容 调用 {@link OblaRelShare 微信分享类}
     * @param trip 游记
     * @param spot 游记的story
     * @param type 分享类型：微信朋友圈11;微信好友22; 微博33
     */
    public static void shareSpot(final Context context, final TripNew trip, final SpotList spot,
                                 final int type) {

        if (spot != null) {
            // trip is dereferenced whenever spot is non-null, so a non-null spot requires a
            // non-null trip.
            String imagePath = trip.getCoverImage();
            List<SpotDetail> spotDetails = spot.getDetailList();
            if (spotDetails != null && spotDetails.size() > 0) {
                SpotDetail firstSpotDetail = spotDetails.get(0);
                imagePath = firstSpotDetail.getPhoto();
            }

            File tmp = new File(imagePath);
            // Only a path that exists on disk is loaded as a file; anything else, including a
            // missing local file, is fetched as a URL.
            if ( tmp.exists() ) {
                FrescoManager.loadFile(imagePath).fetchBitmap(context, new ImageResponseListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        bitmap = OblaRelShare.scaleBitmap(bitmap);
                        buildAndShare(context, trip, spot, type, bitmap);
                    }

                    @Override
                    public void onFailure() {
                        // A failed load still shares, passing null so sendToPlatform falls back to
                        // the default drawable.
                        buildAndShare(context, trip, spot, type, null);
                    }
                });
            } else {
                FrescoManager.loadUrl(imagePath).fetchBitmap(context, new ImageResponseListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        bitmap = OblaRelShare.scaleBitmap(bitmap);
                        buildAndShare(context, trip, spot, type, bitmap);
                    }

                    @Override
                    public void onFailure() {
                        buildAndShare(context, trip, spot, type, null);
                    }
                });
            }



        } else {
            buildAndShare(context, trip, spot, type, null);
        }
    }

    /**
     * 构造 分享内容 调用 {@link OblaRelShare 微信分享类}
     * @param trip 游记
     * @param spot 游记的story
     * @param type 分享类型：微信朋友圈11;微信好友22; 微博33
     * @param bitmap 分享图片，为 null 时使用默认图片
     */
    static void buildAndShare(Context context, TripNew trip, SpotList spot, int type, Bitmap bitmap) {
        String title = "";
        String content = "";
        String url = "";
        // Weibo text comes from fixed templates in this method, while the WeChat types use string
        // resources. For every type a null spot leaves url empty, so sendToPlatform returns
        // without sharing.
        if (type == 33) {
            if (spot == null) {
                title = String.format("#面包游记推荐# 迷恋大海的碧绿，渴望天空的湛蓝。希望有一天能拎着行囊，让自己的心随清风流浪。我在@面包旅行 " +
                        "发现了精彩游记%s，分享给大家共赏~#", trip.getName());
                content = "";
            } else {
                title = String.format(
                        "#面包故事推荐# 我在 @面包旅行 发现了一个在%s",
                        getSpotName(spot));
                content = spot.getText();
                if (!TextUtils.isEmpty(content)) {
                    // An 80-character text keeps its first 50 characters plus "...", then gains a
                    // ":" prefix, 54 characters in all. An empty text stays empty and gets no
                    // colon.
                    if (content.length() > 50) {
                        content = content.substring(0, 50) + "...";
                    }
                    content = ":" + content;
                }
                url = spot.getShareUrl();
            }
        } else {
            if (spot != null) {
                title = String.format(
                        CrashApplication.getContext().getString(R.string.save_spot_share_wx_title),
                        Utility.getSpotStoryTitle(CrashApplication.getContext(), spot, trip));
                // The template's first argument is always the literal "1", and the second is the
                // trip name.
                content = String.format(
                        CrashApplication.getContext().getString(R.string.save_spot_share_wx_content),
                        "1", trip.getName());
                url = spot.getShareUrl();
            }
        }

        // Codes other than 11, 22 and 33 build text but send nothing.
        if (type == 11) {
            sendToPlatform(context, 11, title, content, url, bitmap, spot);
        } else if (type == 22) {
            sendToPlatform(context, 22, title, content, url, bitmap, spot);
        } else if (type == 33) {
            sendToPlatform(context, 33, title, content, url, bitmap, spot);
        }
    }

    private static void sendToPlatform(Context context, int composeType, String title,
                                       String content, String url, Bitmap bitmap, SpotList spot) {
        // An empty url skips the whole share before the network is checked. url is only ever set
        // from spot, so a non-null spot is guaranteed below, where spot.getSpotId() is read.
        if (!TextUtils.isEmpty(url)) {
            if (Utility.isNetworkConnected(CrashApplication.getContext()) == false) {
                Utility.showToast(CrashApplication.getContext(), R.string.toast_error_network);
                return;
            }

            OblaRelShare oblaRelShare = OblaRelShare.getInstance();

            oblaRelShare.initWxSdk(CrashApplication.getContext());
            long btid = UserCenter.getInstance(context.getApplicationContext()).getNetUserId();
            // A user id of -1 leaves the link without btid. With id 42, "s?id=5" becomes
            // "s?id=5&btid=42", and for type 22 the shared link is then
            // "s?id=5&btid=42&sns_share=202".
            if (btid != -1) {
                url = UrlUtils.appendParam(url, "btid", btid + "");
            }
            // Decoded on every share; it stands in for a missing bitmap and is also Weibo's
            // separate thumbnail.
            Bitmap thumb = BitmapFactory.decodeResource(
                    CrashApplication.getContext().getResources(),
                    R.drawable.im_oblarel_share_default);
            if (bitmap == null) {
                bitmap = thumb;
            }

            switch (composeType) {
                case 11:
                    // Both WeChat types need the app installed; without it only a toast is shown,
                    // and no statistics are recorded.
                    if (oblaRelShare.isWxAppInstalled()) {
                        oblaRelShare.shareWebpageToWxTimeline(title, content, UrlUtils.appendParam(url, "sns_share", "201"), bitmap);
                        TCAgent.onEvent(CrashApplication.getContext()
                                , CrashApplication.getContext().getString(R.string.tc_event_click_spotshare)
                                , CrashApplication.getContext().getString(R.string.tc_label_sharetomoments));
                        ShareStatisitc.record("8", "8002", spot.getSpotId(), "201");
                    } else {
                        Utility.showToast(CrashApplication.getContext(), R.string.toast_wechat_uninstalled_share);
                    }
                    break;

                case 22:
                    if (oblaRelShare.isWxAppInstalled()) {
                        oblaRelShare.shareWebpageToWxSession(title, content, UrlUtils.appendParam(url, "sns_share", "202"), bitmap);
                        TCAgent.onEvent(CrashApplication.getContext()
                                , CrashApplication.getContext().getString(R.string.tc_event_click_spotshare)
                                , CrashApplication.getContext().getString(R.string.tc_label_sharetofriends));
                        ShareStatisitc.record("8", "8002", spot.getSpotId(), "202");
                    } else {
                        Utility.showToast(CrashApplication.getContext(), R.string.toast_wechat_uninstalled_share);
                    }
                    break;

                case 33:
                    // Weibo reassigns url itself, while the WeChat cases pass a tagged copy. There
                    // is no install check on this path.
                    url = UrlUtils.appendParam(url, "sns_share", "101");
                    oblaRelShare.setSinaShareData(new ShareData(title, content, url, bitmap, thumb));
                    oblaRelShare.sinaStartShareActivity(context);
                    TCAgent.onEvent(CrashApplication.getContext()
                            , CrashApplication.getContext().getString(R.string.tc_event_click_spotshare)
                            , CrashApplication.getContext().getString(R.string.tc_label_sharetoweibo));
                    ShareStatisitc.record("8", "8002", spot.getSpotId(), "101");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Takes the POI name when it is present. When the POI has an empty name, it uses the primary
     * text if there is one, otherwise a time label from the tour time. For example, a tour at
     * 14:30 gives getStoryTimeLabel(14, 30). A spot without a POI gives "".
     */
    private static String getSpotName(SpotList spot) {
        String spotName = "";

        SpotList.NetPoi poi = spot.getPoi();
        if (poi != null) {
            if (TextUtils.isEmpty(poi.name)) {
                Date date = ISODateUtils.parse(spot.getDateTour());
                // Date.getHours and getMinutes read the parsed time in the device's default time
                // zone.
                spotName = Utility.getStoryTimeLabel(date.getHours(), date.getMinutes());
                if (!TextUtils.isEmpty(spot.getPrimary())) {
                    spotName = spot.getPrimary();
                }
            } else {
                spotName = poi.name;
            }
        }

        return spotName;
    }

}
