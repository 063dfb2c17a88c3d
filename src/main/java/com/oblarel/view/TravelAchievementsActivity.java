/*
 * Shows one user's travel achievements. onCreate reads the user id, the mode and the avatar and
 * cover extras, binds views and listeners, then asks NetUserManager for the achievements with
 * request code 0. netListener packs the result into a Message for handler. On success, handler
 * stores the parsed NetAchievement, fills counters, name lists, map markers and a grid of passport
 * icons, then hides the loading view. The stored achievement is later read by the passport,
 * certification, level and point click handlers. In own mode a share button opens a dialog that
 * sends the achievement page link, with the avatar or a default bitmap, to one of three share
 * targets.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetAchievement;
import com.oblarel.net.bean.NetPassport;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.text.NumberFormat;
import java.util.List;

/**
 * Shares state between network callbacks, click listeners and handler through fields. The main one
 * is achievement, which stays null until a successful response.
 */
public class TravelAchievementsActivity extends BaseActivity {
    /**
     * Id of the user whose achievements are shown, or -1 when the intent has no userId extra; it
     * is sent with the request and formatted into the share link.
     */
    private long userId;
    /**
     * Display mode from the intent, compared only against modeOwn (0), so any other value,
     * including the default 1, behaves as a viewer.
     */
    private int mode;
    private String avatarUrl;
    private String avatarName;
    private String coverUrl;

    /**
     * Mode values: 0 selects the owner view that shows the share button, and 1 is what
     * WishesActivity receives for any non-owner.
     */
    private final int modeOwn = 0;
    private final int modeNone = 0;
    private final int modeViewer = 1;

    // UI
    private LoadAnimationView loadAnimationView = null;
    private SimpleDraweeView avatarView = null;
    private ImageButton backButton = null;
    private ImageButton homeButton = null;
    private ImageButton okButton = null;
    private LinearLayout passportContainer = null;
    private RelativeLayout passportsLayout = null;
    private TextView titleView = null;
    private TextView mileageView = null;
    private TextView countyCountView = null;
    private TextView cityCountView = null;
    private TextView firstTripTimeView = null;
    private TextView likedCountView = null;
    private TextView collectCountView = null;
    private TextView beenDownloadedCountView = null;
    private TextView beenSharedCountView = null;
    private TextView certNameView = null;
    private TextView certDesView = null;
    private TextView levelDesView = null;
    private TextView levelNameView = null;
    private TextView levelValueView = null;
    private TextView pointDesView = null;
    private TextView pointValueView = null;
    private TextView countyNamesView = null;
    private TextView cityNamesView = null;
    private TextView wishNamesView = null;
    private TextView wishCountView = null;
    private TextView browseCountView = null;

    private PopDialog shareDialog;
    private Activity activity;

    private NetUserManager userManager;
    /**
     * Passport icons per grid row; the handler splits the list into ceil(count / 5) rows using
     * this value.
     */
    private int passportsPerRow = 5;
    /**
     * Parsed response, assigned only when handler gets a status 200 result for request 0; click
     * listeners read its URLs and passport list.
     */
    private NetAchievement achievement;

