/*
 * Shows a finished trip and shares a link to it. onCreate copies the extras into fields, fills the
 * views and loads the cover. Each share button calls share(target), which fetches the cover bitmap
 * asynchronously when there is one. shareWithImage then builds the trip link, adds the user and a
 * per-target sns_share tag, and hands title, content, link and image to Sina Weibo or WeChat
 * through OblaRelShare.
 */
package com.oblarel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shown when a trip with way points has just ended: its cover, name, cities and dates, with
 * buttons to share the trip to WeChat friends, WeChat moments or Sina Weibo. The trip comes as
 * "id" (its server id), "name", "citys", "date" and "cover" (an url).
 */
public class ShareEndTripActivity extends BaseActivity {

    /**
     * Local codes that pick the platform in shareWithImage and, with it, the sns_share value put
     * on the link.
     */
    private static final int TARGET_WECHAT_FRIEND = 0;
    private static final int TARGET_WECHAT_MOMENTS = 1;
    private static final int TARGET_SINA = 2;

    private long tripId;
    private String tripName;
    private String cities;
    private String date;
    private String cover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.share_end_trip_activity);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing "id" reads as 0 and still goes into the shared link.
        tripId = intent.getLongExtra("id", 0);
        tripName = intent.getStringExtra("name");
        cities = intent.getStringExtra("citys");
        date = intent.getStringExtra("date");
        cover = intent.getStringExtra("cover");

        ((TextView) findViewById(R.id.tvTripName)).setText(tripName);
        ((TextView) findViewById(R.id.tvCities)).setText(cities);
        ((TextView) findViewById(R.id.tvDate)).setText(date);
        SimpleDraweeView coverView = (SimpleDraweeView) findViewById(R.id.ivCover);
        // With no cover url nothing is loaded, and the view keeps what the layout gives it.
        if (!TextUtils.isEmpty(cover)) {
            FrescoManager.loadUrl(cover).placeholder(R.drawable.photo_placeholder).into(coverView);
        }

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.llWechatFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(TARGET_WECHAT_FRIEND);
            }
        });
        findViewById(R.id.llWechatMoments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(TARGET_WECHAT_MOMENTS);
            }
        });
        findViewById(R.id.llSina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(TARGET_SINA);
            }
        });
    }

    /**
     * The cover becomes the share image; without one, or when it cannot be fetched, the default
     * share image is used.
     */
    private void share(final int target) {
        if (TextUtils.isEmpty(cover)) {
            shareWithImage(target, null);
            return;
        }
        // The fetch completes asynchronously, so shareWithImage runs from the listener and not
        // from this click handler.
        FrescoManager.loadUrl(cover).fetchBitmap(this, new ImageResponseListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // If scaleBitmap hands back null, shareWithImage falls back to the default image
                // like the failure case.
                shareWithImage(target, OblaRelShare.scaleBitmap(bitmap));
            }

            @Override
            public void onFailure() {
                shareWithImage(target, null);
            }
        });
    }

    private void shareWithImage(int target, Bitmap bitmap) {
        // Decoded on each share; it is the fallback image and, for Sina, also the second image of
        // ShareData.
        Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.im_oblarel_share_default);
        if (bitmap == null) {
            bitmap = defaultBitmap;
        }
        // The trip link comes from a string resource, filled with the host and tripId; for
        // example, trip 812 fills the second argument with 812.
        String url = getString(R.string.share_trip_url_to_weixin, "journeyapp.example", tripId);
        long userId = UserCenter.getInstance(this).getNetUserId();
        // -1 means no server user, so no btid is added; user 42 gets btid=42 appended through
        // UrlUtils.appendParam.
        if (userId != -1) {
            url = UrlUtils.appendParam(url, "btid", String.valueOf(userId));
        }
        String title = tripName == null ? "" : tripName;
        String content = getString(R.string.share_content_to_weixin, date, cities);

        OblaRelShare oblaRelShare = OblaRelShare.getInstance();
        // The Sina branch returns both when the app is missing and after starting the share, so
        // the WeChat code below runs only for the two WeChat targets.
        if (target == TARGET_SINA) {
            oblaRelShare.initSianSdk(this);
            if (!oblaRelShare.isSinaWeiboInstalled(this)) {
                Utility.showToast(this, R.string.not_install_xinlang);
                return;
            }
            oblaRelShare.setSinaShareData(new ShareData(title, content,
                    UrlUtils.appendParam(url, "sns_share", "101"), bitmap, defaultBitmap));
            oblaRelShare.sinaStartShareActivity(this);
            return;
        }
        // One SDK setup and one installed check serve both WeChat targets; without the app only a
        // toast is shown.
        oblaRelShare.initWxSdk(this);
        if (!oblaRelShare.isWxAppInstalled()) {
            Utility.showToast(this, R.string.toast_wechat_uninstalled_share);
        } else if (target == TARGET_WECHAT_FRIEND) {
            // This OblaRelShare method posts to a chat (scene session).
            oblaRelShare.shareWebpageToWxSession(title, content,
                    UrlUtils.appendParam(url, "sns_share", "202"), bitmap);
        } else {
            // And this one to moments (scene timeline).
            oblaRelShare.shareWebpageToWxTimeline(title, content,
                    UrlUtils.appendParam(url, "sns_share", "201"), bitmap);
        }
    }
}