    /**
     * Default share icon, decoded in onCreate and decoded again in the share dialog if null; used
     * when there is no avatar URL or the avatar fetch fails.
     */
    private Bitmap shareBitmap;
    /**
     * A no-argument Handler is bound to the Looper of the thread that builds the activity; it
     * receives network results and also runs the share Runnables posted from avatar fetch
     * callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 holds the request code. Only request 0 reaches the parsing branch and hides the
            // loading view. Any other request leaves the loading view as it is.
            if (msg.arg1 == 0) {
                // arg2 1 marks a status 200 response whose obj is the parsed NetAchievement; with
                // arg2 0 obj holds the parsed prompt and nothing is rendered.
                if (msg.arg2 == 1) {
                    achievement = (NetAchievement) msg.obj;
                    // If obj is null the views keep their layout defaults, sl_all is not shown,
                    // and only the loading view below is hidden.
                    if (achievement != null) {
                        likedCountView.setText(achievement.beenLikeCount + "");
                        collectCountView.setText(achievement.beenRecommendedCount + "");
                        beenDownloadedCountView.setText(achievement.beenDownloadedCount + "");
                        beenSharedCountView.setText(achievement.beenShareCount + "");
                        browseCountView.setText(String.valueOf(achievement.browseCount));
                        // Mileage and points both go through formatMileage, so both switch to the
                        // ten-thousand unit string at 10000.
                        mileageView.setText(formatMileage(achievement.mileage));
                        countyCountView.setText(achievement.countriesCount + "");
                        cityCountView.setText(achievement.citiesCount + "");
                        wishCountView.setText(achievement.wishCount + "");

                        // A missing first trip is detected only by the formatted text equalling
                        // 1970.01.01, so this check depends on Utility.formatDateDots output for
                        // the stored value.
                        if ("1970.01.01".equals(Utility.formatDateDots(achievement.firstTripTime))) {
                            // 没有首次旅程时间，不显示该行
                            firstTripTimeView.setVisibility(View.GONE);
                        } else {
                            firstTripTimeView.setText("第一段旅程开始于  " + Utility.formatDateDots(achievement.firstTripTime));
                        }

                        certDesView.setText(achievement.renZhengDes);
                        certNameView.setText(achievement.renZhengName);

                        // Compared with one fixed certification name; for any other name the
                        // certification icon, content block and bottom line keep their layout
                        // visibility.
                        if ("面粉".equals(achievement.renZhengName)) {
                            // 默认认证不显示认证相关视图
                            findViewById(R.id.im_achievement_renzheng).setVisibility(View.GONE);
                            findViewById(R.id.ll_content).setVisibility(View.GONE);
                            findViewById(R.id.im_renzheng_bootom_line).setVisibility(View.GONE);
                        }

                        levelDesView.setText(achievement.levelDes);
                        levelNameView.setText(achievement.levelName);
                        levelValueView.setText(achievement.levelValue);
                        pointDesView.setText(achievement.pointDes);
                        pointValueView.setText(formatMileage(achievement.pointValue));

                        // Joins at most five country names with 、 and appends ... once index 4 is
                        // reached. Example: A to G builds A、B、C、D、E、... which the replace turns
                        // into A、B、C、D、E...; exactly five names also end in ..., and an empty list
                        // gives an empty string.
                        if (achievement.countys != null) {
                            StringBuffer stringBuffer = new StringBuffer("");
                            for (int i = 0; i < achievement.countys.size(); i++) {
                                if (i != (achievement.countys.size() - 1)) {
                                    stringBuffer.append(achievement.countys.get(i)).append("、");
                                } else {
                                    stringBuffer.append(achievement.countys.get(i));
                                }
                                // The check comes after the append, so the name at index 4 is
                                // still written before the ellipsis and the loop stops.
                                if (i == 4) {
                                    stringBuffer.append("...");
                                    break;
                                }
                            }
                            countyNamesView.setText(stringBuffer.toString().replace("、...", "..."));
                        }
                        // Same five-name join as the country list, applied to city names.
                        if (achievement.citys != null) {
                            StringBuffer stringBuffer = new StringBuffer("");
                            for (int i = 0; i < achievement.citys.size(); i++) {
                                if (i != (achievement.citys.size() - 1)) {
                                    stringBuffer.append(achievement.citys.get(i)).append("、");
                                } else {
                                    stringBuffer.append(achievement.citys.get(i));
                                }
                                if (i == 4) {
                                    stringBuffer.append("...");
                                    break;
                                }
                            }
                            cityNamesView.setText(stringBuffer.toString().replace("、...", "..."));
                        }
                        // Same five-name join, applied to wish country names.
                        if (achievement.wishCounty != null) {
                            StringBuffer stringBuffer = new StringBuffer("");
                            for (int i = 0; i < achievement.wishCounty.size(); i++) {
                                if (i != (achievement.wishCounty.size() - 1)) {
                                    stringBuffer.append(achievement.wishCounty.get(i)).append("、");
                                } else {
                                    stringBuffer.append(achievement.wishCounty.get(i));
                                }
                                if (i == 4) {
                                    stringBuffer.append("...");
                                    break;
                                }
                            }
                            wishNamesView.setText(stringBuffer.toString().replace("、...", "..."));
                        }
                        // 地图标点
                        drawMapPoints();

                        List<NetPassport> passports = achievement.passports;
                        // Clears earlier rows before rebuilding, so the grid holds only this
                        // response's passports.
                        passportContainer.removeAllViews();
                        // With no passports the whole section is hidden and tv_passpart_count
                        // keeps its layout text.
                        if (passports == null || passports.size() <= 0) {
                            passportsLayout.setVisibility(View.GONE);
                        } else {
                            ((TextView) findViewById(R.id.tv_passpart_count)).setText(passports.size() + "");
                            int passportsCount = passports.size();
                            // Row count by ceiling division: 12 passports at 5 per row give
                            // ceil(2.4) = 3 rows.
                            int layoutCount = (int) (Math.ceil(((double) passportsCount / (double) passportsPerRow)));
                            for (int i = 0; i < layoutCount; i++) {
                                LinearLayout linearLayout = new LinearLayout(activity);
                                // 一行layout
                                for (int j = passportsPerRow * i; j < (passportsPerRow * (i +1)) && j <= (passportsCount -1); j++) {
                                    // Row settings are applied inside the inner loop, so each row
                                    // that receives at least one icon is horizontal, centred and
                                    // full width.
                                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    linearLayout.setLayoutParams(layoutParams);

                                    // Inflating with a null root means the item root's layout_
                                    // attributes are not applied; addView gives it the row's
                                    // default params.
                                    RelativeLayout passport = (RelativeLayout) getLayoutInflater().inflate(R.layout.achievement_passport_item, null);
                                    linearLayout.addView(passport);
                                    SimpleDraweeView iv = (SimpleDraweeView) passport.findViewById(R.id.ivPassport);
                                    // The tag is the passport's list index j, which
                                    // passportClickListener unboxes to pick the passport.
                                    iv.setTag(j);// 做标识用
                                    iv.setOnClickListener(passportClickListener);
                                    // item图片链接
                                    FrescoManager.load(passports.get(j).icon).into(iv);
                                }
                                passportContainer.addView(linearLayout);
                            } // for-i
                        } // layout
                        // The scroll content becomes visible only after a non-null achievement has
                        // been rendered.
                        findViewById(R.id.sl_all).setVisibility(View.VISIBLE);
                    }
                } // 解析数据
                // Reached for both arg2 values, so a failed request still removes the loading
                // animation.
                loadAnimationView.stopLoading();
                loadAnimationView.setVisibility(View.GONE);
            }
        }
    };

    // 护照点击
    View.OnClickListener passportClickListener = new View.OnClickListener() {

        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);

            // The tag comes from the grid loop in handler, and this listener is attached only
            // there, after achievement is assigned.
            int index = (Integer) v.getTag();
            if (achievement.passports != null && achievement.passports.size() > 0) {
                NetPassport passport = achievement.passports.get(index);
                Intent intent = new Intent();
                // Opens SpotActivity for the tapped passport with type "1" and the passport code
                // as id.
                intent.setClass(activity, SpotActivity.class);
                intent.putExtra("name", passport.name);
                intent.putExtra("type", "1");  // 护照
                intent.putExtra("id", passport.code);
                startActivity(intent);
            }
        }
    };

    /**
     * Forwards HttpTask results to handler; onStart and onReturnBytes do nothing for this screen.
     */
    private HttpTask.EventListener netListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int taskId) {
        }

        @Override
        public void onReturnValues(String result, int requestCode, int statusCode) {
            // Packs the result for the handler. arg1 carries requestCode. When requestCode is
            // non-zero, arg2 stays 0 and obj stays null.
            Message message = new Message();
            message.arg1 = requestCode;
            // Only request 0, the achievements call made in onCreate, is parsed.
            if (requestCode == 0) {
                // Any status other than 200 is handled as a failure.
                if (statusCode == 200) {
                    // 解析json
                    message.arg2 = 1;
                    message.obj = BeanFactory.parseAchievement(result);
                } else {
                    message.arg2 = 0;
                    message.obj = Utility.parsePrompt(result);
                }
            }
            // Views are changed only in handleMessage, never directly from this callback.
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] result, int requestCode, int statusCode) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_achievements_activity);

        // Extras must be read before bindViews, which uses mode, avatarName, avatarUrl and
        // coverUrl.
        loadIntentExtras();

        // bindViews also sets activity, which the listeners, handler and addMapPoints use as the
        // Context.
        this.bindViews();
        this.bindListeners();

        userManager = new NetUserManager(this);

        // Request code 0 is the value handler and netListener test; any other code would leave the
        // loading view showing.
        userManager.getAchievements(this.userId, this.netListener, 0);

        // The default share icon is prepared up front so the share dialog can use it without
        // waiting.
        shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_oblarel_share_default);
    }

    private void loadIntentExtras() {
        Intent intent = this.getIntent();

        // Falls back to -1 when absent, and the request is still sent with that id.
        this.userId = intent.getLongExtra("userId", -1);
        // Default 1 means viewer mode, so the share button appears only when the caller passes 0.
        this.mode = intent.getIntExtra("mode", 1);

        // These exact keys are read; a missing key yields null, which bindViews treats as no
        // image.
        this.avatarUrl = intent.getStringExtra("avator_url");
        this.avatarName = intent.getStringExtra("avator_name");
        this.coverUrl = intent.getStringExtra("COVER_url");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void bindViews() {
        this.avatarView = (SimpleDraweeView) this.findViewById(R.id.ivAvatars);
        passportContainer = (LinearLayout) findViewById(R.id.ll_passpart);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        backButton = (ImageButton) this.findViewById(R.id.btnBack);
        homeButton = (ImageButton) this.findViewById(R.id.btnHome);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_travel_achievements);
        mileageView = (TextView) findViewById(R.id.tv_km);
        countyCountView = (TextView) findViewById(R.id.tv_county_count);
        cityCountView = (TextView) findViewById(R.id.tv_city_count);
        passportsLayout = (RelativeLayout) findViewById(R.id.rlPassports);
        firstTripTimeView = (TextView) findViewById(R.id.tv_first_trip_time);
        likedCountView = (TextView) findViewById(R.id.tv_liked_count);
        collectCountView = (TextView) findViewById(R.id.tv_collect_count);
        beenDownloadedCountView = (TextView) findViewById(R.id.tv_bedowned_count);
        beenSharedCountView = (TextView) findViewById(R.id.tv_beshared_count);
        certNameView = (TextView) findViewById(R.id.tv_renzheng_name);
        certDesView = (TextView) findViewById(R.id.tv_renzheng_des);
        levelDesView = (TextView) findViewById(R.id.tv_leve_click);
        levelNameView = (TextView) findViewById(R.id.tv_leve_name);
        levelValueView = (TextView) findViewById(R.id.tv_leve);
        pointDesView = (TextView) findViewById(R.id.tv_score_click);
        pointValueView = (TextView) findViewById(R.id.tv_score);
        countyNamesView = (TextView) findViewById(R.id.tv_county_names);
        cityNamesView = (TextView) findViewById(R.id.tv_city_names);
        wishNamesView = (TextView) findViewById(R.id.tv_wish_names);
        wishCountView = (TextView) findViewById(R.id.tv_wish_count);
        browseCountView = (TextView) findViewById(R.id.tv_browse_count);
        activity = this;
        // Only own mode shows the share button and swaps its icon; otherwise okButton keeps its
        // layout visibility.
        if (mode == modeOwn) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setImageResource(R.drawable.actionbar_btn_me_share);
        }

        ((TextView) findViewById(R.id.tv_name)).setText(avatarName);

        // Avatar and cover are loaded only for non-empty URLs; null or empty leaves the layout
        // images.
        if (!TextUtils.isEmpty(avatarUrl)) {
            FrescoManager.load(avatarUrl).into(avatarView);
        }
        if (!TextUtils.isEmpty(coverUrl)) {
            SimpleDraweeView coverView = (SimpleDraweeView) findViewById(R.id.im_cover_bg);
            FrescoManager.load(coverUrl).into(coverView);
        }
    }

    /**
     * The certification, level and point listeners read achievement at click time, and the wish
     * listener reads mode and userId then.
     */
    private void bindListeners() {
        this.homeButton.setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Utility.toHomePage(activity);
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Back closes only this screen.
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A new share dialog is built on each tap.
                showShareDialog();
            }
        });

        // 认证点击
        findViewById(R.id.ll_renzheng_click).setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // openUrl ignores a null or empty URL, so a missing link makes the tap only record
                // the analytics event.
                openUrl(achievement.renZhengUrl);
                // TCAgent event with a shared achievement category and a per-target label; the
                // level, point and wish taps use the same category.
                TCAgent.onEvent(activity, getString(R.string.talking_data_achievement), getString(R.string.talking_data_achievement_certification));
            }
        });

        // 等级点击
        findViewById(R.id.ll_leve_click).setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                openUrl(achievement.levelUrl);
                TCAgent.onEvent(activity, getString(R.string.talking_data_achievement), getString(R.string.talking_data_achievement_level));
            }
        });

        // 积分点击
        findViewById(R.id.ll_score_click).setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                openUrl(achievement.pointUrl);
                TCAgent.onEvent(activity, getString(R.string.talking_data_achievement), getString(R.string.talking_data_achievement_point));
            }
        });

        // 愿望清单
        findViewById(R.id.ll_wish_click).setOnClickListener(new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, WishesActivity.class);
                // Any non-zero mode maps to modeViewer, so WishesActivity receives only 0 or 1.
                if (mode == modeOwn) {
                    intent.putExtra("mode", modeOwn);
                } else {
                    intent.putExtra("mode", modeViewer);
                }
                intent.putExtra("userId", userId);
                startActivity(intent);
                TCAgent.onEvent(TravelAchievementsActivity.this, getString(R.string.talking_data_achievement), getString(R.string.talking_data_achievement_wish_go));
            }
        });
    }

    // =========================跳转方法=====================

    private void openUrl(String url) {
        // Null or empty URLs are ignored without feedback.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.setClass(activity, WebViewActivity.class);
            // Passes isLoadJS true with the URL, then replaces the default transition with a left
            // slide-in.
            intent.putExtra("isLoadJS", true);
            intent.putExtra("url", url);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
        }
    }

    /**
     * Values below 10000 round to whole units, so 9999.4 gives 9999 and 9999.6 gives 10000 as
     * plain text. From 10000 up the value is divided by 10000 and shown through tv_mileage_w with
     * 2, 1 or 0 decimals for results under 10, under 100, or 100 and above: 15000 gives 1.50,
     * 123456 gives 12.3, and 1234567 gives 123.
     */
    private String formatMileage(double value) {
        String result;
        if (value >= 10000) {
            value = value / 10000;
            int fraction = 2;
            if (value >= 100) {
                fraction = 0;
            } else if (value >= 10) {
                fraction = 1;
            }
            // getInstance uses the default locale, so the decimal mark and grouping follow device
            // settings.
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(fraction);
            // Setting minimum equal to maximum keeps trailing zeros, as in 1.50.
            formatter.setMinimumFractionDigits(fraction);
            result = getString(R.string.tv_mileage_w, formatter.format(value));
        } else {
            result = (int) Math.round(value) + "";
        }
        return result;
    }

    /**
     * Wish points are added first with type 1, then visited points with type 2, so visited markers
     * come later in the child order and draw above overlapping wish markers.
     */
    private void drawMapPoints() {
        this.addMapPoints(achievement.wishPoint, 1, 0, 0);
        this.addMapPoints(achievement.beenPoint, 2, 0, 0);
    }

    /**
     * Places one marker ImageView per point on rl_map_point by a linear mapping: longitude -180 to
     * 180 runs across the display width and latitude 90 to -90 down a 180 dp strip.
     */
    private void addMapPoints(List<NetAchievement.Point> points, int type,
            @SuppressWarnings("unused") int iconResId, @SuppressWarnings("unused") int selectedIconResId) {
        if (points != null) {
            // Map width is the full default display width in pixels.
            int mapWidth = getWindowManager().getDefaultDisplay().getWidth();
            int mapHeight = Utility.dipToPx(activity, 180.0F);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < points.size(); i++) {
                ImageView iv = new ImageView(activity);
                // mapWidth / 360 is integer division, so the per-degree scale is truncated. On a
                // 1080 px display it is 3, and longitude 116 gives 3 * 296 = 888; at density 3
                // this minus 30 px (half of 20 dp) and 5 px gives 853.
                float left = (mapWidth / 360) * ((float) points.get(i).lon + 180.0F) - (Utility.dipToPx(activity, 20.0F) / 2) - 5.0F;
                // Latitude uses the same truncated scale on the strip height. At density 3 the
                // height is 540 px and the scale 3, so latitude 40 gives 3 * 50 = 150 minus 15 dp
                // (45 px) = 105.
                float top = (mapHeight / 180) * (90.0F - (float) points.get(i).lat) - Utility.dipToPx(activity, 15.0F);
                // Each marker gets fresh params; sharing one instance would give all markers the
                // same margins.
                layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Fractions are truncated to whole pixels, and points near the left or top edge
                // can get negative margins.
                layoutParams.leftMargin = (int) left;
                layoutParams.topMargin = (int) top;
                iv.setLayoutParams(layoutParams);

                // Type 1 draws the wish flag; any other type draws the visited flag.
                if (type == 1) {
                    iv.setImageResource(R.drawable.im_achieve_wish_qi);
                } else {
                    iv.setImageResource(R.drawable.im_achieve_gone_qi);
                }
                ((RelativeLayout) findViewById(R.id.rl_map_point)).addView(iv);
            }
        }
    }

    // ------------------------------分享--------------------
    private void showShareDialog() {

        // Item order fixes the position passed to shareAchievement: 0 WeChat timeline, 1 WeChat
        // chat, 2 Sina Weibo.
        final String[] shareItems = {
                getString(R.string.btn_wechat_friend_circle),
                getString(R.string.btn_wechat_friend),
                getString(R.string.btn_share_sina) };
        shareDialog = new PopDialog(this, getString(R.string.tv_share_to), shareItems);
        shareDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

            @Instrumented
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Decodes the default icon again if it is null.
                if (shareBitmap == null) {
                    shareBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.im_oblarel_share_default);
                }
                // Without an avatar URL the share goes out at once with the default icon.
                if (TextUtils.isEmpty(avatarUrl)) {
                    /* 加载默认的分享小图标 */
                    shareAchievement(shareBitmap, (position));
                } else {
                    // 加载分享头像, 如果不行就显示默认的图标
                    FrescoManager.load(avatarUrl).fetchBitmap(getApplicationContext(), new ImageResponseListener() {

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            /* 加载成功后无论成败，直接回到主线程进行分享 */
                            if (!TravelAchievementsActivity.this.isFinishing()) {
                                if (bitmap == null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            shareAchievement(shareBitmap, position);
                                        }
                                    });
                                } else {
                                    // A non-null avatar is scaled by OblaRelShare.scaleBitmap
                                    // before sharing.
                                    bitmap = OblaRelShare.scaleBitmap(bitmap);
                                    // Copied into a final local so the posted Runnable can capture
                                    // it.
                                    final Bitmap finalsmal = bitmap;
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            shareAchievement(finalsmal, position);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            /* 加载失败使用默认小图标 */
                            if (!TravelAchievementsActivity.this.isFinishing()) {
                                // Failure also posts through handler, using the default icon.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        shareAchievement(shareBitmap, position);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // shareAchievement dismisses the dialog after a choice.
        shareDialog.show();
    }

    /**
     * Sends the achievement page for userId to the target chosen by position, putting userId into
     * both %1$d and %2$d of the link. Both WeChat options need the app installed and otherwise
     * show a toast. A position outside 0 to 2 only dismisses the dialog.
     */
    private void shareAchievement(Bitmap bitmap, int position) {
        OblaRelShare share = OblaRelShare.getInstance();
        // The WeChat SDK is initialised on every share, before any install check.
        share.initWxSdk(this);
        if (position == 0) {
            // 微信朋友圈
            String title = this.avatarName
                    + "走过的足迹-漫游记";
            if (share.isWxAppInstalled()) {//微信安装了才会进行分享
                // The timeline share uses the name-based title as both title and description.
                share.shareWebpageToWxTimeline(
                        title,
                        title,
                        String.format(
                                "http://web.travelapp.example/u/%1$d/achievement/?btid=%2$d",
                                userId, userId), bitmap);
            } else {
                Utility.showToast(this, R.string.toast_wechat_uninstalled_share);
            }
        } else if (position == 1) {
            // 微信好友
            String title = this.avatarName
                    + "走过的足迹-漫游记";
            if (share.isWxAppInstalled()) {//微信安装了才会进行分享
                // The chat share pairs the same title with a fixed description.
                share.shareWebpageToWxSession(
                        title,
                        "这是我在漫游记上记录的足迹，里面有我的旅行成就，快来看看吧！",
                        String.format(
                                "http://web.travelapp.example/u/%1$d/achievement/?btid=%2$d",
                                userId, userId), bitmap);
            } else {
                Utility.showToast(this, R.string.toast_wechat_uninstalled_share);
            }
        } else if (position == 2) {
            // 新浪微博
            share.initSianSdk(this);
            // The Sina SDK is initialised only for this choice, before its install check.
            if (!share.isSinaWeiboInstalled(this)) {
                ToastUtils.showToast(this, R.string.not_install_xinlang);
                // Returns before shareDialog.dismiss(), so this path leaves the dialog open, unlike the
                // WeChat branches.
                return;
            }
            String shareUrl = String.format(
                    "http://web.travelapp.example/u/%1$d/achievement/?btid=%2$d",
                    userId, userId);
            // ShareData gets empty first and third fields, the fixed text with the link appended,
            // and the same bitmap twice.
            ShareData shareData = new ShareData(
                    "",
                    "这是我在 @漫游记 获得的旅行成就,\n快来我的个人主页看看吧："
                            + shareUrl, "", bitmap, bitmap);
            share.setSinaShareData(shareData);
            share.sinaStartShareActivity(this);
        }
        // Dismisses the dialog for both WeChat choices, including when the app is not installed.
        shareDialog.dismiss();
    }
}
